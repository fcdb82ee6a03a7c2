/*
 * Stand-in for the tracking platform's client SDK (not served by any registry): an item or session
 * event listener. Written from the app's callers.
 */
package com.wialon.core;

public interface EventHandler {
    void onEvent(Enum event, Object sender, Object oldData, Object newData);
}
