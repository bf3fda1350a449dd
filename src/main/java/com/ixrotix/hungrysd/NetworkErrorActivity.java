/*
 * Shows an error screen with a chef image that bounces into view one second after creation,
 * wobbles when tapped, and closes when the user asks to reconnect.
 */
package com.ixrotix.hungrysd;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class NetworkErrorActivity extends ActionBarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_error);

        // The one-second delay lets the screen appear before the chef is animated and made
        // visible.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                ImageView ivChef = (ImageView) findViewById(R.id.ivSadChef);
                YoYo.with(Techniques.BounceInUp)
                        .duration(1500)
                        .playOn(ivChef);

                ivChef.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    public void reconnect(View v){
        // Finishing returns to the previous activity, which can then retry its request.
        finish();
    }

    public void wobbleHim(View v){
        View chef = findViewById(R.id.ivSadChef);
        YoYo.with(Techniques.Wobble)
                .duration(1000)
                .playOn(chef);
    }
}
