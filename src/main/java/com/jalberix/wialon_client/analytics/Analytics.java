/*
 * Each user action becomes one info line under the tag "Analytics". Events that take an enum add
 * the constant's name in lower case, so onUnitTabsEvent(UnitTabsParam.TIMELINE) logs "unit_tabs
 * timeline".
 */
package com.jalberix.wialon_client.analytics;

import android.util.Log;

/**
 * There is no analytics service: each event is written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * Each enum's constants become the suffix of one event's log text, so renaming a constant
     * changes what is logged.
     */
    public enum ActionButtonsParam {
        COMMANDS, NOTIFICATIONS, LOCATOR
    }

    public enum UnitTabsParam {
        INFO, HISTORY, TIMELINE
    }

    public enum TripInfoParam {
        TRIP, DAY_TOTAL
    }

    public void onDidTapUnitFromListEvent() {
        Log.i(TAG, "did_tap_unit_from_list");
    }

    public void onDidTapUnitOnMapEvent() {
        Log.i(TAG, "did_tap_unit_on_map");
    }

    public void onActionButtonsEvent(ActionButtonsParam param) {
        Log.i(TAG, "action_buttons " + param.name().toLowerCase());
    }

    public void onUnitTabsEvent(UnitTabsParam param) {
        Log.i(TAG, "unit_tabs " + param.name().toLowerCase());
    }

    public void onTripInfoEvent(TripInfoParam param) {
        Log.i(TAG, "trip_info " + param.name().toLowerCase());
    }

    public void onEventsBasketEvent() {
        Log.i(TAG, "events_basket");
    }
}
