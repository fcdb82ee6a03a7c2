/*
 * Stand-in for the tracking platform's client SDK: what Session.searchItems looks for.
 */
package com.wialon.extra;

import com.wialon.item.Item;

/**
 * Search criteria with setters only, no getters.
 */
public class SearchSpec {
    private Item.ItemType itemsType;
    private String propName;
    private String propValueMask;
    private String sortType;

    public void setItemsType(Item.ItemType itemsType) {
        this.itemsType = itemsType;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public void setPropValueMask(String propValueMask) {
        this.propValueMask = propValueMask;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
