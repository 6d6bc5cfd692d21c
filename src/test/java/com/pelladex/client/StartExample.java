package com.pelladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.server.PelladexServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start command of the README (mvn -B test -Dtest=StartExample): starts the server stand-in
 * on 127.0.0.1 with its seeded users and, with Robolectric as the host, does the host's part
 * (the application, the launcher alias, the services the screens bind) and prints what the start
 * screen shows. The login tests use the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Creates each service and hands its binder to every bindService for it, as the system does. */
    @SafeVarargs
    public static void provideServices(Class<? extends Service>... classes) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> c : classes) {
            Service service = Robolectric.setupService(c);
            Intent intent = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
    }

    /** Starts the manifest's launcher entry (an alias of StartActivity) as the launcher does. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        Activity activity = Robolectric.buildActivity(
                Class.forName(target).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the tasks' worker threads run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
        idle();
    }

    /** The texts of the shown text views and buttons, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        PelladexServer server = new PelladexServer();
        String url = server.start(0);
        try {
            PelladexApplication app = (PelladexApplication) RuntimeEnvironment.getApplication();
            // No update check against the branding server from here.
            app.getStates().setLastAppUpdateCheckTime(System.currentTimeMillis());
            provideServices(AuthService.class, UserAccountService.class);

            Activity start = launch();

            List<String> texts = shownTexts(start.getWindow().getDecorView());
            System.out.println("Server stand-in: " + url + " (user \"user\", password \"userpass\")");
            System.out.println(start.getClass().getSimpleName() + " shows:");
            for (String text : texts) {
                System.out.println("  " + text);
            }
            assertEquals(StartActivity.class, start.getClass());
            assertTrue(texts.contains("[" + app.getString(R.string.start_login) + "]"));
        } finally {
            server.stop();
        }
    }
}
