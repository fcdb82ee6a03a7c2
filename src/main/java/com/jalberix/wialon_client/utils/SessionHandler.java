package com.jalberix.wialon_client.utils;

/**
 * A screen that rebuilds itself when a new session has been opened.
 */
public interface SessionHandler {
    void onNewSession();
}
