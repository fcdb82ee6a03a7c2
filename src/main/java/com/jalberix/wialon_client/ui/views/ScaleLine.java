/*
 * Draws a map distance scale from metres per pixel. That value comes from whichever map was last
 * registered, and each registerMap overload clears the other map and redraws. onDraw picks the
 * largest length of 1, 2 or 5 times a power of ten metres that fits the content width. It then
 * draws that bar with end ticks along the bottom edge and writes the length, in m or km, above it.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.jalberix.wialon_client.R;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A distance scale for the map's current zoom at the latitude of the camera: a bar of a round
 * length (1, 2 or 5 times a power of ten metres) that fits the view, with its length written
 * above. Redrawn on invalidate().
 */
public class ScaleLine extends View {

    /**
     * The WGS 84 equatorial radius in metres, times 2π.
     */
    private static final double EARTH_CIRCUMFERENCE_METERS = 2 * Math.PI * 6378137;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap mGoogleMap;
    private MapboxMap mMapboxMap;

    public ScaleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(context.getResources().getColor(R.color.map_scale_line));
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void registerMap(GoogleMap map) {
        mGoogleMap = map;
        mMapboxMap = null;
        invalidate();
    }

    public void registerMap(MapboxMap map) {
        mMapboxMap = map;
        mGoogleMap = null;
        invalidate();
    }

    /** Metres that one pixel of the map spans at the camera's latitude, or 0 without a map. */
    private double getMetersPerPixel() {
        // Cosine of the latitude shrinks the span. At the equator, zoom 10 and density 2, this
        // gives 40075017 / (256·2·1024) ≈ 76.4 m per pixel.
        if (mGoogleMap != null) {
            CameraPosition camera = mGoogleMap.getCameraPosition();
            // the world is 256 dp wide at zoom 0
            return EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(camera.target.latitude))
                    / (256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom));
        }
        if (mMapboxMap != null) {
            return mMapboxMap.getProjection().getMetersPerPixelAtLatitude(mMapboxMap.getCameraPosition().target.getLatitude());
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double metersPerPixel = getMetersPerPixel();
        float maxLength = getWidth() - getPaddingLeft() - getPaddingRight();
        // Nothing is drawn without a registered map (0) or without horizontal room.
        if (metersPerPixel <= 0 || maxLength <= 0) {
            return;
        }
        // Take the power of ten at or below the metres the full width spans, then try ×5 and ×2.
        // For 300 px at 10 m/px, the width spans 3000 m, which gives 1000 m. ×5 needs 500 px and
        // fails, ×2 needs 200 px and fits, so the bar is 2000 m and 200 px long.
        double meters = Math.pow(10, Math.floor(Math.log10(maxLength * metersPerPixel)));
        if (meters * 5 / metersPerPixel <= maxLength) {
            meters *= 5;
        } else if (meters * 2 / metersPerPixel <= maxLength) {
            meters *= 2;
        }
        float length = (float) (meters / metersPerPixel);
        float left = getPaddingLeft();
        // Lifted by half the stroke so the line's lower half is not clipped at the bottom edge.
        float bottom = getHeight() - getPaddingBottom() - mPaint.getStrokeWidth() / 2;
        float tick = getHeight() / 4f;
        canvas.drawLine(left, bottom, left + length, bottom, mPaint);
        canvas.drawLine(left, bottom - tick, left, bottom, mPaint);
        canvas.drawLine(left + length, bottom - tick, left + length, bottom, mPaint);
        // From 1000 m up, the lengths are whole kilometres (2000 m prints as 2).
        String text = meters >= 1000 ? getContext().getString(R.string.scale_line_km, Math.round(meters / 1000))
                : getContext().getString(R.string.scale_line_m, Math.round(meters));
        canvas.drawText(text, left + mPaint.getStrokeWidth() * 2, bottom - mPaint.getStrokeWidth() * 2, mPaint);
    }
}
