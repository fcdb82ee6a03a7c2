/*
 * Holds the app's custom permission name, which starts with the same value as
 * BuildConfig.APPLICATION_ID.
 */
package com.jalberix.wialon_client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.AxisTelcom.AST.permission.C2D_MESSAGE";
    }
}
