// Stand-in for Google Play services location (its device services can't run here): how often and
// how precisely fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000;
    private int mPriority = 102; // balanced power and accuracy

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** LocationManager has no such bound: the interval alone paces the fixes. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public int getPriority() {
        return mPriority;
    }
}
