/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): the map's on-screen
 * extras (none is drawn here) and the map view's size.
 */
package com.mapbox.mapboxsdk.maps;

import android.view.View;

public final class UiSettings {
    private final View mView;
    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = true;
    private boolean mLogoEnabled = true;
    private boolean mAttributionEnabled = true;

    UiSettings(View view) {
        mView = view;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setLogoEnabled(boolean enabled) {
        mLogoEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return mLogoEnabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        mAttributionEnabled = enabled;
    }

    public boolean isAttributionEnabled() {
        return mAttributionEnabled;
    }

    public float getWidth() {
        return mView.getWidth();
    }

    public float getHeight() {
        return mView.getHeight();
    }
}
