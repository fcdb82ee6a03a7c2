// Stand-in for Google Play services maps (its renderer can't run here): the map's on-screen controls
// switches (there are no controls to draw, so only the calls are kept).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
