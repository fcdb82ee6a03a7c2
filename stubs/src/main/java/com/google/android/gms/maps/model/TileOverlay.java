// Stand-in for Google Play services maps (its renderer can't run here): a tile layer kept in its
// map's list (no tile is fetched or drawn); remove() takes it out of that list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<? super TileOverlay> mOwner;
    private final TileProvider mTileProvider;
    private final float mZIndex;

    public TileOverlay(TileOverlayOptions options, Collection<? super TileOverlay> owner) {
        mOwner = owner;
        mTileProvider = options.mTileProvider;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }
}
