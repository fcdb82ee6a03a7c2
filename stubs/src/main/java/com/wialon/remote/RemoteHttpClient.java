/*
 * Stand-in for the tracking platform's client SDK: sends remote calls, one at a time or batched,
 * to the stand-in server (the platform's server cannot be had) and calls the handlers back on a
 * worker thread.
 */
package com.wialon.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RemoteHttpClient {
    private static final RemoteHttpClient instance = new RemoteHttpClient();

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "sdk-worker");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The calls queued since startBatch: {svc, params, handler}; null when no batch is open. */
    private List<Object[]> mBatch;

    public static RemoteHttpClient getInstance() {
        return instance;
    }

    public void remoteCall(final String svc, final String params, final ResponseHandler handler) {
        synchronized (this) {
            if (mBatch != null) {
                mBatch.add(new Object[]{svc, params, handler});
                return;
            }
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                deliver(send(svc, params), handler);
            }
        });
    }

    /** Later calls are queued until finishBatch. */
    public synchronized void startBatch() {
        if (mBatch == null) {
            mBatch = new ArrayList<>();
        }
    }

    /** Sends the queued calls as one request; each queued handler gets its own answer (or the failure). */
    public void finishBatch(final ResponseHandler handler) {
        final List<Object[]> calls;
        synchronized (this) {
            calls = mBatch != null ? mBatch : new ArrayList<Object[]>();
            mBatch = null;
        }
        JsonArray list = new JsonArray();
        for (Object[] call : calls) {
            JsonObject entry = new JsonObject();
            entry.addProperty("svc", (String) call[0]);
            entry.add("params", new JsonParser().parse((String) call[1]));
            list.add(entry);
        }
        final JsonObject params = new JsonObject();
        params.add("params", list);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                String answer = send("core/batch", params.toString());
                JsonElement parsed = new JsonParser().parse(answer);
                if (!parsed.isJsonArray()) {
                    for (Object[] call : calls) {
                        deliver(answer, (ResponseHandler) call[2]);
                    }
                } else {
                    JsonArray answers = parsed.getAsJsonArray();
                    for (int i = 0; i < calls.size(); i++) {
                        deliver(answers.get(i).toString(), (ResponseHandler) calls.get(i)[2]);
                    }
                }
                deliver(answer, handler);
            }
        });
    }

    private static String send(String svc, String params) {
        return StandInServer.getInstance().call(Session.getInstance().getId(), svc, params);
    }

    /** onFailure for an answer {"error":code}, else onSuccess; a handler that throws does not stop the worker. */
    private static void deliver(String answer, ResponseHandler handler) {
        try {
            JsonElement parsed = new JsonParser().parse(answer);
            int code = parsed.isJsonObject() && parsed.getAsJsonObject().has("error")
                    ? parsed.getAsJsonObject().get("error").getAsInt() : 0;
            if (code != 0) {
                handler.onFailure(code, new IOException("Remote call failed, error " + code));
            } else {
                handler.onSuccess(answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
