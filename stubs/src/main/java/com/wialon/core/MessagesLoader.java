/*
 * Stand-in for the tracking platform's client SDK: loads a unit's messages.
 */
package com.wialon.core;

import com.google.gson.JsonObject;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

public class MessagesLoader {
    /** Answers {"messages":"<the positions between the two times (seconds), packed as PolyUtil decodes>"}. */
    public void getPackedMessages(long itemId, long timeFrom, long timeTo, ResponseHandler handler) {
        JsonObject params = new JsonObject();
        params.addProperty("itemId", itemId);
        params.addProperty("timeFrom", timeFrom);
        params.addProperty("timeTo", timeTo);
        RemoteHttpClient.getInstance().remoteCall("messages/load_packed", params.toString(), handler);
    }
}
