// Stand-in for Google Play services maps (its renderer can't run here): makes marker images from a
// bitmap or from a drawable resource of the context that MapsInitializer was given.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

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
        if (bitmap == null) { // a shape or vector drawable, drawn at its own size
            Drawable drawable = sContext.getResources().getDrawable(resourceId, sContext.getTheme());
            int size = Math.round(24 * sContext.getResources().getDisplayMetrics().density);
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size),
                    Math.max(1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        return new BitmapDescriptor(bitmap);
    }
}
