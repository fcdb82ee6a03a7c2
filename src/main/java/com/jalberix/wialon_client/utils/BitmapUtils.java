package com.jalberix.wialon_client.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * A copy of the badge with the speed written in its middle.
     */
    public static Bitmap getSpeedBitmap(Bitmap base, String speedText) {
        Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(bitmap.getHeight() * 0.5f);
        new Canvas(bitmap).drawText(speedText, bitmap.getWidth() / 2f,
                (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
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
