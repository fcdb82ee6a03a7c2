/*
 * Models one timeline entry: a state code, start and end points that carry coordinates and a time,
 * and extra display text. setFrom, setTo and getFrom copy Point values, while the constructors and
 * initPoints store Points without copying them. getFormattedValue chooses the text to show based
 * on timelineState. isEqual and getHashCode use the same fields, both endpoints plus
 * timelineState.
 */
package com.jalberix.wialon_client.model;

import com.jalberix.wialon_client.utils.maps.LatLngComp;

public class Event {

    public static final int STATE_PARKING = 0;
    public static final int STATE_TRIP = 1;
    public static final int STATE_STOP = 2;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_LLS = 4;
    public static final int STATE_NOTIFICATION = 5;

    public static final int ST_TRIP = -1;
    public static final int ST_FILLED = -2;
    public static final int ST_THEFT = -3;

    /**
     * getFormattedValue compares this field with the ST_* codes, and any other value falls back to
     * formattedValue.
     */
    public int timelineState;

    public static class Format {
        public String distance;
        public String avg_speed;
    }

    /**
     * This is kept separate from timelineState, and neither isEqual nor getHashCode reads it.
     */
    public int state;
    public Point from;
    public Point to;
    /**
     * It starts empty, so the default branch of getFormattedValue returns an empty string instead
     * of null until a value is set.
     */
    private String formattedValue = "";
    public boolean isLastFinishedEvent;
    public boolean isFirstFinishedEvent;
    public boolean isFillUp;
    public String llsWithMetric;
    public LatLngComp trackCoordinates;
    public Format format;
    public Object cameraUpdate;

    public Event(){}

    public Event(int state){
        this.state = state;
    }

    public Event(int state, Point from, Point to){
        this.from = from;
        this.to = to;
        this.state = state;
    }

    /**
     * Delegates to the three-argument constructor, which stores the given Point objects directly
     * rather than copies of them.
     */
    public Event(int state, Point from, Point to, String llsWithMetric, boolean isFillUp){
        this(state, from, to);
        this.llsWithMetric = llsWithMetric;
        this.isFillUp = isFillUp;
    }

    public static class Point {
        public double x;
        public double y;
        public long t;
    }

    /**
     * from and to both become the same new Point, copied from point's x and y with t reset to 0,
     * so a later change to the x or y of one shows up in the other; a null point throws
     * NullPointerException.
     */
    public void initPoints(Point point) {
        Point newPoint = new Point();
        newPoint.x = point.x;
        newPoint.y = point.y;
        newPoint.t = 0L;
        this.to = newPoint;
        this.from = newPoint;
    }

    /**
     * Returns an empty string when format is null, but returns null if format exists and its
     * distance is null.
     */
    public String getDistanceWithMetric() {
        return this.format != null ? this.format.distance : "";
    }

    public String getAvgSpeedWithMetric() {
        return this.format != null ? this.format.avg_speed : "";
    }

    /**
     * A null argument leaves from as a Point whose fields are all 0, not as null.
     */
    public void setFrom(Point from) {
        this.from = new Event.Point();
        if (from != null) {
            this.from.t = from.t;
            this.from.y = from.y;
            this.from.x = from.x;
        }
    }

    public void setTo(Point to) {
        this.to = new Event.Point();
        if (to != null) {
            this.to.t = to.t;
            this.to.y = to.y;
            this.to.x = to.x;
        }
    }

    /**
     * Throws NullPointerException when from is null, and otherwise returns a copy, so callers
     * cannot change the stored point.
     */
    public Point getFrom() {
        Point point = new Point();
        point.t = from.t;
        point.x = from.x;
        point.y = from.y;
        return point;
    }

    public boolean isEqual(Event other) {

        // If either event has a null endpoint the result is false, even when an event is compared
        // with itself.
        return other != null && from != null
                && other.from != null && to != null && other.to != null
                && from.x == other.from.x && from.y == other.from.y && from.t == other.from.t
                && to.x == other.to.x && to.y == other.to.y && to.t == other.to.t
                && timelineState == other.timelineState;
    }

    private int getHash(String s) {
        return s == null ? 0 : s.hashCode();
    }

    public int getHashCode() {
        int result = 17;

        // Subtracting t >>> 32 folds the high bits into the int value; for t = 2^32 + 5 this gives
        // 2^32 + 4, which casts to 4. A null from or to throws NullPointerException.
        result = 3 * result + (int)(from.t - (from.t >>> 32));
        result = 3 * result + (int)(to.t - (to.t >>> 32));
        result = 3 * result + Double.valueOf(from.x).hashCode();
        result = 3 * result + Double.valueOf(from.y).hashCode();
        result = 3 * result + Double.valueOf(to.x).hashCode();
        result = 3 * result + Double.valueOf(to.y).hashCode();
        result = 3 * result + timelineState;
        return result;
    }

    /**
     * The ST_TRIP branch throws NullPointerException when format is null, unlike
     * getDistanceWithMetric, and the theft and fill codes both return llsWithMetric.
     */
    public String getFormattedValue() {
        switch (timelineState) {
            case ST_TRIP: {
                return format.distance + "   " + format.avg_speed;
            }
            case ST_THEFT:
            case ST_FILLED: {
                return llsWithMetric;
            }
            default: {
                return formattedValue;
            }
        }
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }
}
