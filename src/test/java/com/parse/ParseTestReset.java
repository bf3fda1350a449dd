package com.parse;

/**
 * Robolectric makes a new Application for each test but keeps Parse's statics: this resets them.
 */
public class ParseTestReset {
    public static void reset() {
        // Clears the Parse setup left by the previous test's Application.
        Parse.destroy();
    }
}
