package com.ixrotix.hungrysd;

import com.parse.ParseTestReset;

/**
 * The app's own Application, after Parse's statics from an earlier test are reset.
 */
public class TestHungryApplication extends HungryApplication {
    @Override
    public void onCreate() {
        // The reset runs before super.onCreate, so the app's Parse setup starts clean.
        ParseTestReset.reset();
        super.onCreate();
    }
}
