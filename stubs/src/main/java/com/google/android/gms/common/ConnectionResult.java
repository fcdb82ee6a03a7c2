/*
 * Stand-in for Google Play services (not runnable here): the result codes of its availability check.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
