/*
 * Stand-in for the tracking platform's client SDK: the signed-in user.
 */
package com.wialon.item;

public class User extends Item {
    /** Entries are this user's push apps, shaped as PushUtils writes them. */
    public ItemPropertiesPlugin getMobileAppsPlugin() {
        return null;
    }
}
