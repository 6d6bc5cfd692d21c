/*
 * Gives the login-flow fragments a shared way to show progress, info and error dialogs as child
 * fragments, each under a fixed tag, plus empty handlers for those dialogs' buttons. A subclass
 * calls showProgressDialog before a service request. When the result arrives it calls
 * hideProgressDialog and then shows an info or error dialog. It overrides a handler only where a
 * dialog button has to move the flow forward.
 */
package com.pelladex.client.activity.login;

import android.support.v4.app.Fragment;

import com.pelladex.client.R;
import com.pelladex.client.view.ErrorDialogFragment;
import com.pelladex.client.view.InfoDialogFragment;
import com.pelladex.client.view.ProgressDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

public abstract class AccountSetupFragment extends Fragment implements ProgressDialogFragment.ProgressDialogListener,
        InfoDialogFragment.InfoDialogListener, ErrorDialogFragment.ErrorDialogListener {

    /**
     * The tag is how hideProgressDialog finds the dialog again, so the progress dialog needs no
     * stored field.
     */
    private static final String FRAGMENT_TAG_PROGRESS = "progress_fragment";
    private static final String FRAGMENT_TAG_INFO = "info_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";

    @Override
    public void onProgressDialogCancel(String fragmentTag) {

        // Do nothing
    }

    @Override
    public void onInfoDialogOk(String fragmentTag) {

        // Do nothing
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {

        // Do nothing
    }

    /**
     * The cancelable flag goes straight to the dialog; subclasses that pass true react to
     * cancelling in onProgressDialogCancel.
     */
    protected void showProgressDialog(boolean cancelable) {

        String message = getResources().getString(R.string.start_progress);

        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(message, cancelable);
        progressDialogFragment.show(getChildFragmentManager(), FRAGMENT_TAG_PROGRESS);
    }

    /**
     * The lookup by tag returns null when no progress dialog is attached, and then nothing is
     * dismissed.
     */
    protected void hideProgressDialog() {

        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)
                getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PROGRESS);

        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
    }

    protected void showInfoDialog(String title, String message) {
        InfoDialogFragment infoDialogFragment = InfoDialogFragment.newInstance(title, message, false);
        infoDialogFragment.show(getChildFragmentManager(), FRAGMENT_TAG_INFO);
    }

    /**
     * The message is the string resource of the response code, so each code brings its own error
     * text.
     */
    protected void showErrorDialog(PelladexResponseCode responseCode) {

        String title = getString(R.string.title_error);
        String message = getString(responseCode.getTextResId());

        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(title, message);
        errorDialogFragment.show(getChildFragmentManager(), FRAGMENT_TAG_ERROR);
    }
}
