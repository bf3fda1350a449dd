// Stand-in for ParseUI's ParseLoginActivity: ParseUI's login screens are not served here.
package com.parse.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * A plain log-in / sign-up screen built in code. Both go through the Parse SDK; on success the
 * screen finishes with RESULT_OK, on failure the error's message is shown.
 */
public class ParseLoginActivity extends Activity {

    private EditText mEmail;
    private EditText mPassword;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);

        mEmail = new EditText(this);
        // Tests find these views by tag; ParseUI's own login screen builds its form from layout
        // resources with view ids instead.
        mEmail.setTag("email");
        mEmail.setHint("E-mail");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        mPassword = new EditText(this);
        mPassword.setTag("password");
        mPassword.setHint("Password");
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(mPassword);

        Button login = new Button(this);
        login.setTag("login");
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        layout.addView(login);

        Button signup = new Button(this);
        signup.setTag("signup");
        signup.setText("Sign up");
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        layout.addView(signup);

        mError = new TextView(this);
        mError.setTag("error");
        mError.setTextColor(Color.rgb(0xD0, 0x02, 0x1B));
        layout.addView(mError);

        setContentView(layout);
    }

    private void logIn() {
        mError.setText("");
        ParseUser.logInInBackground(mEmail.getText().toString().trim(), mPassword.getText().toString(),
                new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        finishOrShow(e);
                    }
                });
    }

    /** The e-mail is the user name too. */
    private void signUp() {
        mError.setText("");
        String email = mEmail.getText().toString().trim();
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(mPassword.getText().toString());
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                finishOrShow(e);
            }
        });
    }

    private void finishOrShow(ParseException e) {
        if (e == null) {
            setResult(RESULT_OK);
            finish();
        } else {
            mError.setText(e.getMessage());
        }
    }
}
