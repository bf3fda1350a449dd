/*
 * Displays the current Parse user's profile and routes profile actions to other screens. Each time
 * the screen starts, onStart fills the portrait, email, phone, card, name and birthday views from
 * the user object. It also decides from the username whether the account is native and records
 * this in isNativeUser. That flag then controls whether the email row opens an editor and whether
 * the password button shows. Clicks reach selectItem through jumpTo, and changePassword and logout
 * both end on the Parse login screen.
 */
package com.ixrotix.hungrysd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.ui.ParseLoginActivity;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserActivity extends HungryBaseActivity {
    //boolean flag used to decide if current user are native parse user or FB/Goog user
    private boolean isNativeUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);
        setContentView(R.layout.activity_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_user_activity);
        setupToolBar(toolbar, "MY ACCOUNT", "");
        setHomeAsUpIndicator(R.drawable.ic_back);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running this in onStart rather than onCreate refills the fields each time the activity
        // returns to the foreground, for example after an editor screen closes.
        TextView name = (TextView) findViewById(R.id.tvUserName);
        TextView birthday = (TextView) findViewById(R.id.tvUserBirthday);
        TextView phone = (TextView) findViewById(R.id.tvUserPhone);
        TextView email = (TextView) findViewById(R.id.tvUserEmail);
        TextView creditCard = (TextView) findViewById(R.id.tvUserCreditCard);

        ParseUser user = ParseUser.getCurrentUser();
        String value = null;

        if (user == null) {
            // A missing user is reported to handleParseException as an invalid session with an
            // empty message, and the fields are left as the layout defines them.
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
        } else {
            //get current user's portrait saved in the cloud
            ParseFile file = user.getParseFile("picture");
            //if user don't have portrait saved in the cloud, we use default image in UserActivity
            if (file != null) {
                //get cached imageloader instance to display and cache the user's portrait
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(file.getUrl(), (ImageView) findViewById(R.id.ivUserPortrait));
            }

            //get user's username and compare it with regex, find out if user are native
            value = user.getUsername();
            Pattern p = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            Matcher m = p.matcher(value);
            Button changePassWordButton = (Button) findViewById(R.id.buttonChangePassword);
            // For a native account the username itself is shown as the e-mail, and the password
            // button is offered.
            if (m.matches()) {
                isNativeUser = true;
                email.setText(value);
                changePassWordButton.setVisibility(View.VISIBLE);
            } else {
                isNativeUser = false;
                // Non-native accounts get a forward arrow on the email row, because selectItem
                // opens the email editor only when isNativeUser is false.
                ImageView ic_go = (ImageView) findViewById(R.id.ic_go_forEmail);
                ic_go.setVisibility(View.VISIBLE);
                // A social-login account shows the e-mail set in its editor, if any.
                value = user.getEmail();
                if (value != null) {
                    email.setText(value);
                } else {
                    email.setHint("Email Not Set");
                }
                //if the current user are not native, we don't display the changePassword button
                changePassWordButton.setVisibility(View.GONE);
            }

            //if we failed to get phone#, we display a hint
            value = user.getString("phone");
            // Each optional field falls back to a hint, which is visible only while the view's
            // text is empty.
            if (value != null) {
                phone.setText(value);
            } else {
                phone.setHint("Phone# Not Set");
            }

            //credit card
            value = user.getString("creditCardLast4Digits");
            if (value != null) {
                // Only the last four digits are read, so twelve asterisks pad them to a
                // card-length display; "1234" shows as "************1234".
                creditCard.setText("************" + value);
            } else {
                creditCard.setHint("Credit Card Not Set");
            }

            //if we failed to get name, we display a hint
            value = user.getString("name");
            if (value != null) {
                name.setText(value);
            } else {
                name.setHint("Name Not Set");
            }

            //if we failed to get birthday, we display a hint
            Date dateValue = user.getDate("birthday");
            if (dateValue != null) {
                birthday.setText(DATE_FORMAT.format(dateValue));
            } else {
                birthday.setHint("Birthday Not Set");
            }
        }
    }

    /**
     * Click entry point for the profile rows, where the clicked view's id picks the destination.
     */
    public void jumpTo(View v) {
        selectItem(v.getId());
    }

    /**
     * Editor intents carry a "BarTitle" for the toolbar and an "EditorName" key such as
     * "editorPhone", while web-page intents carry "URL" instead. An id not listed here falls to
     * default and does nothing.
     */
    private void selectItem(int id) {
        switch (id) {
            case R.id.ivUserPortrait:
                Intent portraitIntent = new Intent(UserActivity.this, UserPortraitActivity.class);
                this.startActivity(portraitIntent);
                break;
            case R.id.btnUserNickname: {
                Intent nicknameIntent = new Intent(this, UserInfoEditorActivity.class);
                Bundle bundleNickname = new Bundle();
                bundleNickname.putString("BarTitle", "CHANGE NICKNAME");
                bundleNickname.putString("EditorName", "editorNickname");
                nicknameIntent.putExtras(bundleNickname);
                startActivity(nicknameIntent);
                break;
            }
            case R.id.btnUserBirthday: {
                Intent birthdayIntent = new Intent(this, UserInfoEditorActivity.class);
                Bundle bundleBirthday = new Bundle();
                bundleBirthday.putString("BarTitle", "CHANGE BIRTHDAY");
                bundleBirthday.putString("EditorName", "editorBirthday");
                birthdayIntent.putExtras(bundleBirthday);
                startActivity(birthdayIntent);
                break;
            }
            case R.id.btnUserEmail:
                // A native account's username already matched the e-mail pattern, so tapping the
                // email row does nothing for it; only non-native accounts open the email editor
                // here.
                if (!isNativeUser) {
                    Intent emailIntent = new Intent(this, UserInfoEditorActivity.class);
                    Bundle bundleEmail = new Bundle();
                    bundleEmail.putString("BarTitle", "SET EMAIL ADDRESS");
                    bundleEmail.putString("EditorName", "editorEmail");
                    emailIntent.putExtras(bundleEmail);
                    startActivity(emailIntent);
                }

                break;
            case R.id.btnUserPhone: {
                Intent phoneIntent = new Intent(this, UserInfoEditorActivity.class);
                Bundle bundlePhone = new Bundle();
                bundlePhone.putString("BarTitle", "CHANGE PHONE NUMBER");
                bundlePhone.putString("EditorName", "editorPhone");
                phoneIntent.putExtras(bundlePhone);
                startActivity(phoneIntent);
                break;
            }
            case R.id.btnUserCreditCard: {
                Intent creditcardIntent = new Intent(this, UserInfoEditorActivity.class);
                Bundle bundleCreditCard = new Bundle();
                bundleCreditCard.putString("BarTitle", "CHANGE CREDIT CARD");
                bundleCreditCard.putString("EditorName", "editorCreditCard");
                creditcardIntent.putExtras(bundleCreditCard);
                startActivity(creditcardIntent);
                break;
            }
            // onStart makes this button visible only for native accounts.
            case R.id.buttonChangePassword: {
                Intent passwordIntent = new Intent(this, UserInfoEditorActivity.class);
                Bundle bundlePassword = new Bundle();
                bundlePassword.putString("BarTitle", "CHANGE PASSWORD");
                bundlePassword.putString("EditorName", "editorPassword");
                passwordIntent.putExtras(bundlePassword);
                startActivity(passwordIntent);
                break;
            }
            case R.id.buttonTermsOfService: {
                Intent webViewerTermsOfServiceIntent = new Intent(this, WebViewerActivity.class);
                Bundle bundleTermsOfService = new Bundle();
                bundleTermsOfService.putString("BarTitle", "TERMS OF SERVICE");
                // The page address comes from a string resource, so it can change without editing
                // this switch.
                bundleTermsOfService.putString("URL", getString(R.string.url_terms_of_service));
                webViewerTermsOfServiceIntent.putExtras(bundleTermsOfService);
                startActivity(webViewerTermsOfServiceIntent);
                break;
            }
            case R.id.buttonDisclaimer: {
                Intent webViewerDisclaimerIntent = new Intent(this, WebViewerActivity.class);
                Bundle bundleDisclaimer = new Bundle();
                bundleDisclaimer.putString("BarTitle", "DISCLAIMER");
                bundleDisclaimer.putString("URL", getString(R.string.url_disclaimer));
                webViewerDisclaimerIntent.putExtras(bundleDisclaimer);
                startActivity(webViewerDisclaimerIntent);
                break;
            }
            default: break;
        }
    }

    /**
     * Connectivity is checked first, and without a network the user is sent to the network error
     * screen instead of calling Parse.
     */
    public void changePassword(View v) {
        if (!isNetworkAvailable()) {
            this.jumpToNetworkErrActivity();
        } else {
            ParseUser user = ParseUser.getCurrentUser();
            if (user == null) {
                handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
            } else {
                String username = user.getUsername();
                // A null username sends no request and shows no message.
                if (username != null) {
                    // The username is passed as the address for the reset instructions; for a
                    // native account it is the e-mail shown on this screen.
                    ParseUser.requestPasswordResetInBackground(username, new RequestPasswordResetCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // An email was successfully sent with reset instructions.
                                makeToast("Password reset instructions have been sent to your email");

                                //log out current user and redirect user to login page
                                ParseUser.logOut();
                                // On success the flow ends the same way as logout: signed out and
                                // sent to the Parse login screen.
                                Intent intent = new Intent(UserActivity.this, ParseLoginActivity.class);
                                UserActivity.this.startActivityForResult(intent, 0);

                            } else {
                                // Something went wrong. Look at the ParseException to see what's up.
                                handleParseException(e);
                            }
                        }
                    });
                }
            }
        }
    }

    public void logout(View v) {
        //log out current user and redirect user to login page
        ParseUser.logOut();
        // After logOut, ParseUser.getCurrentUser returns null until someone signs in again, so
        // this screen's onStart reports an invalid session if it is shown again before a new
        // login.
        Intent intent = new Intent(this, ParseLoginActivity.class);
        this.startActivityForResult(intent, 0);
    }
}
