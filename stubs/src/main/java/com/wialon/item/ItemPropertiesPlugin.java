/*
 * Stand-in for the tracking platform's client SDK: a list of an item's JSON entries (a unit's
 * sensors, commands, custom fields, drivers, trailers; a user's mobile apps), each entry the JSON
 * text of an object with a server-given "id".
 */
package com.wialon.item;

import com.wialon.remote.handlers.ResponseHandler;

import java.util.Collection;
import java.util.Collections;

public class ItemPropertiesPlugin {
    public Collection<String> getProperties() {
        return Collections.emptyList();
    }

    public void createProperty(String json, ResponseHandler handler) {
    }

    public void updateProperty(String json, ResponseHandler handler) {
    }

    public void deleteProperty(long id, ResponseHandler handler) {
    }
}
