/*
 * Stand-in for the tracking platform's client SDK: the icon part of an item and its event.
 */
package com.wialon.item;

public class ItemIcon {
    public enum events {
        changeIcon
    }
}
