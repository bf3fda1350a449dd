// Stand-in for ParseUI's ParseLoginBuilder: ParseUI's login screens are not served here.
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

public class ParseLoginBuilder {

    private final Context mContext;

    public ParseLoginBuilder(Context context) {
        mContext = context;
    }

    /**
     * Carries no option extras.
     */
    public Intent build() {
        return new Intent(mContext, ParseLoginActivity.class);
    }
}
