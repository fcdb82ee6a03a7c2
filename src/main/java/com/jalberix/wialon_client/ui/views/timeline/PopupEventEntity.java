package com.jalberix.wialon_client.ui.views.timeline;

import com.jalberix.wialon_client.model.Event;

/**
 * One row of the timeline popup and of the basket: an event, the metric of its column, the
 * column's color, and the color and marker number it is drawn with on the map.
 */
public class PopupEventEntity {
    private final Event mEvent;
    private final String mMetricType;
    private final int mColor;
    /** The tone of the column color the event is drawn with; the column color until a tone is chosen. */
    private int mEventColor;
    private int mMarkerIndex;

    public PopupEventEntity(Event event, String metricType, int color) {
        mEvent = event;
        mMetricType = metricType;
        mColor = color;
        mEventColor = color;
    }

    public Event getEvent() {
        return mEvent;
    }

    public String getMetricType() {
        return mMetricType;
    }

    public int getColor() {
        return mColor;
    }

    /** The tone and the event color are one value. */
    public int getToneColor() {
        return mEventColor;
    }

    public void setToneColor(int toneColor) {
        mEventColor = toneColor;
    }

    public int getEventColor() {
        return mEventColor;
    }

    public void setEventColor(int eventColor) {
        mEventColor = eventColor;
    }

    public int getMarkerIndex() {
        return mMarkerIndex;
    }

    public void setMarkerIndex(int markerIndex) {
        mMarkerIndex = markerIndex;
    }
}
