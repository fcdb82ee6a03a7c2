/*
 * Stand-in for the tracking platform's client SDK: a list of an item's JSON entries (a unit's
 * sensors, commands, custom fields, drivers, trailers; a user's mobile apps), each entry the JSON
 * text of an object with a server-given "id".
 */
package com.wialon.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemPropertiesPlugin {
    private final Item mItem;
    /** The list's name in the item's data and on the server. */
    private final String mKey;
    private volatile List<String> mEntries = new ArrayList<>();

    ItemPropertiesPlugin(Item item, String key) {
        mItem = item;
        mKey = key;
    }

    public Collection<String> getProperties() {
        return new ArrayList<>(mEntries);
    }

    public void createProperty(String json, ResponseHandler handler) {
        send("create", json, handler);
    }

    public void updateProperty(String json, ResponseHandler handler) {
        send("update", json, handler);
    }

    public void deleteProperty(long id, ResponseHandler handler) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        send("delete", entry.toString(), handler);
    }

    /** Takes the entries from the item's data; returns whether they changed. */
    boolean update(JsonObject d) {
        if (!d.has(mKey)) {
            return false;
        }
        List<String> entries = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray(mKey)) {
            entries.add(e.toString());
        }
        boolean changed = !entries.equals(mEntries);
        mEntries = entries;
        return changed;
    }

    private void send(final String mode, String json, final ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("itemId", mItem.getId());
        params.addProperty("plugin", mKey);
        params.addProperty("callMode", mode);
        params.addProperty("json", json);
        RemoteHttpClient.getInstance().remoteCall("item/update_property", params.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // the server answers the stored entry: it replaces the one with its id (or is dropped)
                long id = new JsonParser().parse(response).getAsJsonObject().get("id").getAsLong();
                List<String> entries = new ArrayList<>();
                boolean found = false;
                for (String entry : mEntries) {
                    boolean same = new JsonParser().parse(entry).getAsJsonObject().get("id").getAsLong() == id;
                    found |= same;
                    if (!same || !mode.equals("delete")) {
                        entries.add(same ? response : entry);
                    }
                }
                if (!found && !mode.equals("delete")) {
                    entries.add(response);
                }
                mEntries = entries;
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                handler.onFailure(errorCode, throwableError);
            }
        });
    }
}
