/*
 * Tests the launch flow: the splash screen waits about two seconds, then starts the menu if a
 * Parse user is signed in and the sign-in screen otherwise. The sign-in test passes the splash's
 * intent to the login screen and logs in through the Parse SDK against Backend. Robolectric does
 * not return the login screen's result by itself, so the test hands RESULT_OK back to the splash,
 * which then stores the user name and opens the menu.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Start: the splash screen routes to sign-in or straight to the menu; sign-in goes through Parse.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Intent afterSplash(Activity splash) {
        // Advances the main looper's clock by 2000 ms, past the splash delay, so the splash's
        // delayed start has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherReachesSignInWithNobodySignedIn() {
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Nothing has started at 1900 ms, so the splash delay lies between 1900 and 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(ParseLoginActivity.class.getName(), afterSplash(splash).getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesStraightToMenu() throws Exception {
        // Signing in before the splash is created makes the splash find a current user.
        Backend.signIn("{}");
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(MainActivity.class.getName(), afterSplash(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing()); // back from the menu does not return to a spent splash
    }

    @Test
    public void signInStoresUserNameAndOpensMenu_wrongPasswordIsShown() throws Exception {
        // Creates the account on the backend but does not sign in, so the splash still routes to
        // sign-in.
        JSONObject user = Backend.signUp("{}");
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        Intent loginIntent = afterSplash(splash);
        // Built with the intent the splash started, so the result fed back later matches that
        // request.
        ParseLoginActivity login = Robolectric.buildActivity(ParseLoginActivity.class, loginIntent).setup().get();
        ShadowActivity shadowLogin = shadowOf(login);
        ((EditText) login.getWindow().getDecorView().findViewWithTag("email")).setText(user.getString("username"));
        EditText password = login.getWindow().getDecorView().findViewWithTag("password");

        // A wrong password must leave the screen open with the backend's "invalid" message and no
        // current user.
        password.setText("wrong");
        login.getWindow().getDecorView().findViewWithTag("login").performClick();
        TextView error = login.getWindow().getDecorView().findViewWithTag("error");
        Backend.waitFor(() -> error.getText().length() > 0);
        assertTrue(error.getText().toString().toLowerCase().contains("invalid"));
        assertNull(ParseUser.getCurrentUser());

        password.setText("secret");
        login.getWindow().getDecorView().findViewWithTag("login").performClick();
        // The login callback arrives asynchronously; finishing the screen marks success.
        Backend.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowLogin.getResultCode());

        // Returns the login result to the splash, standing in for Android delivering it.
        shadowOf(splash).receiveResult(loginIntent, Activity.RESULT_OK, null);
        // The signed-in user name must be saved under USERNAME in the APP_PREFS preferences.
        assertEquals(user.getString("username"), splash.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("USERNAME", null));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
