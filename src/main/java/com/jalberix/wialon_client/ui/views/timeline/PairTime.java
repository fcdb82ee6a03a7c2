package com.jalberix.wialon_client.ui.views.timeline;

import com.jalberix.wialon_client.model.Event;

import java.util.List;

/**
 * One timeline bar: an interval in milliseconds and the events in it.
 */
public class PairTime {
    public long start;
    public long end;
    public List<Event> events;

    public PairTime(long start, long end, List<Event> events) {
        this.start = start;
        this.end = end;
        this.events = events;
    }
}
