package com.jalberix.wialon_client.utils;

import com.wialon.item.Item;
import com.wialon.item.Unit;

/**
 * Values kept for the whole run of the app.
 */
public class MemoryCache {
    /**
     * The data a monitored unit is subscribed with, at sign-in and when units are added: its name,
     * custom properties (the maps read img_rot) and icon, last message (position) and commands.
     */
    public static long unitsUpdateDataFlags = Item.dataFlag.base.getValue() | Item.dataFlag.customProps.getValue()
            | Item.dataFlag.image.getValue() | Unit.dataFlag.lastMessage.getValue() | Unit.dataFlag.commands.getValue();

    /**
     * The user's measurement system sent with event requests; 0 is metric.
     */
    public static int userMeasure = 0;

    /** Whether the maps' "too many units" alert was shown in this run of the app. */
    public static boolean mapRestrictIconsAlertWasShown = false;
}
