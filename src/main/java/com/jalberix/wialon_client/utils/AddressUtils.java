/*
 * Each call to resolveAddress sends one gis/geocode request with a one-coordinate list. It passes
 * the first address in the answer, as plain Spanned text, to the callback, together with the point
 * and unit it was asked for. The two maps are shared caches, keyed by point and by unit, for
 * callers to fill; resolveAddress itself never reads or writes them.
 */
package com.jalberix.wialon_client.utils;

import android.text.Spanned;
import android.text.SpannedString;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Addresses of points, asked from the server's geocoder. The caches are written from any thread.
 */
public class AddressUtils {

    public interface AddressCallback {
        void onAddressResolved(LatLng latLng, Unit unit, Spanned address);
    }

    public static final Map<LatLng, Spanned> UiAddressesCache = new ConcurrentHashMap<>();
    public static final Map<Unit, Spanned> unitPreviousAddresses = new ConcurrentHashMap<>();

    /**
     * The callback runs on the SDK's worker thread, and not at all when the call fails.
     */
    public static void resolveAddress(final LatLng latLng, final Unit unit, final AddressCallback callback) {
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", latLng.latitude);
        coord.addProperty("lon", latLng.longitude);
        JsonArray coords = new JsonArray();
        coords.add(coord);
        JsonObject params = new JsonObject();
        params.add("coords", coords);
        RemoteHttpClient.getInstance().remoteCall("gis/geocode", params.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // The answer is read as a JSON array; since only one coordinate was sent, element
                // 0 is taken as its address.
                JsonArray addresses = Session.getInstance().getJsonParser().parse(response).getAsJsonArray();
                callback.onAddressResolved(latLng, unit, new SpannedString(addresses.get(0).getAsString()));
            }
        });
    }
}
