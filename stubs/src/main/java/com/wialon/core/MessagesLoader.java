/*
 * Stand-in for the tracking platform's client SDK: loads a unit's messages.
 */
package com.wialon.core;

import com.wialon.remote.handlers.ResponseHandler;

public class MessagesLoader {
    /** Answers {"messages":"<the positions between the two times (seconds), packed as PolyUtil decodes>"}. */
    public void getPackedMessages(long itemId, long timeFrom, long timeTo, ResponseHandler handler) {
    }
}
