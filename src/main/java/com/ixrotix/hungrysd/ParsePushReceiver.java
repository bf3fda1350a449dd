/*
 * Handles Parse push notifications. Opening any notification launches the order list in a new
 * task. When a push arrives, the default handling runs first, and then a payload whose alert
 * mentions "logged in" logs the user out and opens the Parse login screen.
 */
package com.ixrotix.hungrysd;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onPushOpen(Context context, Intent intent) {
        Intent i = new Intent(context, OrderActivity.class);
        // Starting an activity from a receiver's non-activity context requires the new-task flag.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public void onPushReceive(Context context, Intent intent) {
        // The default handling runs before the payload is inspected, so the notification is
        // handled normally either way.
        super.onPushReceive(context, intent);

        String jsonData = intent.getExtras().getString("com.parse.Data");
        try {
            JSONObject pushData = new JSONObject(jsonData);
            String msg = pushData.getString("alert");
            // Substring match on the alert text; any alert containing "logged in", wherever it
            // appears, triggers the logout.
            if (msg.contains("logged in")){
                Toast toast = Toast.makeText(context, "You are logged in on another device. Logging you out...", Toast.LENGTH_LONG);
                toast.show();
                // The session is cleared before the login screen starts, so that screen opens with
                // no current user.
                ParseUser.logOut();
                Intent i = new Intent(context, ParseLoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } catch (JSONException e) {
            // A payload without valid JSON or an "alert" field is no logout notice; it is ignored.
        }
    }
}
