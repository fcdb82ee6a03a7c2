/*
 * Stand-in for the tracking platform's client SDK: an item (unit, user) the session holds, with
 * its custom properties and listeners. Written from the app's callers.
 */
package com.wialon.item;

import com.wialon.core.EventHandler;
import com.wialon.remote.handlers.ResponseHandler;

public class Item {
    public enum ItemType {
        avl_unit, user
    }

    public enum events {
        changeName, changeCustomProperty, itemDeleted
    }

    public enum dataFlag {
        base(0x1L), customProps(0x2L), customFields(0x8L), image(0x10L);

        private final long value;

        dataFlag(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getCustomProperty(String name, String defaultValue) {
        return defaultValue;
    }

    /** Stores a custom property on the server (joins an open batch); fires changeCustomProperty. */
    public void updateCustomProperty(String name, String value, ResponseHandler handler) {
    }

    public void addListener(EventHandler handler, Enum... events) {
    }

    public void removeListener(EventHandler handler, Enum... events) {
    }
}
