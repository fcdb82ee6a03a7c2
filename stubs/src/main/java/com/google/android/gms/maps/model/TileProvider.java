// Stand-in for Google Play services maps (its renderer can't run here): gives the tile image at x, y
// and zoom, NO_TILE where there is none, or null when it can't be had now.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
