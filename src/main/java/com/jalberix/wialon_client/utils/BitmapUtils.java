package com.jalberix.wialon_client.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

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
}
