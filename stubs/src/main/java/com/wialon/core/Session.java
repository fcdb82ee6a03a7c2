/*
 * Stand-in for the tracking platform's client SDK: the signed-in session, the items it holds,
 * its remote calls and the polling that raises live events.
 */
package com.wialon.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.extra.SearchSpec;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.StandInServer;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one shared session: its base URL, session id, user, server-time offset and a map of units
 * by id, filled from the answers of calls sent through RemoteHttpClient. Sign-in empties the unit
 * map and sets the offset, version, id and user. updateDataFlags adds, refreshes or drops units by
 * the flags each result returns. Logout stops polling and clears the state whether its call
 * succeeds or fails. After startPolling, one daemon thread polls each second, but only once an id
 * and user exist; each poll resets the offset, updates the user and held units, removes deleted
 * units with itemDeleted, and fires serverUpdated if anything changed. Search results are new Unit
 * objects that are not put into the map.
 */
public class Session {
    public enum events {
        serverUpdated
    }

    public enum GisType {
        RENDER
    }

    private static final Session instance = new Session();

    private final Gson mGson = new Gson();
    private final JsonParser mJsonParser = new JsonParser();
    private final MessagesLoader mMessagesLoader = new MessagesLoader();
    /** Holds the session's own listeners. */
    private final Item mSessionEvents = new Item();
    /** The units the session holds, by id. */
    private final Map<Long, Unit> mUnits = new LinkedHashMap<>();
    private volatile String mBaseUrl;
    private volatile String mId;
    private volatile String mAjaxVersion;
    private volatile User mUser;
    /** Server clock minus local clock, seconds. */
    private volatile long mTimeDelta;
    private ScheduledExecutorService mPolling;

    public static Session getInstance() {
        return instance;
    }

    public void initSession(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** Signs in with an auth hash; onFailure on a refused one. */
    public void loginAuthHash(String authHash, final ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("authHash", authHash);
        RemoteHttpClient.getInstance().remoteCall("core/use_auth_hash", params.toString(), new Relay(handler) {
            @Override
            public void onSuccess(String response) {
                JsonObject login = mJsonParser.parse(response).getAsJsonObject();
                User user = new User();
                user.update(login.getAsJsonObject("user"), false);
                synchronized (mUnits) {
                    mUnits.clear();
                }
                mTimeDelta = login.get("tm").getAsLong() - System.currentTimeMillis() / 1000;
                mAjaxVersion = login.get("ver").getAsString();
                mId = login.get("eid").getAsString();
                mUser = user;
                super.onSuccess(response);
            }
        });
    }

    /** Ends the session: no user, no items, polling stopped. */
    public void logout(final ResponseHandler handler) {
        stopPolling();
        RemoteHttpClient.getInstance().remoteCall("core/logout", "{}", new Relay(handler) {
            @Override
            public void onSuccess(String response) {
                clear();
                super.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                clear();
                super.onFailure(errorCode, throwableError);
            }
        });
    }

    /** Polls the server for changes and raises the item and session events. */
    public synchronized void startPolling() {
        if (mPolling == null) {
            mPolling = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "sdk-polling");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            mPolling.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        poll();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    private synchronized void stopPolling() {
        if (mPolling != null) {
            mPolling.shutdownNow();
            mPolling = null;
        }
    }

    public User getCurrUser() {
        return mUser;
    }

    public <T extends Item> List<T> getItems(Class<T> type) {
        List<T> items = new ArrayList<>();
        synchronized (mUnits) {
            for (Unit unit : mUnits.values()) {
                if (type.isInstance(unit)) {
                    items.add(type.cast(unit));
                }
            }
        }
        return items;
    }

    public Item getItem(long id) {
        synchronized (mUnits) {
            return mUnits.get(id);
        }
    }

    public void searchItems(SearchSpec spec, int force, long flags, int from, int to, final SearchResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.add("spec", mGson.toJsonTree(spec));
        params.addProperty("force", force);
        params.addProperty("flags", flags);
        params.addProperty("from", from);
        params.addProperty("to", to);
        RemoteHttpClient.getInstance().remoteCall("core/search_items", params.toString(), new Relay(handler) {
            @Override
            public void onSuccess(String response) {
                List<Item> items = new ArrayList<>();
                for (JsonElement e : mJsonParser.parse(response).getAsJsonObject().getAsJsonArray("items")) {
                    Unit unit = new Unit();
                    unit.update(e.getAsJsonObject(), false);
                    items.add(unit);
                }
                handler.onSuccessSearch(items.toArray(new Item[0]));
            }
        });
    }

    /** Mode 1 adds the units (with the data the flags ask for), 2 removes flags, 0 sets; held before the handler runs. */
    public void updateDataFlags(UpdateSpec[] specs, ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.add("spec", mGson.toJsonTree(specs));
        RemoteHttpClient.getInstance().remoteCall("core/update_data_flags", params.toString(), new Relay(handler) {
            @Override
            public void onSuccess(String response) {
                for (JsonElement e : mJsonParser.parse(response).getAsJsonArray()) {
                    JsonObject result = e.getAsJsonObject();
                    long id = result.get("i").getAsLong();
                    synchronized (mUnits) {
                        if (result.get("f").getAsLong() == 0) {
                            mUnits.remove(id);
                        } else {
                            Unit unit = mUnits.containsKey(id) ? mUnits.get(id) : new Unit();
                            unit.update(result.getAsJsonObject("d"), false);
                            mUnits.put(id, unit);
                        }
                    }
                }
                super.onSuccess(response);
            }
        });
    }

    public void createLocatorToken(String params, ResponseHandler handler) {
        RemoteHttpClient.getInstance().remoteCall("token/update", params, handler);
    }

    /** Seconds. */
    public long getServerTime() {
        return System.currentTimeMillis() / 1000 + mTimeDelta;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getBaseGisUrl(GisType type) {
        return mBaseUrl + "/gis_render";
    }

    /** The render service is the session's own server's. */
    public boolean isInternalGis() {
        return true;
    }

    /** The session id. */
    public String getId() {
        return mId;
    }

    public String getAjaxVersion() {
        return mAjaxVersion;
    }

    public JsonParser getJsonParser() {
        return mJsonParser;
    }

    public Gson getGson() {
        return mGson;
    }

    public MessagesLoader getMessagesLoader() {
        return mMessagesLoader;
    }

    public void addListener(EventHandler handler, Enum... events) {
        mSessionEvents.addListener(handler, events);
    }

    public void removeListener(EventHandler handler, Enum... events) {
        mSessionEvents.removeListener(handler, events);
    }

    /** Applies the session's queued changes from the server and raises their events. */
    private void poll() {
        String sid = mId;
        User user = mUser;
        if (sid == null || user == null) {
            return;
        }
        JsonObject answer = mJsonParser.parse(StandInServer.getInstance().call(sid, "core/poll", "{}")).getAsJsonObject();
        if (answer.has("error")) {
            return;
        }
        mTimeDelta = answer.get("tm").getAsLong() - System.currentTimeMillis() / 1000;
        boolean changed = false;
        for (JsonElement e : answer.getAsJsonArray("items")) {
            long id = e.getAsJsonObject().get("id").getAsLong();
            Item item = user.getId() == id ? user : getItem(id);
            if (item != null) {
                changed |= item.update(e.getAsJsonObject(), true);
            }
        }
        for (JsonElement e : answer.getAsJsonArray("deleted")) {
            Unit unit;
            synchronized (mUnits) {
                unit = mUnits.remove(e.getAsLong());
            }
            if (unit != null) {
                changed = true;
                unit.fire(Item.events.itemDeleted, unit, null, null);
            }
        }
        if (changed) {
            mSessionEvents.fire(events.serverUpdated, this, null, null);
        }
    }

    private void clear() {
        synchronized (mUnits) {
            mUnits.clear();
        }
        mUser = null;
        mId = null;
    }

    /** Hands the answer or the failure on to the caller's handler. */
    private static class Relay extends ResponseHandler {
        private final ResponseHandler mHandler;

        Relay(ResponseHandler handler) {
            mHandler = handler;
        }

        @Override
        public void onSuccess(String response) {
            mHandler.onSuccess(response);
        }

        @Override
        public void onFailure(int errorCode, Throwable throwableError) {
            mHandler.onFailure(errorCode, throwableError);
        }
    }
}
