package com.jalberix.wialon_client.utils;

import android.content.res.Resources;

import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.item.ItemPropertiesPlugin;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class UnitUtils {

    /** The oldest server version whose events/load gives the timeline's intervals. */
    private static final int[] TIMELINE_SERVER_VERSION = {1, 50};

    /**
     * Whether the server (its ajax version, "1.60") is too old for the timeline; an unknown
     * (null or unreadable) version counts as old.
     */
    public static boolean isWsdkVersionOld(String version) {
        if (version == null) {
            return true;
        }
        String[] parts = version.split("\\.");
        try {
            for (int i = 0; i < TIMELINE_SERVER_VERSION.length; i++) {
                int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
                if (part != TIMELINE_SERVER_VERSION[i]) {
                    return part < TIMELINE_SERVER_VERSION[i];
                }
            }
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public static String getFormattedSpeed(int speed, Resources resources) {
        return speed + " " + resources.getString(R.string.kmh);
    }

    /**
     * The unit's commands, each {"n" name, "c" type, "l" link type, "p" param}; empty when the unit
     * holds none.
     */
    public static List<JsonObject> getAvailableCommands(Unit unit) {
        return unit != null && unit.getCommandsPlugin() != null ? getEntries(unit.getCommandsPlugin()) : new ArrayList<JsonObject>();
    }

    /** The plugin's entries (commands, sensors, custom fields, drivers ...), each a JSON object. */
    public static List<JsonObject> getEntries(ItemPropertiesPlugin plugin) {
        List<JsonObject> entries = new ArrayList<>();
        for (String entry : plugin.getProperties()) {
            entries.add(Session.getInstance().getJsonParser().parse(entry).getAsJsonObject());
        }
        return entries;
    }

    /**
     * Asks the server to render the user's geofences as the session's "geofences" layer (the one
     * GoogleMapUtils.GeofencesTileProvider shows); the handler hears the answer on the SDK's
     * worker thread.
     */
    public static void createGeofencesLayer(ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("layerName", "geofences");
        RemoteHttpClient.getInstance().remoteCall("render/create_zones_layer", params.toString(), handler);
    }
}
