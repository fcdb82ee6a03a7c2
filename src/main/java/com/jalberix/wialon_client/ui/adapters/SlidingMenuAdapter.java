/*
 * Builds the rows of a side navigation menu from two parallel arrays: names and icon references
 * loaded from resources. The constructor then appends feedback, help and optional custom entries
 * and records their positions so callers can match clicks. Each row shows its name and either an
 * icon-font glyph taken from a string resource or a drawable image. One fixed row also shows an
 * unread-notification badge. refreshNotificationCount reads the unread count for the current user
 * and server and triggers a redraw; the constructor calls it last.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SlidingMenuAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mNames;
    /**
     * Parallel to mNames. Each entry is either a string resource id holding an icon-font glyph or
     * the drawable R.drawable.side_menu_dashboard, which getView shows as an image instead.
     */
    private int[] mIcons;
    private long mNotificationsCount = 0;
    /**
     * Positions of the optional rows; -1 means the row was not added, so it never matches a real
     * position.
     */
    private int mDashboardIndex = -1;
    private int mFeedBackIndex = -1;
    private int mHelpIndex = -1;
    private int mCustomItemIndex = -1;

    public SlidingMenuAdapter(Context context) {
        mContext = context;
        Resources res = mContext.getResources();
        mNames = res.getStringArray(R.array.sliding_menu_names);
        TypedArray icons = res.obtainTypedArray(R.array.sliding_menu_icons);
        mIcons = new int[mNames.length];
        for (int i = 0; i < mIcons.length; i++) {
            // Icons pair with names by position, and only as many icon entries as names are read.
            // A missing or non-resource entry yields 0.
            mIcons[i] = icons.getResourceId(i, 0);
        }
        // The TypedArray is recycled only after every id has been copied into mIcons.
        icons.recycle();

        String feedBackEmail = "feedback@example.com";

        if (feedBackEmail != null) {
            // Extra rows are appended after the resource rows in this order: feedback, help,
            // custom. Each call returns the new row's position.
            mFeedBackIndex = addMenuItem(context.getString(R.string.feedback), R.string.icon_feedback);
        }
        if (BuildConfig.HELP_URL != null) {
            // The help row exists only when the build config defines a help URL.
            mHelpIndex = addMenuItem(context.getString(R.string.help), R.string.icon_help);
        }

        String customSideMenuSettings = "";

        if (customSideMenuSettings != null) {
            // The custom row comes from a JSON object and is added only when that object has a
            // "name" key. A parse error is printed and swallowed, leaving mCustomItemIndex at -1
            // while the rest of the menu still builds.
            try {
                JSONObject customSideMenuSettingsObject = new JSONObject(customSideMenuSettings);
                if (customSideMenuSettingsObject.has("name") && customSideMenuSettingsObject.optString("name") != null) {
                    // Using the drawable id as the icon routes this row to the ImageView branch in
                    // getView.
                    mCustomItemIndex = addMenuItem(customSideMenuSettingsObject.getString("name"), R.drawable.side_menu_dashboard);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Loads the badge count immediately; with no session user the count stays 0.
        refreshNotificationCount();
    }

    public int getCustomItemIndex() {
        return mCustomItemIndex;
    }

    public int getDashboardIndex() {
        return mDashboardIndex;
    }

    public int getFeedBackIndex() {
        return mFeedBackIndex;
    }

    public int getHelpIndex() {
        return mHelpIndex;
    }

    private int addMenuItem(String title, int icon) {
        // Grows both arrays by one so they stay the same length, then returns the new last index.
        // For example, with 6 rows the new item lands at position 6 and 6 is returned.
        mNames = Arrays.copyOf(mNames, mNames.length + 1);
        mNames[mNames.length - 1] = title;
        mIcons = Arrays.copyOf(mIcons, mIcons.length + 1);
        mIcons[mIcons.length - 1] = icon;

        return mNames.length - 1;
    }

    public void refreshNotificationCount() {
        // Updates only when a session user exists; otherwise the previous count and display are
        // kept. The count is scoped to both the current server hash and the user id.
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            mNotificationsCount = NotificationsDbHelper.getInstance(mContext).getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public String getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_sliding_menu, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.icon = ((TextView) view.findViewById(R.id.icon));

            holder.count = (TextView) view.findViewById(R.id.count);
            holder.iconIv = (ImageView) view.findViewById(R.id.icon_iv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(getItem(position));
        
        // Rows whose icon is the dashboard drawable show the ImageView. All others render the icon
        // id as text in the icon TextView. Each branch hides the other view so a recycled row
        // never keeps the wrong one visible.
        if (mIcons[position] == R.drawable.side_menu_dashboard) {
            holder.iconIv.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.iconIv.setBackgroundResource(R.drawable.side_menu_dashboard);
        } else {
            holder.icon.setText(mIcons[position]);
            holder.icon.setVisibility(View.VISIBLE);
            holder.iconIv.setVisibility(View.GONE);
        }

        // The badge appears only on row 2 and only for a non-zero count, capped at two digits: 42
        // shows "42", 150 shows "99+". The else branch hides the badge again on recycled views.
        if (position == 2 && mNotificationsCount != 0) {
            holder.count.setVisibility(View.VISIBLE);
            holder.count.setText(mNotificationsCount > 99 ? "99+" : String.valueOf(mNotificationsCount));
        } else {
            holder.count.setVisibility(View.GONE);
        }

        return view;
    }

    private static final class ViewHolder {
        TextView name;
        TextView icon;
        TextView count;
        ImageView iconIv;
    }
}
