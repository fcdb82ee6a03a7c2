// Stand-in for Google Play services maps (its renderer can't run here): a marker image, kept as the
// Bitmap it wraps so that the map can hit-test it and tests can read it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
