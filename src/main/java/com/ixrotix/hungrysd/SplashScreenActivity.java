/*
 * Shows a splash layout for two seconds, then routes by login state. A user who is already signed
 * in goes straight to MainActivity; otherwise the Parse login screen opens for a result. When
 * login succeeds, onActivityResult saves the username to preferences and opens the main menu. The
 * splash activity then finishes, whether or not login succeeded.
 */
package com.ixrotix.hungrysd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;

public class SplashScreenActivity extends HungryBaseActivity {

    private final static int SPLASH_TIMEOUT = 2000; // 2 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_splash_screen);

        // The Handler is created in onCreate on the main thread, so run executes there after the
        // delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ParseUser currentUser = ParseUser.getCurrentUser();
                if (currentUser == null) {
                    //go to the login page.
                    ParseLoginBuilder loginBuilder = new ParseLoginBuilder(SplashScreenActivity.this);
                    startActivityForResult(loginBuilder.build(), 0);
                } else {
                    displayMainMenu();
                    finish();
                }
            }

        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as backing out of login, skips the main menu but still finishes
        // the activity.
        if (resultCode == RESULT_OK) {
            // Store username in preferences.
            SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("USERNAME", ParseUser.getCurrentUser().getUsername());
            editor.commit();

            displayMainMenu();
        }
        finish();
    }

    private void displayMainMenu() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
    }
}
