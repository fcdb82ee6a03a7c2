/*
 * Wraps another TileProvider. getTile first looks for the tile in the shared DiskLruCache under a
 * key built from the prefix, zoom, x and y. Only on a miss or a cache error does it ask the
 * delegate; it then writes a tile that has data back into the cache before returning it. In each
 * entry, value 0 holds the image bytes and value 1 the "width height" text, so reads and writes
 * must keep that order. readAll is shared with GoogleMapUtils' URL tiles.
 */
package com.jalberix.wialon_client.utils.maps;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Reads tiles from the disk cache, and fetches the missing ones from the delegate and keeps them.
 * Entries (see GoogleMapUtils.openDiskCache) hold the image bytes and its "width height".
 */
public class CachedTileProvider implements TileProvider {

    private final String mKeyPrefix;
    private final TileProvider mDelegate;
    private final DiskLruCache mCache;

    public CachedTileProvider(String keyPrefix, TileProvider delegate, DiskLruCache cache) {
        mKeyPrefix = keyPrefix;
        mDelegate = delegate;
        mCache = cache;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // DiskLruCache keys may hold only a-z, 0-9, '_' and '-'
        String key = (mKeyPrefix + "_" + zoom + "_" + x + "_" + y).toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
        // Example: prefix "OSM", zoom 3, x 4 and y 5 give the key "osm_3_4_5".
        try {
            DiskLruCache.Snapshot snapshot = mCache.get(key);
            if (snapshot != null) {
                try {
                    String[] size = snapshot.getString(1).split(" ");
                    // A value 1 of "256 256" becomes the tile's width and height; a malformed
                    // entry throws into the catch below, and the tile is fetched again.
                    return new Tile(Integer.parseInt(size[0]), Integer.parseInt(size[1]), readAll(snapshot.getInputStream(0)));
                } finally {
                    snapshot.close();
                }
            }
        } catch (Exception e) {
            // a closed or broken cache: fetch the tile
        }
        Tile tile = mDelegate.getTile(x, y, zoom);
        // A null result and NO_TILE, which carries no data, are returned as they are and never
        // cached, so they are asked for again next time.
        if (tile != null && tile.data != null) {
            try {
                DiskLruCache.Editor editor = mCache.edit(key);
                // edit gives null while another edit of the same key is open; the tile is then
                // simply not stored.
                if (editor != null) {
                    try {
                        OutputStream out = editor.newOutputStream(0);
                        try {
                            out.write(tile.data);
                        } finally {
                            out.close();
                        }
                        editor.set(1, tile.width + " " + tile.height);
                        editor.commit();
                    } finally {
                        // Drops a half-written entry when writing or set failed before commit.
                        editor.abortUnlessCommitted();
                    }
                }
            } catch (Exception e) {
                // not kept; the tile is shown all the same
            }
        }
        return tile;
    }

    /**
     * Reads the stream to its end and closes it, even when reading throws.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
