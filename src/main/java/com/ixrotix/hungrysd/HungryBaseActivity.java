package com.ixrotix.hungrysd;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of the app's screens: toolbar setup, the up arrow, error dialogs, the network check, a
 * progress spinner and toasts.
 */
public class HungryBaseActivity extends ActionBarActivity {

    // Birthdays are shown and edited in this form, e.g. 07/04/1990.
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    /**
     * True between onResume and onPause, so background callbacks can tell whether this screen is
     * still the one shown.
     */
    protected boolean mInCurrentActivity = false;

    /**
     * Created on the first showProgressSpinner and reused afterwards; onDestroy dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        mInCurrentActivity = true;
    }

    @Override
    protected void onPause() {
        mInCurrentActivity = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed leaks its window, so the spinner
        // is dismissed here.
        hideProgressSpinner();
        super.onDestroy();
    }

    /**
     * Makes the toolbar the action bar and turns on the up arrow, which onOptionsItemSelected maps
     * to back.
     */
    protected void setupToolBar(Toolbar toolbar, String title, String subtitle) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setSubtitle(subtitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The action bar exists only after setupToolBar has run.
     */
    protected void setHomeAsUpIndicator(int resId) {
        getSupportActionBar().setHomeAsUpIndicator(resId);
    }

    /**
     * The action bar exists only after setupToolBar has run.
     */
    protected void changeTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * The up arrow goes back like the back key; subclasses handle their own items first and pass
     * the rest here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An invalid session logs out and opens the sign-in screen, a failed connection opens the
     * network error screen, anything else is shown in a dialog.
     */
    protected void handleParseException(ParseException e) {
        switch (e.getCode()) {
            case ParseException.INVALID_SESSION_TOKEN:
                ParseUser.logOut();
                // Logging out first means the sign-in screen opens with no current user.
                startActivityForResult(new ParseLoginBuilder(this).build(), 0);
                break;
            case ParseException.CONNECTION_FAILED:
                jumpToNetworkErrActivity();
                break;
            default:
                handleError("Error", e.getMessage());
                break;
        }
    }

    protected void handleError(String title, String message) {
        // A dialog cannot be shown on a screen that is going away.
        if (isFinishing())
            return;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, and a network that is still connecting counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    protected void jumpToNetworkErrActivity() {
        startActivity(new Intent(this, NetworkErrorActivity.class));
    }

    protected void showNetworkErrorDialog() {
        handleError("Network Error", "Cannot connect to the server. Please check your network and try again.");
    }

    /**
     * One spinner per screen; showing it again while it is up does nothing.
     */
    protected void showProgressSpinner() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Please wait...");
            // The spinner cannot be cancelled, so back cannot dismiss it during a request; only
            // hideProgressSpinner can.
            mProgressDialog.setCancelable(false);
        }
        // As in handleError, nothing is shown on a screen that is finishing.
        if (!mProgressDialog.isShowing() && !isFinishing())
            mProgressDialog.show();
    }

    protected void hideProgressSpinner() {
        // Does nothing when no spinner was ever created or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    protected void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void makeShortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
