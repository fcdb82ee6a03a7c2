package com.jalberix.wialon_client.utils.maps;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;
import com.wialon.core.Session;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GoogleMapUtils {

    private static final long TILE_CACHE_BYTES = 50L * 1024 * 1024;
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The map tiles' disk cache (two values an entry, as CachedTileProvider keeps them), or null
     * when it can't be opened.
     */
    public static DiskLruCache openDiskCache(Context context) {
        try {
            return DiskLruCache.open(new File(context.getCacheDir(), "map_tiles"), 1, 2, TILE_CACHE_BYTES);
        } catch (IOException e) {
            return null;
        }
    }

    /** Fetches each tile over HTTP from its URL: NO_TILE where the server has none, null on failure. */
    private abstract static class UrlTiles implements TileProvider {
        private final int mTileSize;

        UrlTiles(int tileSize) {
            mTileSize = tileSize;
        }

        /** The tile's URL, or null while there is no session to ask with. */
        abstract String getTileUrl(int x, int y, int zoom);

        @Override
        public Tile getTile(int x, int y, int zoom) {
            String url = getTileUrl(x, y, zoom);
            if (url == null) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_NO_CONTENT) {
                    return NO_TILE;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return new Tile(mTileSize, mTileSize, CachedTileProvider.readAll(connection.getInputStream()));
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /** OpenStreetMap's standard tiles. */
    public static class OpenStreetMapsTileProvider extends UrlTiles {
        public OpenStreetMapsTileProvider(int tileSize) {
            super(tileSize);
        }

        @Override
        String getTileUrl(int x, int y, int zoom) {
            return "https://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png";
        }
    }

    /** Mapbox raster tiles of a map id ("mapbox.streets" ...), at double resolution (512 px). */
    public static class MapBoxTileProvider extends UrlTiles {
        private final String mMapId;
        private final String mAccessToken;

        public MapBoxTileProvider(String mapId, String accessToken) {
            super(512);
            mMapId = mapId;
            mAccessToken = accessToken;
        }

        @Override
        String getTileUrl(int x, int y, int zoom) {
            return "https://api.mapbox.com/v4/" + mMapId + "/" + zoom + "/" + x + "/" + y + "@2x.png?access_token=" + mAccessToken;
        }
    }

    /**
     * The platform's own map from its render server, drawn at the density constant's scale (see
     * MapUtils.getDensityConstant); the session id goes along when the render server is the
     * session's own.
     */
    public static class JalberixMapsTileProvider extends UrlTiles {
        private final int mDensityConstant;

        public JalberixMapsTileProvider(int tileSize, int densityConstant) {
            super(tileSize);
            mDensityConstant = densityConstant;
        }

        @Override
        String getTileUrl(int x, int y, int zoom) {
            Session session = Session.getInstance();
            if (session.getCurrUser() == null) {
                return null;
            }
            return session.getBaseGisUrl(Session.GisType.RENDER) + "/" + x + "_" + y + "_" + zoom + "/" + session.getCurrUser().getId()
                    + "/tile.png?d=" + mDensityConstant + (session.isInternalGis() ? "&sid=" + session.getId() : "");
        }
    }

    /** The session's geofence layer as the server renders it (see UnitUtils.createGeofencesLayer). */
    public static class GeofencesTileProvider extends UrlTiles {
        public GeofencesTileProvider(int tileSize) {
            super(tileSize);
        }

        @Override
        String getTileUrl(int x, int y, int zoom) {
            Session session = Session.getInstance();
            if (session.getId() == null) {
                return null;
            }
            return session.getBaseUrl() + "/avl_render/" + x + "_" + y + "_" + zoom + "/" + session.getId() + ".png";
        }
    }
}
