/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): makes marker images
 * from bitmaps and drawable resources.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconFactory {
    private final Context mContext;

    private IconFactory(Context context) {
        mContext = context;
    }

    public static IconFactory getInstance(Context context) {
        // A new factory is made on each call, unlike Mapbox, which hands back one shared instance.
        return new IconFactory(context.getApplicationContext());
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    public Icon fromResource(int resourceId) {
        Drawable drawable = mContext.getDrawable(resourceId);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return new Icon(bitmap);
    }
}
