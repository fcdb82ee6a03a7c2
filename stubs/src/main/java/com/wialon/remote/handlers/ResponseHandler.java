/*
 * Stand-in for the tracking platform's client SDK: the callback of a remote call. Subclassed
 * anonymously by the app, which calls the super methods and also calls them itself.
 */
package com.wialon.remote.handlers;

public class ResponseHandler {
    public void onSuccess(String response) {
    }

    public void onFailure(int errorCode, Throwable throwableError) {
    }
}
