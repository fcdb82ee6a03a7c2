/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): the map of a MapView.
 * It keeps its markers, marker views, polylines, style URL and a Web-Mercator camera; it renders nothing.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private static final MarkerViewAdapter MARKER_VIEW_ADAPTER = new MarkerViewAdapter();
    private final MapView mView;
    private final UiSettings mUiSettings;
    private final Projection mProjection;
    private final MarkerViewManager mMarkerViewManager = new MarkerViewManager();
    private final List<Annotation> mAnnotations = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private OnCameraChangeListener mOnCameraChangeListener;
    private String mStyleUrl;
    private double mMinZoom = 0;
    private double mMaxZoom = 22;
    // The camera: the Web-Mercator point (0..1, y down) at the middle of the view, and zoom, tilt and
    // bearing. Padding moves the camera target off the middle; changing it leaves the map in place.
    double mCenterX = 0.5;
    double mCenterY = 0.5;
    private double mZoom;
    private double mTilt;
    private double mBearing;

    MapboxMap(MapView view) {
        mView = view;
        mUiSettings = new UiSettings(view);
        mProjection = new Projection(this, view);
    }

    /** Width of the whole world in pixels at the current zoom. */
    double worldSize() {
        return 512 * mView.getResources().getDisplayMetrics().density * Math.pow(2, mZoom);
    }

    public Marker addMarker(MarkerOptions options) {
        return add(options.getMarker());
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        return add(options.getMarker());
    }

    public List<Polyline> addPolylines(List<PolylineOptions> options) {
        List<Polyline> polylines = new ArrayList<>();
        for (PolylineOptions option : options) {
            polylines.add(add(option.getPolyline()));
        }
        return polylines;
    }

    private <T extends Annotation> T add(T annotation) {
        annotation.setMapboxMap(this);
        mAnnotations.add(annotation);
        return annotation;
    }

    public void removeAnnotation(Annotation annotation) {
        mAnnotations.remove(annotation);
    }

    /** Markers and marker views, in the order they were added. */
    public List<Marker> getMarkers() {
        return annotations(Marker.class);
    }

    public List<Polyline> getPolylines() {
        return annotations(Polyline.class);
    }

    private <T extends Annotation> List<T> annotations(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Annotation annotation : mAnnotations) {
            if (type.isInstance(annotation)) {
                found.add(type.cast(annotation));
            }
        }
        return found;
    }

    /** Marker views are never selected here (no info windows), so there is nothing to undo. */
    public void deselectMarkers() {
    }

    public MarkerViewManager getMarkerViewManager() {
        return mMarkerViewManager;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public int[] getPadding() {
        return mPadding.clone();
    }

    public CameraPosition getCameraPosition() {
        double size = worldSize();
        return new CameraPosition(Projection.toLatLng(mCenterX + (mPadding[0] - mPadding[2]) / 2.0 / size,
                mCenterY + (mPadding[1] - mPadding[3]) / 2.0 / size), mZoom, mTilt, mBearing);
    }

    // Nothing is animated: each change takes effect at once, then the camera listener and the
    // callback's onFinish are called.
    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    private void applyCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition position = update.getCameraPosition(this);
        if (!Double.isNaN(position.zoom)) {
            mZoom = Math.max(mMinZoom, Math.min(mMaxZoom, position.zoom));
        }
        mTilt = position.tilt;
        mBearing = position.bearing;
        if (position.target != null) {
            double size = worldSize();
            mCenterX = Projection.x(position.target.getLongitude()) - (mPadding[0] - mPadding[2]) / 2.0 / size;
            mCenterY = Projection.y(position.target.getLatitude()) - (mPadding[1] - mPadding[3]) / 2.0 / size;
        }
        cameraChanged();
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** A drag on the map view: the map follows the finger. */
    void panBy(float dx, float dy) {
        double size = worldSize();
        mCenterX -= dx / size;
        mCenterY = Math.max(0, Math.min(1, mCenterY - dy / size));
        cameraChanged();
    }

    private void cameraChanged() {
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(getCameraPosition());
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setMinZoomPreference(double minZoom) {
        mMinZoom = minZoom;
        mZoom = Math.max(mMinZoom, mZoom);
    }

    public void setMaxZoomPreference(double maxZoom) {
        mMaxZoom = maxZoom;
        mZoom = Math.min(mMaxZoom, mZoom);
    }

    public double getMinZoomLevel() {
        return mMinZoom;
    }

    public double getMaxZoomLevel() {
        return mMaxZoom;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** There is no own-location layer to draw here, so only the call is kept. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Kept only: no style is loaded or drawn here. */
    public void setStyleUrl(String url) {
        mStyleUrl = url;
    }

    public String getStyleUrl() {
        return mStyleUrl;
    }

    /** A tap on the map view: the topmost marker view whose icon holds the point is clicked. */
    void onTap(float x, float y) {
        OnMarkerViewClickListener listener = mMarkerViewManager.mListener;
        for (int i = mAnnotations.size() - 1; listener != null && i >= 0; i--) {
            if (mAnnotations.get(i) instanceof MarkerView && ((MarkerView) mAnnotations.get(i)).getIcon() != null) {
                MarkerView marker = (MarkerView) mAnnotations.get(i);
                Bitmap icon = marker.getIcon().getBitmap();
                PointF point = mProjection.toScreenLocation(marker.getPosition());
                float left = point.x - marker.getAnchorU() * icon.getWidth();
                float top = point.y - marker.getAnchorV() * icon.getHeight();
                if (x >= left && x < left + icon.getWidth() && y >= top && y < top + icon.getHeight()) {
                    listener.onMarkerClick(marker, mView, MARKER_VIEW_ADAPTER);
                    return;
                }
            }
        }
    }

    public static final class MarkerViewManager {
        private OnMarkerViewClickListener mListener;

        public void setOnMarkerViewClickListener(OnMarkerViewClickListener listener) {
            mListener = listener;
        }
    }

    /** Makes the views of marker views in the SDK; here no views are made, so it holds nothing. */
    public static class MarkerViewAdapter {
    }

    public interface OnMarkerViewClickListener {
        boolean onMarkerClick(Marker marker, View view, MarkerViewAdapter adapter);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
