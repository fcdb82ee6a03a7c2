/*
 * Builds one list screen from the notification database in two modes chosen by the arguments. With
 * a serialized unit item it shows that unit's notifications as two-line rows of text and time.
 * Without one it shows the units that have notifications, and a tap asks MainActivity to open this
 * same screen for that unit with a back header. Every query takes the current server hash and user
 * id, nothing is listed while the session has no user, and opening a unit's list first marks its
 * notifications read.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

/**
 * The stored notifications: without a unit in its arguments the units that have notifications
 * (a tap opens the unit's), with one that unit's notifications, newest first, marked read as shown.
 */
public class NotificationsFragment extends BaseHeaderFragment {
    /**
     * Holds the header type's enum name, turned back into the enum with valueOf.
     */
    private static final String KEY_HEADER_TYPE = "key_header_type";

    public static NotificationsFragment create(TabListAdapter.TabListItem unit, HeaderType headerType) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putSerializable(Constants.TAB_LIST_ITEM, unit);
        args.putString(KEY_HEADER_TYPE, headerType.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected HeaderType getHeaderType() {
        // Without arguments the screen gets the menu header.
        return getArguments() != null ? HeaderType.valueOf(getArguments().getString(KEY_HEADER_TYPE)) : HeaderType.MENU_TITLE_MAP;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        TabListAdapter.TabListItem unit = getArguments() != null
                ? (TabListAdapter.TabListItem) getArguments().getSerializable(Constants.TAB_LIST_ITEM) : null;
        // Without a unit the title is the third name of the sliding menu array.
        setTitle(unit != null ? unit.name : getResources().getStringArray(R.array.sliding_menu_names)[2]);
        User user = Session.getInstance().getCurrUser();
        if (user == null) {
            return view;
        }
        NotificationsDbHelper db = NotificationsDbHelper.getInstance(mActivity);
        // This hash is passed with the user id to every query below.
        int server = PushUtils.getCurrentServerHashCode();
        if (unit != null) {
            // Marking read runs before the list is fetched and on every setContent, so each
            // viewing of the unit's list marks its notifications read.
            db.setNotificationsRead(server, user.getId(), unit.id);
            // SimpleAdapter maps each row map's "text" and "time" entries to the two text views of
            // the platform two-line layout.
            listView.setAdapter(new SimpleAdapter(mActivity, db.getNotifications(server, user.getId(), unit.id),
                    android.R.layout.simple_list_item_2, new String[]{"text", "time"}, new int[]{android.R.id.text1, android.R.id.text2}));
        } else {
            final TabListAdapter adapter = new TabListAdapter(mActivity, db.getNotificationsUnits(server, user.getId()));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ((MainActivity) mActivity).switchToUnitNotifications(adapter.getItem(position), HeaderType.BACK_TITLE_MAP);
                }
            });
        }
        return view;
    }
}
