/*
 * Runs each account change as a background request to the server and turns its outcome into one
 * response code per event. Every public action creates a one-off RequestTask: its request() makes
 * the HTTP call on a worker thread, and its store() updates the stored auth data, user data or
 * encryption password only when the server accepted the change. Results go through deliver(),
 * which calls the matching Callback method. If no callback is set, deliver() keeps the latest code
 * per event in mLastResults until setCallback replays it. Clients reach the service through the
 * binder returned by onBind.
 */
package com.pelladex.client.service.user;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.upload.FileKeyCreatorService;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.ChangePasswordRequest;
import com.pelladex.rest.model.ResetPasswordRequest;
import com.pelladex.rest.model.UpdateUserAccountRequest;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.model.UserPrivateKeyContainer;
import com.pelladex.rest.model.UserPublicKeyContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import retrofit2.Response;

/**
 * Changes the user's account on the server: EULA, user name, password, password reset and the
 * encryption key pair. What changed is stored, so the next start sees the account as set up.
 * Results that arrive while no callback is set wait until one is set, like in AuthService.
 */
public class UserAccountService extends Service {

    /**
     * Used as the log tag and also passed to HttpUtils.executeHttpRequest with every request.
     */
    private static final String LOG_TAG = UserAccountService.class.getSimpleName();

    /**
     * Each method receives the event's final code: SUCCESS, a parsed server error, CANCELLATION,
     * NETWORK_COMMUNICATION_ERROR, or for the EULA possibly SERVER_USER_ALREADY_APPROVED_EULA.
     */
    public interface Callback {

        void onUserNameChanged(PelladexResponseCode responseCode);

        void onPasswordChanged(PelladexResponseCode responseCode);

        void onPasswordResetSend(PelladexResponseCode responseCode);

        void onEulaAccepted(PelladexResponseCode responseCode);

        void onKeyPairChecked(PelladexResponseCode responseCode);

        void onKeyPairGenerated(PelladexResponseCode responseCode);

    }

    /**
     * Returns the service instance itself, so a bound client calls the public methods directly.
     */
    public class UserAccountServiceBinder extends Binder {

        public UserAccountService getService() {
            return UserAccountService.this;
        }

    }

    /**
     * These ids key mLastResults and select the Callback method in deliver. setCallback walks them
     * as the range 0 to 5, so a new event needs a value inside the loop bounds and a case in
     * deliver.
     */
    private static final int EVENT_USER_NAME_CHANGED = 0;
    private static final int EVENT_PASSWORD_CHANGED = 1;
    private static final int EVENT_PASSWORD_RESET_SEND = 2;
    private static final int EVENT_EULA_ACCEPTED = 3;
    private static final int EVENT_KEY_PAIR_CHECKED = 4;
    private static final int EVENT_KEY_PAIR_GENERATED = 5;

    private final IBinder mBinder = new UserAccountServiceBinder();

    /**
     * Set in onCreate; every request() and store() reads it, so no action may start before
     * onCreate.
     */
    private PelladexApplication mApplication;

    /**
     * Null until setCallback is called; while null, deliver buffers results instead of reporting
     * them.
     */
    private Callback mCallback;

    /**
     * Latest undelivered result of each event.
     */
    private final SparseArray<PelladexResponseCode> mLastResults = new SparseArray<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires the app's Application class to be PelladexApplication.
        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Passing a callback replays the buffered results. Passing null makes later results wait.
     */
    public void setCallback(Callback callback) {
        // Assigned before the loop so that deliver() below reaches the new callback. With null,
        // each buffered code is removed and then put back by deliver, so the buffer ends
        // unchanged.
        mCallback = callback;

        // Replays in event-id order, not in the order the results arrived.
        for (int event = EVENT_USER_NAME_CHANGED; event <= EVENT_KEY_PAIR_GENERATED; event++) {
            PelladexResponseCode responseCode = mLastResults.get(event);
            if (responseCode != null) {
                // Removed before delivering because deliver re-buffers when the callback is null;
                // otherwise a replayed code could also stay buffered and be reported twice.
                mLastResults.remove(event);
                deliver(event, responseCode);
            }
        }
    }

    /**
     * Shared by acceptEula and changeUserName. A successful response counts as SUCCESS, and any
     * other response is mapped by the error parser. IOException and InterruptedException propagate
     * to doInBackground, which turns them into codes.
     */
    private PelladexResponseCode updateUserAccount(UpdateUserAccountRequest request)
            throws IOException, InterruptedException {
        Response<UserAccount> response = HttpUtils.executeHttpRequest(LOG_TAG, mApplication
                .getPelladexService().updateUserAccount(mApplication.getAuthToken(), request));
        return response.isSuccessful() ? PelladexResponseCode.SUCCESS
                : PelladexErrorParser.parseUpdateUserAccountError(response);
    }

    /**
     * If the parser reports SERVER_USER_ALREADY_APPROVED_EULA, onPostExecute still runs store(),
     * so the pending-EULA flag is cleared in both cases.
     */
    public void acceptEula() {
        new RequestTask(EVENT_EULA_ACCEPTED) {
            @Override
            PelladexResponseCode request() throws IOException, InterruptedException {
                UpdateUserAccountRequest request = new UpdateUserAccountRequest();
                request.acceptEULA = true;
                return updateUserAccount(request);
            }

            @Override
            void store() {
                storeStepDone(EVENT_EULA_ACCEPTED);
            }
        }.execute();
    }

    /**
     * userName is final because the anonymous task reads it twice: in request() on the worker
     * thread and later in store() on the main thread.
     */
    public void changeUserName(final String userName) {
        new RequestTask(EVENT_USER_NAME_CHANGED) {
            @Override
            PelladexResponseCode request() throws IOException, InterruptedException {
                UpdateUserAccountRequest request = new UpdateUserAccountRequest();
                request.login = userName;
                return updateUserAccount(request);
            }

            @Override
            void store() {
                // The stored credentials log in again after a token expiry, so they take the name.
                AuthData a = mApplication.getAuthData();
                mApplication.storeAuthData(new AuthData(userName, a.getPassword(),
                        a.getAuthMethod(), a.getLanguage()));
                // Clears needsToChangeUserName in the stored user data.
                storeStepDone(EVENT_USER_NAME_CHANGED);
            }
        }.execute();
    }

    /**
     * The old password comes from the stored auth data, so it must match the one the server holds.
     * On success, store() puts the new password into the auth data used for later logins.
     */
    public void changePassword(final String password) {
        new RequestTask(EVENT_PASSWORD_CHANGED) {
            @Override
            PelladexResponseCode request() throws IOException, InterruptedException {
                ChangePasswordRequest request = new ChangePasswordRequest();
                request.oldPassword = mApplication.getAuthData().getPassword();
                request.newPassword = password;
                Response<Void> response = HttpUtils.executeHttpRequest(LOG_TAG, mApplication
                        .getPelladexService().changePassword(mApplication.getAuthToken(), request));
                return response.isSuccessful() ? PelladexResponseCode.SUCCESS
                        : PelladexErrorParser.parseChangePasswordError(response);
            }

            @Override
            void store() {
                // Keeps user name, auth method and language, replacing only the password.
                AuthData a = mApplication.getAuthData();
                mApplication.storeAuthData(new AuthData(a.getUserName(), password,
                        a.getAuthMethod(), a.getLanguage()));
                storeStepDone(EVENT_PASSWORD_CHANGED);
            }
        }.execute();
    }

    /**
     * Sends no auth token, and the default no-op store() is used, so only the callback learns the
     * result.
     */
    public void resetPassword(final String userName) {
        new RequestTask(EVENT_PASSWORD_RESET_SEND) {
            @Override
            PelladexResponseCode request() throws IOException, InterruptedException {
                ResetPasswordRequest request = new ResetPasswordRequest();
                request.login = userName;
                Response<Void> response = HttpUtils.executeHttpRequest(LOG_TAG, mApplication
                        .getPelladexService().resetPassword(request));
                return response.isSuccessful() ? PelladexResponseCode.SUCCESS
                        : PelladexErrorParser.parseResetPasswordError(response);
            }
        }.execute();
    }

    /**
     * Checks that the password opens the user's key pair on the server. If so, it is stored as
     * the encryption password.
     */
    public void checkKeyPair(final String password) {
        // A failed key pair query returns the parsed error. A successful one is converted and the
        // password is checked locally, without another request.
        new RequestTask(EVENT_KEY_PAIR_CHECKED) {
            @Override
            PelladexResponseCode request() throws IOException, InterruptedException {
                Response<UserKeyPairContainer> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        mApplication.getPelladexService().getUserKeyPair(mApplication.getAuthToken()));
                if (!response.isSuccessful()) {
                    return PelladexErrorParser.parseUserKeyPairQueryError(response);
                }
                UserKeyPair userKeyPair = FileKeyCreatorService.convert(response.body());
                // A wrong password gives CRYPTO_KEY_PAIR_INVALID_PASSWORD, which is not a success,
                // so store() is skipped and nothing is saved.
                return CryptoWrapper.getInstance().checkUserKeyPair(userKeyPair, password)
                        ? PelladexResponseCode.SUCCESS : PelladexResponseCode.CRYPTO_KEY_PAIR_INVALID_PASSWORD;
            }

            @Override
            void store() {
                // Saves only the password; unlike generateKeyPair, the user data is not changed.
                mApplication.storeEncryptionPassword(password);
            }
        }.execute();
    }

    /**
     * Creates a key pair protected by the password, uploads it and stores the password as the
     * encryption password; the user has encryption from then on.
     */
    public void generateKeyPair(final String password) {
        new RequestTask(EVENT_KEY_PAIR_GENERATED) {
            @Override
            PelladexResponseCode request() throws IOException, InterruptedException {
                UserKeyPair userKeyPair;
                try {
                    // Generation runs inside request(), so on the worker thread. A CryptoException
                    // ends the task with CRYPTO_KEY_PAIR_GENERATION_FAILED before anything is
                    // uploaded.
                    userKeyPair = CryptoWrapper.getInstance().generateUserKeyPair(password);
                } catch (CryptoException e) {
                    Log.e(LOG_TAG, "Key pair generation failed!", e);
                    return PelladexResponseCode.CRYPTO_KEY_PAIR_GENERATION_FAILED;
                }
                // Versions and key values are copied unchanged from the crypto model into the REST
                // container for upload.
                UserKeyPairContainer container = new UserKeyPairContainer();
                container.privateKeyContainer = new UserPrivateKeyContainer();
                container.privateKeyContainer.version = userKeyPair.getUserPrivateKey().getVersion();
                container.privateKeyContainer.privateKey = userKeyPair.getUserPrivateKey()
                        .getPrivateKey();
                container.publicKeyContainer = new UserPublicKeyContainer();
                container.publicKeyContainer.version = userKeyPair.getUserPublicKey().getVersion();
                container.publicKeyContainer.publicKey = userKeyPair.getUserPublicKey()
                        .getPublicKey();
                // If the upload fails, store() is skipped, so neither the password nor the
                // encryption flag is saved locally.
                Response<Void> response = HttpUtils.executeHttpRequest(LOG_TAG, mApplication
                        .getPelladexService().setUserKeyPair(mApplication.getAuthToken(), container));
                return response.isSuccessful() ? PelladexResponseCode.SUCCESS
                        : PelladexErrorParser.parseSetUserKeyPairError(response);
            }

            @Override
            void store() {
                // The password is stored before the user data, and both are stored before the
                // callback hears of success.
                mApplication.storeEncryptionPassword(password);
                storeStepDone(EVENT_KEY_PAIR_GENERATED);
            }
        }.execute();
    }

    /**
     * Stores the user data with the step the event completes done: the EULA, user name or
     * password no longer pending, or encryption enabled.
     */
    private void storeStepDone(int event) {
        // Rebuilds the user data, clearing the flag that matches the event and keeping all others.
        // Example: flags EULA true, name true, password true, encryption false with
        // EVENT_PASSWORD_CHANGED give true, true, false, false. Flags only move from pending to
        // done, never back.
        UserData u = mApplication.getUserData();
        mApplication.storeUserData(new UserData(u.getId(), u.getFirstName(), u.getLastName(),
                u.getEMail(), u.needsToAcceptEula() && event != EVENT_EULA_ACCEPTED,
                u.needsToChangeUserName() && event != EVENT_USER_NAME_CHANGED,
                u.needsToChangePassword() && event != EVENT_PASSWORD_CHANGED,
                u.hasEncryptionEnabled() || event == EVENT_KEY_PAIR_GENERATED));
    }

    /**
     * Runs on the main thread from onPostExecute and from setCallback. With no callback, put
     * replaces any older code for the same event, so only the latest one is replayed.
     */
    private void deliver(int event, PelladexResponseCode responseCode) {
        if (mCallback == null) {
            mLastResults.put(event, responseCode);
            return;
        }
        switch (event) {
            case EVENT_USER_NAME_CHANGED:
                mCallback.onUserNameChanged(responseCode);
                break;
            case EVENT_PASSWORD_CHANGED:
                mCallback.onPasswordChanged(responseCode);
                break;
            case EVENT_PASSWORD_RESET_SEND:
                mCallback.onPasswordResetSend(responseCode);
                break;
            case EVENT_EULA_ACCEPTED:
                mCallback.onEulaAccepted(responseCode);
                break;
            case EVENT_KEY_PAIR_CHECKED:
                mCallback.onKeyPairChecked(responseCode);
                break;
            // Every id not matched above, meaning EVENT_KEY_PAIR_GENERATED, goes to
            // onKeyPairGenerated.
            default:
                mCallback.onKeyPairGenerated(responseCode);
                break;
        }
    }

    /**
     * Runs request() on a worker thread; on success (an already approved EULA counts as one)
     * store() runs on the main thread before the result is reported.
     */
    private abstract class RequestTask extends AsyncTask<Void, Void, PelladexResponseCode> {

        /**
         * Chooses the Callback method and the mLastResults slot in deliver.
         */
        private final int mEvent;

        RequestTask(int event) {
            mEvent = event;
        }

        abstract PelladexResponseCode request() throws IOException, InterruptedException;

        /**
         * Does nothing by default; resetPassword keeps this, since it has no local state to
         * update.
         */
        void store() {
        }

        @Override
        protected PelladexResponseCode doInBackground(Void... params) {
            // An interrupt becomes CANCELLATION and an IOException becomes
            // NETWORK_COMMUNICATION_ERROR. Runtime exceptions are not caught here.
            try {
                return request();
            } catch (InterruptedException e) {
                return PelladexResponseCode.CANCELLATION;
            } catch (IOException e) {
                return PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            }
        }

        @Override
        protected void onPostExecute(PelladexResponseCode responseCode) {
            // onPostExecute runs on the main thread, so store() and deliver() never run
            // concurrently with setCallback's replay when that is also called on the main thread.
            if (responseCode == PelladexResponseCode.SUCCESS
                    || responseCode == PelladexResponseCode.SERVER_USER_ALREADY_APPROVED_EULA) {
                store();
            } else {
                Log.e(LOG_TAG, "Request failed: Error " + responseCode.name() + ".");
            }
            // Delivered after store(), so a callback that reads the stored auth or user data
            // already sees the change.
            deliver(mEvent, responseCode);
        }
    }
}
