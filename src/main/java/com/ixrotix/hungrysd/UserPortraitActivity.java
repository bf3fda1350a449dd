/*
 * Shows the signed-in user's portrait and lets the user replace it. onResume loads the user's
 * "picture" file through the shared image loader. With no current user, onResume treats the screen
 * as holding an invalid session, which logs out and opens sign-in. choosePortrait starts a content
 * picker. onActivityResult reads the picked bytes, puts them on the user as a new file, saves the
 * user with the spinner shown, and on success displays that file and shows a toast.
 */
package com.ixrotix.hungrysd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the current user's portrait (the user's "picture" file) and replaces it with an image
 * picked from the device.
 */
public class UserPortraitActivity extends HungryBaseActivity {

    /**
     * Request code that ties the picker's answer back to onActivityResult; a result carrying any
     * other code is ignored there.
     */
    private static final int PICK_PORTRAIT = 1;

    private ImageView mPortraitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_portrait);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_user_portrait_activity);
        setupToolBar(toolbar, "MY PORTRAIT", "");
        setHomeAsUpIndicator(R.drawable.ic_back);

        mPortraitView = (ImageView) findViewById(R.id.ivPortrait);
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate reloads the portrait each time the screen comes
        // back to the front.
        super.onResume();
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
        } else {
            // Without a saved portrait the layout's default image stays.
            showPortrait(user.getParseFile("picture"));
        }
    }

    public void choosePortrait(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PORTRAIT);
    }

    /**
     * Uploads the picked image as the user's new "picture"; saving the user saves the new file
     * first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, a foreign request code, or a result without a content uri leaves the
        // user and the portrait untouched.
        if (requestCode != PICK_PORTRAIT || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
            return;
        }

        byte[] bytes;
        try {
            // The resolver's own failures, and a null stream turned into an IOException by
            // readBytes, all end in the same error dialog.
            bytes = readBytes(getContentResolver().openInputStream(data.getData()));
        } catch (IOException e) {
            handleError("Error", "Cannot read the chosen photo.");
            return;
        }

        // The new file is set on the user before the save, so one saveInBackground call stores the
        // user together with the file.
        final ParseFile file = new ParseFile("portrait.jpg", bytes);
        user.put("picture", file);
        showProgressSpinner();
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The spinner is hidden before either branch, so neither the error dialog nor the
                // sign-in screen opens beneath it.
                hideProgressSpinner();
                if (e == null) {
                    showPortrait(file);
                    makeToast("Portrait Updated Successfully");
                } else {
                    handleParseException(e);
                }
            }
        });
    }

    private void showPortrait(ParseFile file) {
        if (file != null)
            ImageLoader.getInstance().displayImage(file.getUrl(), mPortraitView);
    }

    /**
     * Reads the whole stream into memory and closes it, whether the reads succeed or fail.
     */
    private static byte[] readBytes(InputStream in) throws IOException {
        if (in == null)
            throw new IOException("No content");

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies at most 8192 bytes per read until read returns -1; for example, a 20,000-byte
            // stream takes at least three reads before the -1.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            // Closing in finally releases the stream even when a read throws.
            in.close();
        }
    }
}
