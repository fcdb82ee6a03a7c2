package com.jalberix.wialon_client.ui.fragments.events;

import com.jalberix.wialon_client.model.Event;

import java.util.List;

/**
 * One row of the history list: a day header (type 0, with its date text), an event row (type 1,
 * with its event) or a day summary (type 2, with the day's trips). offset is the row's day, 0 for
 * today and -n for n days ago.
 */
public class EventInfo {
    public int type;
    public int offset;
    public String text;
    public Event event;
    public List<Event> tripsEvents;

    public EventInfo(int type, int offset, String text, Event event) {
        this.type = type;
        this.offset = offset;
        this.text = text;
        this.event = event;
    }

    /**
     * The last argument is not used.
     */
    public EventInfo(int type, int offset, String text, List<Event> tripsEvents, int unused) {
        this.type = type;
        this.offset = offset;
        this.text = text;
        this.tripsEvents = tripsEvents;
    }
}
