// Stand-in for Google Play services maps (its renderer can't run here): the settings a tile overlay
// is added with.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider mTileProvider;
    float mZIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
