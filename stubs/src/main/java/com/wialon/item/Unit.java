/*
 * Stand-in for the tracking platform's client SDK: a monitored unit (vehicle) with its last
 * position, icon, sensors, commands, custom fields, drivers, trailers and counters.
 */
package com.wialon.item;

import com.wialon.messages.UnitData;

public class Unit extends Item {
    public enum events {
        changePosition, changeCommands
    }

    public enum dataFlag {
        commands(0x200L), lastMessage(0x400L), sensors(0x1000L), counters(0x2000L), drivers(0x4000L), trailers(0x8000L);

        private final long value;

        dataFlag(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public UnitData.Position getPosition() {
        return null;
    }

    public String getIconUrl(int size) {
        return null;
    }

    /** Mileage counter, km. */
    public double getMileageCounter() {
        return 0;
    }

    /** Engine hours counter, hours. */
    public double getEngineHoursCounter() {
        return 0;
    }

    /** Entries {"id","n" name,"t" type,"m" metric,"p" message parameter}. */
    public ItemPropertiesPlugin getSensorPlugin() {
        return null;
    }

    /** Entries {"id","n" name,"c" command type,"l" link type,"p" param}. */
    public ItemPropertiesPlugin getCommandsPlugin() {
        return null;
    }

    /** Entries {"id","n" name,"v" value}. */
    public ItemPropertiesPlugin getCustomFieldsPlugin() {
        return null;
    }

    /** Entries {"id","n" name,"p" phone}. */
    public ItemPropertiesPlugin getDriversPlugin() {
        return null;
    }

    /** Entries {"id","n" name,"p" phone}. */
    public ItemPropertiesPlugin getTrailersPlugin() {
        return null;
    }
}
