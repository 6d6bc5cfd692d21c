/*
 * Runs server-data fetches and standard or OAuth logins as background tasks for a bound client,
 * and reports each outcome as a PelladexResponseCode. A client gets the service through the binder
 * and registers a Callback. Then it starts a fetch or a login, and may cancel it. Each task's
 * success or failure handler clears the task field and routes the code through a notify method.
 * That method delivers the code to the current callback, or holds it until setCallback replays it.
 */
package com.pelladex.client.service.user;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.task.FetchServerDataTask;
import com.pelladex.client.task.LoginOAuthTask;
import com.pelladex.client.task.LoginTask;
import com.pelladex.rest.PelladexResponseCode;

public class AuthService extends Service {

    /**
     * Each method receives the outcome of one kind of operation: SUCCESS, or the error code the
     * task reported.
     */
    public interface Callback {

        void onServerDataFetched(PelladexResponseCode responseCode);

        void onStandardLoginCompleted(PelladexResponseCode responseCode);

        void onOAuthLoginCompleted(PelladexResponseCode responseCode);

    }

    /**
     * Hands back the outer service instance itself, so a client bound in the same process calls
     * its methods directly.
     */
    public class AuthServiceBinder extends Binder {

        public AuthService getService() {
            return AuthService.this;
        }

    }

    private final IBinder mBinder = new AuthServiceBinder();

    /**
     * Holds one listener at a time; setCallback replaces any earlier one.
     */
    private Callback mCallback;

    private FetchServerDataTask mFetchServerDataTask;

    private LoginTask mLoginTask;

    /**
     * Non-null only while a result is waiting for a callback; the notify methods clear it once it
     * is delivered.
     */
    private PelladexResponseCode mLastServerDataFetchResult;

    private PelladexResponseCode mLastLoginResult;

    private LoginOAuthTask mLoginOAuthTask;

    private PelladexResponseCode mLastLoginOAuthResult;

    private PelladexApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();

        // Throws ClassCastException unless the application class is PelladexApplication.
        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Passing null detaches the listener, and later results are then held rather than delivered.
     * Held results are replayed in a fixed order: server data first, then standard login, then
     * OAuth.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;

        // Deliver results that arrived while no callback was registered
        if (mLastServerDataFetchResult != null) {
            notifyServerDataFetched(mLastServerDataFetchResult);
        }

        if (mLastLoginResult != null) {
            notifyLoggedIn(mLastLoginResult);
        }

        if (mLastLoginOAuthResult != null) {
            notifyLoggedInOAuth(mLastLoginOAuthResult);
        }
    }

    public void fetchServerData(String serverUrl) {
        // An earlier fetch still running is cancelled, so only the latest one reports.
        cancelFetchServerData();
        mFetchServerDataTask = new FetchServerDataTask(mApplication);
        mFetchServerDataTask.setCallback(new FetchServerDataTask.Callback() {

            @Override
            public void onSuccess() {
                // The field is cleared before notifying. If the callback starts a new fetch, that
                // new task is stored and is not wiped out by this handler afterwards.
                mFetchServerDataTask = null;

                notifyServerDataFetched(PelladexResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(PelladexResponseCode errorCode) {
                mFetchServerDataTask = null;

                notifyServerDataFetched(errorCode);
            }

        });
        mFetchServerDataTask.execute(serverUrl);
    }

    /**
     * Asks the running task to stop, with interruption allowed, then drops the reference. Calling
     * this when no fetch is running does nothing.
     */
    public void cancelFetchServerData() {
        if (mFetchServerDataTask != null) {
            mFetchServerDataTask.cancel(true);
            mFetchServerDataTask = null;
        }
    }

    /**
     * Each call builds a fresh task and stores it in mLoginTask, which is the one
     * cancelStandardLogin acts on.
     */
    public void executeStandardLogin(AuthData authData) {
        mLoginTask = new LoginTask(mApplication);
        mLoginTask.setCallback(new LoginTask.Callback() {

            @Override
            public void onSuccess() {
                mLoginTask = null;

                notifyLoggedIn(PelladexResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(PelladexResponseCode errorCode) {
                mLoginTask = null;

                notifyLoggedIn(errorCode);
            }

        });
        mLoginTask.execute(authData);
    }

    public void cancelStandardLogin() {
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }

    /**
     * The code string goes to LoginOAuthTask unchanged. The outcome comes back through
     * onOAuthLoginCompleted, or is held until a callback is set.
     */
    public void executeOAuthLogin(String code) {
        mLoginOAuthTask = new LoginOAuthTask(mApplication);
        mLoginOAuthTask.setCallback(new LoginOAuthTask.Callback() {

            @Override
            public void onSuccess() {
                mLoginOAuthTask = null;

                notifyLoggedInOAuth(PelladexResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(PelladexResponseCode responseCode) {
                mLoginOAuthTask = null;

                notifyLoggedInOAuth(responseCode);
            }

        });
        mLoginOAuthTask.execute(code);
    }

    public void cancelOAuthLogin() {
        if (mLoginOAuthTask != null) {
            mLoginOAuthTask.cancel(true);
            mLoginOAuthTask = null;
        }
    }

    /**
     * Only the latest undelivered result is kept. If two fetches finish while no callback is
     * registered, the second code replaces the first.
     */
    private void notifyServerDataFetched(PelladexResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onServerDataFetched(responseCode);
            mLastServerDataFetchResult = null;
        } else {
            mLastServerDataFetchResult = responseCode;
        }
    }

    private void notifyLoggedIn(PelladexResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onStandardLoginCompleted(responseCode);
            mLastLoginResult = null;
        } else {
            mLastLoginResult = responseCode;
        }
    }

    private void notifyLoggedInOAuth(PelladexResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onOAuthLoginCompleted(responseCode);
            mLastLoginOAuthResult = null;
        } else {
            mLastLoginOAuthResult = responseCode;
        }
    }

}
