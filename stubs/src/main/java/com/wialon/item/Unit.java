/*
 * Stand-in for the tracking platform's client SDK: a monitored unit (vehicle) with its last
 * position, icon, sensors, commands, custom fields, drivers, trailers and counters.
 */
package com.wialon.item;

import com.google.gson.JsonObject;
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

    private volatile UnitData.Position mPosition;
    private volatile String mIcon;
    private volatile double mMileage;
    private volatile double mEngineHours;
    private final ItemPropertiesPlugin mSensors = new ItemPropertiesPlugin(this, "sens");
    private final ItemPropertiesPlugin mCommands = new ItemPropertiesPlugin(this, "cmds");
    private final ItemPropertiesPlugin mCustomFields = new ItemPropertiesPlugin(this, "flds");
    private final ItemPropertiesPlugin mDrivers = new ItemPropertiesPlugin(this, "drvs");
    private final ItemPropertiesPlugin mTrailers = new ItemPropertiesPlugin(this, "trls");

    public UnitData.Position getPosition() {
        return mPosition;
    }

    /**
     * The icon's URL. The platform's server draws it at the given size; the stand-in hands out its
     * bundled placeholder image (a local file), or null, so that nothing is fetched from a remote host.
     */
    public String getIconUrl(int size) {
        java.net.URL icon = mIcon == null ? null : Unit.class.getResource("/standin/icons/" + mIcon);
        return icon == null ? null : icon.toString();
    }

    /** Mileage counter, km. */
    public double getMileageCounter() {
        return mMileage;
    }

    /** Engine hours counter, hours. */
    public double getEngineHoursCounter() {
        return mEngineHours;
    }

    /** Entries {"id","n" name,"t" type,"m" metric,"p" message parameter}. */
    public ItemPropertiesPlugin getSensorPlugin() {
        return mSensors;
    }

    /** Entries {"id","n" name,"c" command type,"l" link type,"p" param}. */
    public ItemPropertiesPlugin getCommandsPlugin() {
        return mCommands;
    }

    /** Entries {"id","n" name,"v" value}. */
    public ItemPropertiesPlugin getCustomFieldsPlugin() {
        return mCustomFields;
    }

    /** Entries {"id","n" name,"p" phone}. */
    public ItemPropertiesPlugin getDriversPlugin() {
        return mDrivers;
    }

    /** Entries {"id","n" name,"p" phone}. */
    public ItemPropertiesPlugin getTrailersPlugin() {
        return mTrailers;
    }

    @Override
    public boolean update(JsonObject d, boolean raise) {
        boolean changed = super.update(d, raise);
        if (d.has("pos")) {
            UnitData.Position old = mPosition, now = null;
            if (!d.get("pos").isJsonNull()) {
                JsonObject p = d.getAsJsonObject("pos");
                now = new UnitData.Position(p.get("y").getAsDouble(), p.get("x").getAsDouble(), p.get("z").getAsInt(),
                        p.get("s").getAsInt(), p.get("c").getAsInt(), p.get("sc").getAsInt(), p.get("t").getAsLong());
            }
            if (old == null ? now != null : now == null || old.getTime() != now.getTime()
                    || old.getLatitude() != now.getLatitude() || old.getLongitude() != now.getLongitude()) {
                mPosition = now;
                changed = true;
                if (raise) {
                    fire(Unit.events.changePosition, this, old, now);
                }
            }
        }
        if (d.has("uri") && !d.get("uri").getAsString().equals(mIcon)) {
            mIcon = d.get("uri").getAsString();
            changed = true;
            if (raise) {
                fire(ItemIcon.events.changeIcon, this, null, null);
            }
        }
        if (d.has("cnm")) {
            changed |= mMileage != d.get("cnm").getAsDouble() || mEngineHours != d.get("cneh").getAsDouble();
            mMileage = d.get("cnm").getAsDouble();
            mEngineHours = d.get("cneh").getAsDouble();
        }
        if (mCommands.update(d)) {
            changed = true;
            if (raise) {
                fire(Unit.events.changeCommands, this, null, null);
            }
        }
        changed |= mSensors.update(d);
        changed |= mCustomFields.update(d);
        changed |= mDrivers.update(d);
        return mTrailers.update(d) || changed;
    }
}
