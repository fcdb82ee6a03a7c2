/*
 * Adapts a list of id and name pairs to single-line rows of the platform layout, which shows each
 * item's toString, here its name. The item is Serializable so a whole unit entry can be put into a
 * fragment's arguments Bundle.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.Serializable;
import java.util.List;

/**
 * A list of named items (units), one line each.
 */
public class TabListAdapter extends ArrayAdapter<TabListAdapter.TabListItem> {

    public static class TabListItem implements Serializable {
        public final long id;
        public final String name;

        public TabListItem(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public TabListAdapter(Context context, List<TabListItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
