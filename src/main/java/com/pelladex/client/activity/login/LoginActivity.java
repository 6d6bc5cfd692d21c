/*
 * Base for the login screens. Subclasses set the layout with its container and set mApplication,
 * then move between login fragments with showFragment or showNextFragment. After a server change,
 * onChangeServer stores the server and calls the subclass's showLoginFragment. A finished login
 * calls startMainActivity, which replaces the whole task with the directory.
 */
package com.pelladex.client.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.directory.DirectoryActivity;

/**
 * Base of the login activities. Subclasses set mApplication and the layout activity_login, whose
 * container holds one login fragment at a time.
 */
public abstract class LoginActivity extends AppCompatActivity {

    /**
     * Must be set before onChangeServer is called, since that method reads its settings.
     */
    protected PelladexApplication mApplication;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate, so the action bar set up there exists; when there is
        // none, nothing is changed.
        super.onPostCreate(savedInstanceState);

        // Up leads back (fragment back stack, else the start screen).
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows a fragment without adding it to the back stack.
     */
    protected void showFragment(Fragment fragment, String tag) {
        // replace removes whatever fragment is currently in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    /**
     * Shows a fragment on top of the current one, which Back or Up brings back.
     */
    protected void showNextFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    protected void hideKeyboard() {
        // Needs the focused view's window token; with no focused view the keyboard is left as it
        // is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Starts the directory in a new task, so neither this activity nor the start screen below it
     * stays on the back stack.
     */
    protected void startMainActivity() {
        Intent intent = new Intent(this, DirectoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the login form; onChangeServer calls it after storing the server.
     */
    protected abstract void showLoginFragment();

    /**
     * Callback for a changed server whose data was fetched. Stores it and shows the login.
     * @param serverName    Server URL
     */
    public void onChangeServer(String serverName) {
        mApplication.getSettings().setServerName(serverName);
        showLoginFragment();
    }
}
