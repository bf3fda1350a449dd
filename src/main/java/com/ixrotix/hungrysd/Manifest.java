/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ixrotix.hungrysd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixrotix.hungrysd.permission.C2D_MESSAGE";
    }
}
