// Stand-in for Google Play services maps (its renderer can't run here): makes marker images from a
// bitmap or from a bitmap resource of the context that MapsInitializer was given.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
    private static Context sContext;

    private BitmapDescriptorFactory() {
    }

    /** Called by MapsInitializer: resources are read through this context. */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(sContext.getResources(), resourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("not a bitmap resource: " + resourceId);
        }
        return new BitmapDescriptor(bitmap);
    }
}
