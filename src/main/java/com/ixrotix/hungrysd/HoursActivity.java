/*
 * Shows ordering and pickup times fetched from the "getOrderInf" Parse Cloud function each time
 * the screen resumes.
 */
package com.ixrotix.hungrysd;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class HoursActivity extends HungryBaseActivity
{
   @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_hours_activity);
        setupToolBar(toolbar, "HOURS", "");

        this.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The result map supplies placeTime, placeDate, pickTime and pickDate, and each label
        // shows the time with the date on a second line. On error the shared handler runs and the
        // labels keep their previous text.
        ParseCloud.callFunctionInBackground("getOrderInf", new HashMap<String, String>(), new FunctionCallback<HashMap<String, String>>() {
            public void done(HashMap<String, String> result, ParseException e) {
                if (e != null)
                {
                    handleParseException(e);
                    return;
                }

                TextView tvOrderTime = (TextView) findViewById(R.id.orderTimeTextView);
                tvOrderTime.setText( result.get("placeTime") + "\n" + result.get("placeDate") );

                TextView tvPickupTime = (TextView) findViewById(R.id.pickupTimeTextView);
                tvPickupTime.setText(result.get("pickTime") + "\n" + result.get("pickDate"));
            }
        });
    }
}
