/*
 * Stand-in for the tracking platform's client SDK: the signed-in session, the items it holds,
 * its remote calls and the polling that raises live events.
 */
package com.wialon.core;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.wialon.extra.SearchSpec;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

import java.util.List;

public class Session {
    public enum events {
        serverUpdated
    }

    public enum GisType {
        RENDER
    }

    private static final Session instance = new Session();

    public static Session getInstance() {
        return instance;
    }

    public void initSession(String baseUrl) {
    }

    /** Signs in with an auth hash; onFailure on a refused one. */
    public void loginAuthHash(String authHash, ResponseHandler handler) {
    }

    /** Ends the session: no user, no items, polling stopped. */
    public void logout(ResponseHandler handler) {
    }

    /** Polls the server for changes and raises the item and session events. */
    public void startPolling() {
    }

    public void stopPolling() {
    }

    public User getCurrUser() {
        return null;
    }

    public <T extends Item> List<T> getItems(Class<T> type) {
        return null;
    }

    public Item getItem(long id) {
        return null;
    }

    public void searchItems(SearchSpec spec, int force, long flags, int from, int to, SearchResponseHandler handler) {
    }

    public void updateDataFlags(UpdateSpec[] specs, ResponseHandler handler) {
    }

    public void createLocatorToken(String params, ResponseHandler handler) {
    }

    /** Seconds. */
    public long getServerTime() {
        return 0;
    }

    public String getBaseUrl() {
        return null;
    }

    public String getBaseGisUrl(GisType type) {
        return null;
    }

    public boolean isInternalGis() {
        return false;
    }

    /** The session id. */
    public String getId() {
        return null;
    }

    public String getAjaxVersion() {
        return null;
    }

    public JsonParser getJsonParser() {
        return null;
    }

    public Gson getGson() {
        return null;
    }

    public MessagesLoader getMessagesLoader() {
        return null;
    }

    public void addListener(EventHandler handler, Enum... events) {
    }

    public void removeListener(EventHandler handler, Enum... events) {
    }
}
