package com.jalberix.wialon_client.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class BitmapUtils {

    /**
     * A copy of the badge with the speed written in its middle.
     */
    public static Bitmap getSpeedBitmap(Bitmap base, String speedText) {
        return writeInMiddle(base, speedText, base.getHeight() * 0.5f, Typeface.DEFAULT);
    }

    /**
     * A copy of the bitmap with the text written in white in its middle (a speed badge, a map
     * cluster with its count).
     */
    public static Bitmap writeInMiddle(Bitmap base, String text, float textSize, Typeface typeface) {
        Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        new Canvas(bitmap).drawText(text, bitmap.getWidth() / 2f,
                (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        return bitmap;
    }

    /**
     * A unit's map icon: the icon in the middle, with room around it for the arrow, which (when
     * shown) points at the course (degrees clockwise from north) from beyond the icon's corners.
     */
    public static Bitmap getIconWithArrow(Bitmap icon, Bitmap arrow, float course, boolean showArrow) {
        int arrowHeight = arrow == null ? 0 : arrow.getHeight();
        float radius = (float) Math.hypot(icon.getWidth(), icon.getHeight()) / 2;
        int size = (int) Math.ceil(2 * (radius + arrowHeight));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = size / 2f;
        canvas.drawBitmap(icon, center - icon.getWidth() / 2f, center - icon.getHeight() / 2f, null);
        if (showArrow && arrow != null) {
            canvas.rotate(course, center, center);
            canvas.drawBitmap(arrow, center - arrow.getWidth() / 2f, center - radius - arrowHeight, null);
        }
        return bitmap;
    }

    /**
     * The text (a unit's name) as a map label: 12 dp text in the colour on a light rounded
     * background, so that it reads on any map.
     */
    public static Bitmap textAsBitmap(String text, float density, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(12 * density);
        float padding = 3 * density;
        int width = (int) Math.ceil(paint.measureText(text) + 2 * padding);
        int height = (int) Math.ceil(paint.descent() - paint.ascent() + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(0xCCFFFFFF);
        canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, background);
        canvas.drawText(text, padding, padding - paint.ascent(), paint);
        return bitmap;
    }
}
