package com.jalberix.wialon_client.ui.views.timeline;

/**
 * Called back by the map once an event handed to it by addTimelineEvent is drawn (or could not be).
 */
public interface OnAttachEventListener {
    void onEventAttached(boolean isSuccessful);
}
