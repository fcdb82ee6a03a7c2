package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bitmaps and cluster comparison for the Mapbox map.
 */
public class MapboxUtils {

    /** Orders clusters by the case-insensitive text of their first unit marker. */
    private static final Comparator<UnitMarkerCluster> CLUSTERS_COMPARATOR = new Comparator<UnitMarkerCluster>() {
        @Override
        public int compare(UnitMarkerCluster lhs, UnitMarkerCluster rhs) {
            return String.CASE_INSENSITIVE_ORDER.compare(lhs.getUnitMarkers().get(0).toString(), rhs.getUnitMarkers().get(0).toString());
        }
    };

    /**
     * Whether both groupings hold the same units in the same clusters. A null list or a different
     * cluster count is not equal. Both lists are sorted in place, so equal groupings line up.
     */
    public static boolean clustersAreEqual(List<UnitMarkerCluster> oldClusters, List<UnitMarkerCluster> newClusters) {
        if (oldClusters == null || newClusters == null || oldClusters.size() != newClusters.size()) {
            return false;
        }
        Collections.sort(oldClusters, CLUSTERS_COMPARATOR);
        Collections.sort(newClusters, CLUSTERS_COMPARATOR);
        for (int i = 0; i < oldClusters.size(); i++) {
            if (!oldClusters.get(i).getUnitMarkers().equals(newClusters.get(i).getUnitMarkers())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The glyph of the icon font (the string resource) at the height in dp and the colour, on a
     * bitmap a tenth larger than the glyph; with a white stroke under it when asked.
     */
    public static BitmapDrawable getMarkerDrawable(Context context, int heightDp, int iconSymbolRes, int color, boolean stroke) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), Constants.WIALON_ICONS_FONT_PATH);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(UIUtils.dpToPx(heightDp));
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        String iconSymbol = context.getString(iconSymbolRes);
        Rect rect = new Rect();
        paint.getTextBounds(iconSymbol, 0, iconSymbol.length(), rect);
        Bitmap bitmap = Bitmap.createBitmap((int) (rect.width() * 1.1f), (int) (rect.height() * 1.1f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the baseline that centres the glyph vertically
        float y = bitmap.getHeight() - (bitmap.getHeight() - rect.height()) / 2f - paint.descent();
        if (stroke) {
            Paint strokePaint = new Paint(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4f);
            strokePaint.setColor(Color.WHITE);
            canvas.drawText(iconSymbol, bitmap.getWidth() / 2f, y, strokePaint);
        }
        canvas.drawText(iconSymbol, bitmap.getWidth() / 2f, y, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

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
