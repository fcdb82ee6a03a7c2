package com.jalberix.wialon_client.model;

/**
 * A sensor of a unit as the timeline lists it: id, name, type and metric.
 */
public class ShortEvent {
    private int id;
    private String name;
    private String type;
    private String metricType;

    public ShortEvent(int id, String name, String type, String metricType) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.metricType = metricType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMetricType() {
        return metricType;
    }
}
