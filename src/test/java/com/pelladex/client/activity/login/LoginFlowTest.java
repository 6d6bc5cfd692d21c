package com.pelladex.client.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.ServerTestBase;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.rest.PelladexResponseCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/**
 * The login chain as a new user goes through it: start screen, server, login, the account steps
 * the server asks for, and the directory's launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends ServerTestBase {

    @Before
    public void setUp() {
        provideServices(AuthService.class, UserAccountService.class);
    }

    /** The resumed fragment with the tag, or null. */
    private static Fragment fragment(Activity activity, String tag) {
        // A fragment that is added but not resumed, such as one being replaced, is treated as
        // absent. Waits therefore end only when the new step is in front.
        Fragment fragment = ((LoginActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    private static EditText field(Fragment fragment, int id) {
        return (EditText) fragment.getView().findViewById(id);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    /** Start screen, its login button: the server screen of the login activity. */
    private static StandardLoginActivity openServerScreen() throws Exception {
        Activity start = launch();
        start.findViewById(R.id.button).performClick();
        // The start screen's button records the login activity's intent, and that intent is used
        // to build the activity.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(StandardLoginActivity.class.getName(), intent.getComponent().getClassName());
        StandardLoginActivity activity = Robolectric
                .buildActivity(StandardLoginActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** ... then the server changed to the stand-in: the login form. */
    private StandardLoginActivity openLogin() throws Exception {
        final StandardLoginActivity activity = openServerScreen();
        Fragment server = fragment(activity, "server_fragment");
        field(server, R.id.view_server_name).setText(mServerUrl);
        click(server, R.id.button_change_server_name);
        waitFor(() -> fragment(activity, "login_fragment") != null);
        return activity;
    }

    private static void submit(Fragment login, String user, String password) {
        field(login, R.id.view_user_name).setText(user);
        field(login, R.id.view_password).setText(password);
        click(login, R.id.button_login);
    }

    /** Logs in with a seeded user (password = login + "pass") from the start screen. */
    private StandardLoginActivity logIn(String user) throws Exception {
        StandardLoginActivity activity = openLogin();
        // Seeded passwords are the login followed by "pass", so "eula" logs in with "eulapass".
        submit(fragment(activity, "login_fragment"), user, user + "pass");
        return activity;
    }

    private static void assertDirectoryStarted(final Activity activity) throws Exception {
        // peek waits without taking the intent, and the next line then takes it. The login
        // activity must have finished, so back does not return to it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Waits for a step's info dialog and confirms it. */
    private static void confirmInfo(final Fragment step) throws Exception {
        // The info dialog is a child fragment of the step. Pressing its positive button lets the
        // chain go on.
        waitFor(() -> step.getChildFragmentManager().findFragmentByTag("info_fragment") != null);
        DialogFragment info = (DialogFragment) step.getChildFragmentManager()
                .findFragmentByTag("info_fragment");
        ((AlertDialog) info.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void changeServerChecksTheUrlAndStoresIt() throws Exception {
        final StandardLoginActivity activity = openServerScreen();
        Fragment server = fragment(activity, "server_fragment");

        // A non-http scheme such as ftp is flagged as soon as it is typed: the field shows the
        // invalid-URL error and the change button is disabled.
        field(server, R.id.view_server_name).setText("ftp://127.0.0.1");
        assertEquals(mApp.getString(R.string.message_e_invalid_server_url),
                field(server, R.id.view_server_name).getError().toString());
        assertFalse(server.getView().findViewById(R.id.button_change_server_name).isEnabled());

        field(server, R.id.view_server_name).setText(mServerUrl);
        click(server, R.id.button_change_server_name);
        waitFor(() -> fragment(activity, "login_fragment") != null);

        assertEquals(mServerUrl, mApp.getSettings().getServerName());
        assertEquals("sql", mApp.getServerData().getAuthMethods()[0]);
    }

    @Test
    public void loginShowsFieldErrorsThenLandsOnDirectory() throws Exception {
        final StandardLoginActivity activity = openLogin();
        final Fragment login = fragment(activity, "login_fragment");

        // An empty user name is flagged at once, with no wait, unlike the server's refusal below.
        submit(login, "", "userpass");
        assertEquals(mApp.getString(R.string.login_error_empty_user_name),
                field(login, R.id.view_user_name).getError().toString());

        submit(login, "user", "wrong");
        // A wrong password is refused by the server after a request, so the field's error is
        // awaited. It carries the AUTH_UNAUTHORIZED text, and no token is stored.
        waitFor(() -> field(login, R.id.view_password).getError() != null);
        assertEquals(mApp.getString(PelladexResponseCode.AUTH_UNAUTHORIZED.getTextResId()),
                field(login, R.id.view_password).getError().toString());
        assertNull(mApp.getTokenData());

        submit(login, "user", "userpass");
        assertDirectoryStarted(activity);
        assertEquals("user", mApp.getAuthData().getUserName());
        assertEquals(mServer.user("user").id, mApp.getUserData().getId());
    }

    @Test
    public void acceptedEulaLetsTheNextStartSkipTheLogin() throws Exception {
        final StandardLoginActivity activity = logIn("eula");
        waitFor(() -> fragment(activity, "eula_fragment") != null);

        click(fragment(activity, "eula_fragment"), R.id.button_accept_eula);
        assertDirectoryStarted(activity);
        assertFalse(mServer.user("eula").needsToAcceptEULA);

        Activity next = launch();
        Intent intent = shadowOf(next).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void userNameStepChangesTheLogin() throws Exception {
        final StandardLoginActivity activity = logIn("rename");
        waitFor(() -> fragment(activity, "change_user_fragment") != null);
        Fragment step = fragment(activity, "change_user_fragment");
        // This step cannot be skipped.
        assertFalse(step.getView().findViewById(R.id.button_skip).isEnabled());

        // The new name has to be entered twice, once in each field.
        field(step, R.id.view_user_name_1).setText("rita@example.com");
        field(step, R.id.view_user_name_2).setText("rita@example.com");
        click(step, R.id.button_change_user_name);
        confirmInfo(step);

        assertDirectoryStarted(activity);
        assertEquals("rita@example.com", mServer.user("rita@example.com").login);
        assertEquals("rita@example.com", mApp.getAuthData().getUserName());
        assertFalse(mApp.getUserData().needsToChangeUserName());
    }

    @Test
    public void passwordStepChangesThePassword() throws Exception {
        final StandardLoginActivity activity = logIn("changepw");
        waitFor(() -> fragment(activity, "change_pass_fragment") != null);
        Fragment step = fragment(activity, "change_pass_fragment");

        field(step, R.id.view_password_1).setText("weakpassword");
        click(step, R.id.button_change_password);
        assertEquals(mApp.getString(R.string.login_error_invalid_strong_password),
                field(step, R.id.view_password_1).getError().toString());

        field(step, R.id.view_password_1).setText("New-Pass-2024");
        field(step, R.id.view_password_2).setText("New-Pass-2024");
        click(step, R.id.button_change_password);
        confirmInfo(step);

        assertDirectoryStarted(activity);
        assertEquals("New-Pass-2024", mServer.user("changepw").password);
        assertEquals("New-Pass-2024", mApp.getAuthData().getPassword());
        assertFalse(mApp.getUserData().needsToChangePassword());
    }

    @Test
    public void resetPasswordReturnsToTheLoginWithTheName() throws Exception {
        final StandardLoginActivity activity = openLogin();
        Fragment login = fragment(activity, "login_fragment");
        field(login, R.id.view_user_name).setText("user");
        click(login, R.id.button_reset_password);
        waitFor(() -> fragment(activity, "reset_pass_fragment") != null);
        Fragment reset = fragment(activity, "reset_pass_fragment");
        // The user name typed in the login form is carried into the reset step, and back into the
        // form afterwards.
        assertEquals("user", field(reset, R.id.view_user_name).getText().toString());

        click(reset, R.id.button_reset_password);
        waitFor(() -> fragment(activity, "login_fragment") != null);

        assertTrue(mServer.user("user").passwordResetRequested);
        assertEquals(mApp.getString(R.string.pw_reset_message), ShadowToast.getTextOfLatestToast());
        assertEquals("user", ((TextView) fragment(activity, "login_fragment").getView()
                .findViewById(R.id.view_user_name)).getText().toString());
    }

    /** The step's button, tapped before the account service connected: no request, no dialog. */
    private static void tapBeforeTheServiceConnects(Fragment step, int buttonId) {
        click(step, buttonId);
        idle();
        // No progress dialog appears, which shows that no request was started.
        assertNull(step.getChildFragmentManager().findFragmentByTag("progress_fragment"));
    }

    @Test
    public void accountStepsTappedBeforeTheServiceConnectsSendNothing() throws Exception {
        // The account service is declared unbindable, so it never connects during this test and
        // every step's button is pressed without it.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, UserAccountService.class));

        final StandardLoginActivity reset = openLogin();
        click(fragment(reset, "login_fragment"), R.id.button_reset_password);
        waitFor(() -> fragment(reset, "reset_pass_fragment") != null);
        field(fragment(reset, "reset_pass_fragment"), R.id.view_user_name).setText("user");
        tapBeforeTheServiceConnects(fragment(reset, "reset_pass_fragment"), R.id.button_reset_password);
        assertFalse(mServer.user("user").passwordResetRequested);

        final StandardLoginActivity eula = logIn("eula");
        waitFor(() -> fragment(eula, "eula_fragment") != null);
        tapBeforeTheServiceConnects(fragment(eula, "eula_fragment"), R.id.button_accept_eula);
        assertTrue(mServer.user("eula").needsToAcceptEULA);

        final StandardLoginActivity rename = logIn("rename");
        waitFor(() -> fragment(rename, "change_user_fragment") != null);
        Fragment step = fragment(rename, "change_user_fragment");
        field(step, R.id.view_user_name_1).setText("rita@example.com");
        field(step, R.id.view_user_name_2).setText("rita@example.com");
        tapBeforeTheServiceConnects(step, R.id.button_change_user_name);
        assertEquals("rename", mServer.user("rename").login);
    }

    @Test
    public void pendingEulaKeepsTheStartScreenOnlyWhileTheServerHasItActive() throws Exception {
        // Stored token and user data, with the user flagged as having a pending EULA, let the
        // start screen decide without a login.
        mApp.storeTokenData(new TokenData("token"));
        mApp.storeUserData(new UserData(1, "Eva", "Eula", "eula@example.com", true, false, false,
                false));

        // The last ServerData flag decides the outcome. With true, the start screen stays and
        // starts nothing; with false, below, it starts the directory and finishes.
        mApp.storeServerData(new ServerData("4", new String[]{"sql"}, false, true));
        Activity start = launch();
        assertFalse(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());

        mApp.storeServerData(new ServerData("4", new String[]{"sql"}, false, false));
        start = launch();
        assertTrue(start.isFinishing());
        assertEquals(DirectoryActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountResultArrivingWhileNoScreenListensWaitsForTheNext() throws Exception {
        mApp.getSettings().setServerName(mServerUrl);
        // Async tasks run inline, so the reset request completes during the call, before any
        // callback is set.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UserAccountService service = Robolectric.setupService(UserAccountService.class);
        service.resetPassword("user");
        idle();

        final PelladexResponseCode[] reported = new PelladexResponseCode[1];
        // A dynamic proxy implements the callback without naming its other methods. It records
        // only the code passed to onPasswordResetSend and returns null for every call.
        service.setCallback((UserAccountService.Callback) Proxy.newProxyInstance(
                UserAccountService.Callback.class.getClassLoader(),
                new Class<?>[]{UserAccountService.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPasswordResetSend")) {
                        reported[0] = (PelladexResponseCode) args[0];
                    }
                    return null;
                }));

        // Setting the callback delivers the held result straight away. SUCCESS shows the result
        // was kept rather than dropped.
        assertEquals(PelladexResponseCode.SUCCESS, reported[0]);
    }
}
