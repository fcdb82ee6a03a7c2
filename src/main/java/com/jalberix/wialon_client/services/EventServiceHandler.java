package com.jalberix.wialon_client.services;

/**
 * Called by EventsService on the UI thread when the units' states were loaded.
 */
public interface EventServiceHandler {
    void onUnitStatesChanged();
}
