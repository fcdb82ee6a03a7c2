/*
 * The view and its adapter share the set of appearing groups. Expanding marks a group, and the
 * adapter's getChildView starts a fade-in on each row it hands out for that group, clearing the
 * mark at the last row. Collapsing runs the other way: the rows now on screen fade out and the
 * collapse itself is posted after the same 200 ms. getChildView and getChildrenCount are final, so
 * subclasses supply rows only through the two Real methods and cannot skip the fade.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

/**
 * An ExpandableListView whose groups open and close with their rows fading in or out. Its adapter
 * gives the rows through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_MS = 200;

    /**
     * Null when the adapter is not an AnimatedExpandableListAdapter; then nothing fades and
     * collapse still waits the delay.
     */
    private AnimatedExpandableListAdapter mAdapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /** Expands the group; its rows fade in as they are drawn. */
    public boolean expandGroupWithAnimation(int groupPosition) {
        if (mAdapter != null) {
            mAdapter.mAppearing.add(groupPosition);
        }
        return expandGroup(groupPosition);
    }

    /** Fades the group's rows that show out, then collapses it. */
    public void collapseGroupWithAnimation(final int groupPosition) {
        // The group header's flat position plus one is its first row; subtracting the first
        // visible position turns it into a child view index, e.g. header at 5 and first visible 3
        // give rows from index 3, and rows scrolled off give null and are skipped.
        int first = getFlatListPosition(getPackedPositionForGroup(groupPosition)) + 1;
        int count = mAdapter != null ? mAdapter.getRealChildrenCount(groupPosition) : 0;
        for (int i = first; i < first + count; i++) {
            View row = getChildAt(i - getFirstVisiblePosition());
            if (row != null) {
                row.startAnimation(fade(1, 0));
            }
        }
        // The collapse waits for the fade, since collapsing at once would remove the rows before
        // they could fade.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPosition);
            }
        }, ANIMATION_MS);
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIMATION_MS);
        return animation;
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Positions of groups whose rows are still to fade in.
         */
        private final Set<Integer> mAppearing = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (mAppearing.contains(groupPosition)) {
                view.startAnimation(fade(0, 1));
                // A mark stays until the last row is asked for; clearing it there keeps later
                // redraws of the same rows from fading again.
                if (isLastChild) {
                    mAppearing.remove(groupPosition);
                }
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
