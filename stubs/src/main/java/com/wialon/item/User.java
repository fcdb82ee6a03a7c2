/*
 * Stand-in for the tracking platform's client SDK: the signed-in user.
 */
package com.wialon.item;

import com.google.gson.JsonObject;

public class User extends Item {
    private final ItemPropertiesPlugin mMobileApps = new ItemPropertiesPlugin(this, "apps");

    /** Entries are this user's push apps, shaped as PushUtils writes them. */
    public ItemPropertiesPlugin getMobileAppsPlugin() {
        return mMobileApps;
    }

    @Override
    public boolean update(JsonObject d, boolean raise) {
        boolean changed = super.update(d, raise);
        return mMobileApps.update(d) || changed;
    }
}
