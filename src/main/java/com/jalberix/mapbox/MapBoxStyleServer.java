package com.jalberix.mapbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The map's own style server on http://localhost:4247: it answers the style URLs the Mapbox map
 * asks for with a Mapbox GL style (version 8) of raster layers, the base map of the path and, with
 * avl_render=1, the session's geofence layer over it. The root answers {"error":1}, as the
 * external style server does.
 * <ul>
 * <li>/google/{m|s|t|y}/{lang}: Google's roadmap, satellite, terrain or hybrid tiles</li>
 * <li>/osm: OpenStreetMap</li>
 * <li>/mapbox/{style}?mat={access token}: a Mapbox style's raster tiles</li>
 * <li>/jalberix?d={density constant}&amp;bgu={render url}&amp;uid={user id}[&amp;isid={session id}]:
 * the platform's own map</li>
 * <li>any of them &amp;avl_render=1&amp;r={random}&amp;bu={base url}&amp;sid={session id}: with geofences</li>
 * </ul>
 * Starting serves at once on a daemon thread; a second server fails on the bound port.
 */
public class MapBoxStyleServer extends NanoHTTPD {

    private static final int PORT = 4247;
    private static final String ERROR = "{\"error\":1}";

    public MapBoxStyleServer() throws IOException {
        super("localhost", PORT);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();
        String[] path = session.getUri().replaceAll("^/+|/+$", "").split("/");
        String tiles = null;
        if (path.length == 3 && path[0].equals("google") && path[1].matches("[msty]")) {
            tiles = "https://mt0.google.com/vt/lyrs=" + path[1] + "&hl=" + path[2] + "&x={x}&y={y}&z={z}";
        } else if (path.length == 1 && path[0].equals("osm")) {
            tiles = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
        } else if (path.length == 2 && path[0].equals("mapbox") && param(params, "mat") != null) {
            tiles = "https://api.mapbox.com/styles/v1/mapbox/" + path[1] + "/tiles/256/{z}/{x}/{y}?access_token=" + param(params, "mat");
        } else if (path.length == 1 && path[0].equals("jalberix") && param(params, "d") != null && param(params, "bgu") != null
                && param(params, "uid") != null) {
            tiles = param(params, "bgu") + "/{x}_{y}_{z}/" + param(params, "uid") + "/tile.png?d=" + param(params, "d")
                    + (param(params, "isid") != null ? "&sid=" + param(params, "isid") : "");
        }
        if (tiles == null) {
            return newFixedLengthResponse(path[0].isEmpty() ? Response.Status.OK : Response.Status.NOT_FOUND, "application/json", ERROR);
        }
        JsonObject style = new JsonObject();
        style.addProperty("version", 8);
        style.addProperty("name", session.getUri());
        style.add("sources", new JsonObject());
        style.add("layers", new JsonArray());
        addRasterLayer(style, "base", tiles);
        if ("1".equals(param(params, "avl_render")) && param(params, "bu") != null && param(params, "sid") != null) {
            addRasterLayer(style, "geofences", param(params, "bu") + "/avl_render/{x}_{y}_{z}/" + param(params, "sid") + ".png?r=" + param(params, "r"));
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", style.toString());
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A raster source of 256-pixel tiles and its layer, drawn over the layers before it. */
    private static void addRasterLayer(JsonObject style, String id, String tiles) {
        JsonObject source = new JsonObject();
        source.addProperty("type", "raster");
        JsonArray tileUrls = new JsonArray();
        tileUrls.add(tiles);
        source.add("tiles", tileUrls);
        source.addProperty("tileSize", 256);
        style.getAsJsonObject("sources").add(id, source);
        JsonObject layer = new JsonObject();
        layer.addProperty("id", id);
        layer.addProperty("type", "raster");
        layer.addProperty("source", id);
        style.getAsJsonArray("layers").add(layer);
    }
}
