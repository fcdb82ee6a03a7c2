/*
 * Loads every session unit's state through events/get_states and keeps the answer as two maps
 * keyed by unit id. One Runnable posted to a main-looper Handler does the loading.
 * startUpdatingUnitsStates posts it after a delay, setUpdateUnits posts it at once, and it posts
 * itself again every 10 s only while a handler is set. The answer is parsed in the response
 * callback; the maps are then swapped on the main thread before the handler hears of it.
 */
package com.jalberix.wialon_client.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.model.UnitState;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current state (trip or parking) and ignition of each unit the session holds, from the
 * server's events/get_states. While a handler is set they are loaded again every 10 s, and the
 * handler is called on the UI thread. The maps are replaced on the UI thread, never changed.
 */
public class EventsService {
    private static final int UPDATE_INTERVAL = 10000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Map<Long, UnitState> mUnitsStates = new HashMap<>();
    private Map<Long, Boolean> mUnitsIgnitions = new HashMap<>();
    private EventServiceHandler mEventServiceHandler;

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping pending copies first leaves a single scheduled run, even when
            // setUpdateUnits posted one besides the timer.
            mHandler.removeCallbacks(this);
            loadUnitsStates();
            // Checked after the request is sent, so after stopUpdatingUnitsStates the cycle posts
            // no further run, though an answer already on its way still replaces the maps.
            if (mEventServiceHandler != null) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public void startUpdatingUnitsStates(EventServiceHandler handler, int delay) {
        mEventServiceHandler = handler;
        // A pending run is removed so the first load comes after delay ms rather than twice.
        mHandler.removeCallbacks(mUpdateRunnable);
        mHandler.postDelayed(mUpdateRunnable, delay);
    }

    public void stopUpdatingUnitsStates() {
        mEventServiceHandler = null;
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    /**
     * The set of units changed: their states are loaded at once (from any thread).
     */
    public void setUpdateUnits() {
        mHandler.post(mUpdateRunnable);
    }

    public Map<Long, UnitState> getUnitsStates() {
        return mUnitsStates;
    }

    public Map<Long, Boolean> getUnitsIgnitions() {
        return mUnitsIgnitions;
    }

    private void loadUnitsStates() {
        List<Unit> units = Session.getInstance().getItems(Unit.class);
        // No units means no request, and the old maps stay; run still posts the next one while a
        // handler is set.
        if (units == null || units.isEmpty()) {
            return;
        }
        JsonArray ids = new JsonArray();
        for (Unit unit : units) {
            ids.add(unit.getId());
        }
        JsonObject params = new JsonObject();
        params.add("itemIds", ids);
        RemoteHttpClient.getInstance().remoteCall("events/get_states", params.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                final Map<Long, UnitState> states = new HashMap<>();
                final Map<Long, Boolean> ignitions = new HashMap<>();
                // The answer is an object keyed by unit id strings, each value one unit's state
                // read into UnitState; Long.valueOf throws on a key that is not a number.
                JsonObject answer = Session.getInstance().getJsonParser().parse(response).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : answer.entrySet()) {
                    Long id = Long.valueOf(entry.getKey());
                    states.put(id, Session.getInstance().getGson().fromJson(entry.getValue(), UnitState.class));
                    JsonElement ignition = entry.getValue().getAsJsonObject().get("ignition");
                    // A unit whose state has no ignition field gets no entry, so a lookup for it
                    // returns null.
                    if (ignition != null) {
                        ignitions.put(id, ignition.getAsBoolean());
                    }
                }
                // Both maps are assigned together in one main-thread run, so UI readers never see
                // a new state map beside an old ignition map.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUnitsStates = states;
                        mUnitsIgnitions = ignitions;
                        if (mEventServiceHandler != null) {
                            mEventServiceHandler.onUnitStatesChanged();
                        }
                    }
                });
            }
        });
    }
}
