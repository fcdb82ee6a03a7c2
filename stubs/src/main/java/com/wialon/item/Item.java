/*
 * Stand-in for the tracking platform's client SDK: an item (unit, user) the session holds, with
 * its custom properties and listeners. Written from the app's callers.
 */
package com.wialon.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.wialon.core.EventHandler;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds an item's id, name, custom properties and a list of listeners for each event. update
 * applies only the fields present in the server JSON, replaces the property map as a whole and
 * returns whether anything changed; it fires changeName or changeCustomProperty only when raise is
 * set. updateCustomProperty changes the local copy only after the remote call succeeds. fire
 * copies the listeners under the lock and calls them outside it. A listener added twice for the
 * same event is kept once.
 */
public class Item {
    public enum ItemType {
        avl_unit
    }

    public enum events {
        changeName, changeCustomProperty, itemDeleted
    }

    public enum dataFlag {
        base(0x1L), customProps(0x2L), customFields(0x8L), image(0x10L);

        private final long value;

        dataFlag(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    private volatile Long mId;
    private volatile String mName;
    private volatile Map<String, String> mProperties = new HashMap<>();
    private final Map<Enum, List<EventHandler>> mListeners = new HashMap<>();

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCustomProperty(String name, String defaultValue) {
        String value = mProperties.get(name);
        return value != null ? value : defaultValue;
    }

    /** Stores a custom property on the server (joins an open batch); fires changeCustomProperty. */
    public void updateCustomProperty(final String name, final String value, final ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("itemId", mId);
        params.addProperty("name", name);
        params.addProperty("value", value);
        RemoteHttpClient.getInstance().remoteCall("item/update_custom_property", params.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Map<String, String> properties = new HashMap<>(mProperties);
                String old = value != null ? properties.put(name, value) : properties.remove(name);
                mProperties = properties;
                if (old == null ? value != null : !old.equals(value)) {
                    fire(Item.events.changeCustomProperty, name, old, value);
                }
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                handler.onFailure(errorCode, throwableError);
            }
        });
    }

    public void addListener(EventHandler handler, Enum... events) {
        synchronized (mListeners) {
            for (Enum event : events) {
                if (!mListeners.containsKey(event)) {
                    mListeners.put(event, new ArrayList<EventHandler>());
                }
                if (!mListeners.get(event).contains(handler)) {
                    mListeners.get(event).add(handler);
                }
            }
        }
    }

    public void removeListener(EventHandler handler, Enum... events) {
        synchronized (mListeners) {
            for (Enum event : events) {
                if (mListeners.containsKey(event)) {
                    mListeners.get(event).remove(handler);
                }
            }
        }
    }

    /** Calls the listeners of the event; one that throws does not stop the others. */
    public void fire(Enum event, Object sender, Object oldData, Object newData) {
        List<EventHandler> handlers;
        synchronized (mListeners) {
            handlers = new ArrayList<>();
            if (mListeners.containsKey(event)) {
                handlers.addAll(mListeners.get(event));
            }
        }
        for (EventHandler handler : handlers) {
            try {
                handler.onEvent(event, sender, oldData, newData);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the item's data from the server (the parts present in d); with raise, fires the events
     * of what changed (called by the Session). Returns whether anything changed.
     */
    public boolean update(JsonObject d, boolean raise) {
        boolean changed = false;
        if (d.has("id")) {
            mId = d.get("id").getAsLong();
        }
        if (d.has("nm") && !d.get("nm").getAsString().equals(mName)) {
            String old = mName;
            mName = d.get("nm").getAsString();
            changed = true;
            if (raise) {
                fire(Item.events.changeName, this, old, mName);
            }
        }
        if (d.has("prp")) {
            Map<String, String> old = mProperties, properties = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("prp").entrySet()) {
                properties.put(e.getKey(), e.getValue().getAsString());
            }
            mProperties = properties;
            Set<String> names = new HashSet<>(old.keySet());
            names.addAll(properties.keySet());
            for (String name : names) {
                String was = old.get(name), now = properties.get(name);
                if (was == null ? now != null : !was.equals(now)) {
                    changed = true;
                    if (raise) {
                        fire(Item.events.changeCustomProperty, name, was, now);
                    }
                }
            }
        }
        return changed;
    }
}
