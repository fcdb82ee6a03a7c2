package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Bitmaps for the maps' markers.
 */
public class MapboxUtils {

    /**
     * A numbered timeline marker: the background drawable at its size times scale, with the text
     * centred in white in its upper part (the head of the pin).
     */
    public static Bitmap getTimelineMarkerBitmap(Drawable background, String text, float scale) {
        int width = Math.max(1, Math.round(background.getIntrinsicWidth() * scale));
        int height = Math.max(1, Math.round(background.getIntrinsicHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.setBounds(0, 0, width, height);
        background.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(width * 0.5f);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, width / 2f, width / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }
}
