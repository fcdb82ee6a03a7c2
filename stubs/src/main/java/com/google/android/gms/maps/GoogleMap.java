// Stand-in for Google Play services maps (its renderer can't run here): keeps the markers, lines and
// tile layers it is given and a camera over the map view; draws nothing but calls the listeners.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mView;
    // the camera: the world point (0..1 each way) at the centre of the view, zoom, bearing, tilt
    private double mCenterX = 0.5;
    private double mCenterY = 0.5;
    private float mZoom = MIN_ZOOM;
    private float mBearing;
    private float mTilt;
    private final int[] mPadding = new int[4];
    private int mMapType = 1; // normal
    private boolean mTrafficEnabled;
    private boolean mCameraChangePending;
    private boolean mDestroyed;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap() {
    }

    void setView(View view) {
        mView = view;
    }

    int getViewWidth() {
        return mView == null ? 0 : mView.getWidth();
    }

    int getViewHeight() {
        return mView == null ? 0 : mView.getHeight();
    }

    float getDensity() {
        return (mView == null ? Resources.getSystem() : mView.getResources()).getDisplayMetrics().density;
    }

    private double getScale() {
        return 256.0 * getDensity() * Math.pow(2, mZoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, mTileOverlays);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(mTileOverlays);
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mTileOverlays.clear();
    }

    public Projection getProjection() {
        return new Projection(mCenterX, mCenterY, getScale(), mBearing, getViewWidth(), getViewHeight(), mPadding.clone());
    }

    /** The camera target is the point at the centre of the padded part of the view. */
    public CameraPosition getCameraPosition() {
        LatLng target = getProjection().fromScreen(getViewWidth() / 2.0 + (mPadding[0] - mPadding[2]) / 2.0,
                getViewHeight() / 2.0 + (mPadding[1] - mPadding[3]) / 2.0);
        return new CameraPosition(target, mZoom, mTilt, mBearing);
    }

    private void setCamera(CameraPosition position) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mBearing = position.bearing;
        mTilt = position.tilt;
        double offsetX = (mPadding[0] - mPadding[2]) / 2.0;
        double offsetY = (mPadding[1] - mPadding[3]) / 2.0;
        double cos = Math.cos(Math.toRadians(mBearing));
        double sin = Math.sin(Math.toRadians(mBearing));
        double x = Projection.worldX(position.target.longitude) - (offsetX * cos - offsetY * sin) / getScale();
        mCenterX = x - Math.floor(x);
        mCenterY = Projection.worldY(position.target.latitude) - (offsetX * sin + offsetY * cos) / getScale();
        notifyCameraChange();
    }

    /** The listener hears of camera changes once the current main-thread work is done. */
    void notifyCameraChange() {
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraChangePending = false;
                    if (mOnCameraChangeListener != null && !mDestroyed) {
                        mOnCameraChangeListener.onCameraChange(getCameraPosition());
                    }
                }
            });
        }
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    /** There is no renderer to animate, so the camera goes to the end of the move at once. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    /** Padding moves the centre the camera looks at, not the map under it. */
    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    /** There is no own-location layer to draw here, so only the call is kept. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** Its fragment is destroyed: no listener hears of it any more, as with Play services. */
    void onDestroy() {
        mDestroyed = true;
    }

    /** A tap on the map view: the top visible marker whose icon covers the point is clicked. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float density = getDensity();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            // a marker without an icon shows the default pin, about 22 x 40 dp
            float width = icon == null ? 22 * density : icon.getWidth();
            float height = icon == null ? 40 * density : icon.getHeight();
            Point point = projection.toScreenLocation(marker.getPosition());
            float left = point.x - marker.getAnchorU() * width;
            float top = point.y - marker.getAnchorV() * height;
            if (x >= left && x <= left + width && y >= top && y <= top + height) {
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }
}
