/*
 * Stand-in for the Mapbox Android SDK (its native renderer cannot load here): the map's on-screen
 * extras (none is drawn here, so only the calls are kept) and the map view's size.
 */
package com.mapbox.mapboxsdk.maps;

import android.view.View;

public final class UiSettings {
    private final View mView;

    UiSettings(View view) {
        mView = view;
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public float getWidth() {
        return mView.getWidth();
    }

    public float getHeight() {
        return mView.getHeight();
    }
}
