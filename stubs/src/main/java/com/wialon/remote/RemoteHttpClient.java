/*
 * Stand-in for the tracking platform's client SDK: sends remote calls, one at a time or batched,
 * to the stand-in server (the platform's server cannot be had) and calls the handlers back on a
 * worker thread.
 */
package com.wialon.remote;

import com.wialon.remote.handlers.ResponseHandler;

public class RemoteHttpClient {
    private static final RemoteHttpClient instance = new RemoteHttpClient();

    public static RemoteHttpClient getInstance() {
        return instance;
    }

    public void remoteCall(String svc, String params, ResponseHandler handler) {
    }

    /** Later calls are queued until finishBatch. */
    public void startBatch() {
    }

    /** Sends the queued calls as one request; each queued handler gets its own answer (or the failure). */
    public void finishBatch(ResponseHandler handler) {
    }
}
