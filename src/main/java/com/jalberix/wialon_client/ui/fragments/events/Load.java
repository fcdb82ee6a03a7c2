package com.jalberix.wialon_client.ui.fragments.events;

/**
 * How a day's events are loaded into a list: a new day, the day before, the day after, or today
 * again.
 */
public enum Load {
    NEW, PREVIOUS, NEXT, TODAY_REFRESH
}
