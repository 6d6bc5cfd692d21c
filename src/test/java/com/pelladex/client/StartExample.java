package com.pelladex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.service.user.UserAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command of the README (mvn -B test -Dtest=StartExample): starts the server stand-in
 * on 127.0.0.1 with its seeded users and, with Robolectric as the host, does the host's part
 * (the application, the launcher alias, the services the screens bind) and prints what the start
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends ServerTestBase {

    /** The texts of the shown text views and buttons, in layout order. */
    private static List<String> shownTexts(View view) {
        // Walks the tree depth first, in layout order. A view that is not shown adds nothing, and
        // its children are not visited either.
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        // Button is a TextView, so buttons take this branch too and are wrapped in brackets: a
        // button labelled Log in is listed as "[Log in]". The assertion below builds the same
        // bracketed form. Empty texts add no entry.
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
        provideServices(AuthService.class, UserAccountService.class);

        Activity start = launch();

        List<String> texts = shownTexts(start.getWindow().getDecorView());
        System.out.println("Server stand-in: " + mServerUrl + " (user \"user\", password \"userpass\")");
        System.out.println(start.getClass().getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertEquals(StartActivity.class, start.getClass());
        // Matching on the bracketed string checks that the login text is on a shown button, not
        // only in some label.
        assertTrue(texts.contains("[" + mApp.getString(R.string.start_login) + "]"));
    }
}
