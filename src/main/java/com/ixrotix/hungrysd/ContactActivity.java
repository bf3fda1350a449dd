/*
 * Sends the user's typed message through the "SendEmail" Parse Cloud function. A logged-in user is
 * required, otherwise an invalid session is reported through the shared handler.
 */
package com.ixrotix.hungrysd;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class ContactActivity extends HungryBaseActivity {

    EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_contact_activity);
        setupToolBar(toolbar, "CONTACT US", "");
        setHomeAsUpIndicator(R.drawable.ic_back);

        etMessage = (EditText) findViewById(R.id.etLeaveMessage);
    }

    /**
     * Click handler. The sender is the user's username, and the body is the typed text followed by
     * the user's phone on a new line.
     */
    public void sendMessage(View v)
    {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            handleParseException(new ParseException(ParseException.INVALID_SESSION_TOKEN, ""));
        else
        {
            String message = etMessage.getText().toString();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("from", user.getString("username"));
            params.put("to", "support@mail.example");
            params.put("subject", "Message From Hungry User");
            params.put("body", message + "\n" + ParseUser.getCurrentUser().getString("phone"));

            ParseCloud.callFunctionInBackground("SendEmail", params, new FunctionCallback<Boolean>()
            {
                @Override
                public void done(Boolean ret, ParseException e)
                {
                    // The text field is cleared and thanks shown only on success, so a failed send
                    // keeps the message for another try.
                    if (e == null)
                    {
                        etMessage.setText("");
                        Toast toast = Toast.makeText(ContactActivity.this,
                                "Thank you for your message.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        handleParseException(e);
                    }
                }
            });
        }
    }
}
