/*
 * Feeds an animated expandable list of unit details built from a caller-supplied list of Group
 * items. A group whose child list is null is a simple row showing title and summary. Any other
 * group is a capitalised header with an expand arrow, and getRealChildView draws its children as
 * indented title/summary rows. Summaries of children marked for linkifying get link detection,
 * their first URL span is swapped for a ColoredURLSpan, and the result is cached per summary text.
 * Divider margins are set per row, so dividers are inset inside a block and run full width at
 * block boundaries.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.ui.views.utils.ColoredURLSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitInfoAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private Context mContext;
    private List<UnitInfoAdapter.Group> mData;
    private int mPadding;
    /**
     * Linkified spans keyed by summary text, so identical summaries reuse one span instead of
     * running Linkify again. Entries are only ever added.
     */
    private Map<String, Spannable> linkifyCache = new HashMap<>();

    public UnitInfoAdapter(Context context, List<Group> data) {
        mContext = context;
        mData = data;
        // Padding in pixels, truncated to int; it serves both as row padding and as the divider
        // inset.
        mPadding = (int) mContext.getResources().getDimension(R.dimen.unit_info_item_padding);
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_unit_info_list, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.summary = (TextView) view.findViewById(R.id.summary);
            holder.divider = view.findViewById(R.id.divider);
            holder.container = view.findViewById(R.id.info_container);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Child child = getChild(groupPosition, childPosition);
        // Child rows are indented by doubling the left padding, e.g. 8px padding gives 16px on the
        // left and 8px on the other sides.
        holder.container.setPadding(mPadding * 2, mPadding, mPadding, mPadding);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
        // Every child divider except the last one in its group is inset. With 3 children,
        // positions 0 and 1 get margins and position 2 spans the full width to close the block.
        if (childPosition + 1 < getRealChildrenCount(groupPosition)) {
            params.rightMargin = mPadding;
            params.leftMargin = mPadding;
        } else {
            params.rightMargin = 0;
            params.leftMargin = 0;
        }

        holder.title.setText(child.getTitle());
        prepareText(holder.summary, child);

        return view;
    }

    private void prepareText(TextView summary, Child child) {
        // A fresh span is built on every bind. For linkified children, a cached span with the same
        // summary text replaces it, so link detection runs once per distinct summary.
        Spannable span = new SpannableString(child.getSummary());
        if (child.isLinkify()) {
            if (!linkifyCache.containsKey(child.getSummary())) {
                Linkify.addLinks(span, Linkify.ALL);
                replaceUrlSpan(span);
                linkifyCache.put(child.getSummary(), span);
            } else {
                span = linkifyCache.get(child.getSummary());
            }
            summary.setClickable(false);
        }

        summary.setText(span);
    }

    private void replaceUrlSpan(Spannable spannable) {
        // Only the first URL span found is recoloured; any further links keep the standard
        // URLSpan.
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        if (spans.length > 0) {
            URLSpan span = spans[0];
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // The replacement covers the same start and end range as the removed span, so the
            // clickable region is unchanged.
            spannable.setSpan(new ColoredURLSpan(span.getURL()), start, end, 0);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean expanded, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_unit_info_list, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.summary = (TextView) view.findViewById(R.id.summary);
            holder.divider = view.findViewById(R.id.divider);
            holder.expandableArrow = (ImageView) view.findViewById(R.id.expandable_arrow);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        UnitInfoAdapter.Group item = getGroup(groupPosition);
        // getGroup returns null past the end, so the last group has no next item.
        UnitInfoAdapter.Group nextItem = getGroup(groupPosition + 1);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
        // Simple groups look like info rows: inset divider, normal-case title in the info colour,
        // visible summary and no arrow. Expandable groups become capitalised black headers with a
        // full-width divider.
        if (item.isSimple()) {
            params.rightMargin = mPadding;
            params.leftMargin = mPadding;
            holder.title.setAllCaps(false);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.info_title_text));
            holder.summary.setText(item.getSummary());
            holder.summary.setVisibility(View.VISIBLE);
            holder.expandableArrow.setVisibility(View.GONE);
        } else {
            params.rightMargin = 0;
            params.leftMargin = 0;
            holder.title.setAllCaps(true);
            holder.title.setTextColor(Color.BLACK);
            holder.summary.setVisibility(View.GONE);
            holder.expandableArrow.setVisibility(View.VISIBLE);
            // The arrow reflects the expanded state only when the group has children; resource 0
            // clears the image for an empty group.
            if (item.getChildCount() > 0) {
                if (expanded) {
                    holder.expandableArrow.setImageResource(R.drawable.up_arrow);
                } else {
                    holder.expandableArrow.setImageResource(R.drawable.down_arrow);
                }
            } else {
                holder.expandableArrow.setImageResource(0);
            }
            // Mirrors the list's expanded state into the model, so callers can read it through
            // Group.isExpanded.
            item.setExpanded(expanded);
        }

        // A divider directly above an expandable header always spans the full width, overriding
        // the inset chosen for a simple row.
        if (nextItem != null && !nextItem.isSimple()) {
            params.rightMargin = 0;
            params.leftMargin = 0;
        }

        holder.title.setText(item.getTitle());

        return view;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getChildCount();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public UnitInfoAdapter.Group getGroup(int position) {
        // Positions at or past the end return null instead of throwing; a negative position still
        // reaches List.get and throws.
        return position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public UnitInfoAdapter.Child getChild(int groupPosition, int childPosition) {
        // Returns null when the group index or child index is out of range. Simple groups report 0
        // children, so they never yield a child here.
        return groupPosition < mData.size() && childPosition < mData.get(groupPosition).getChildCount()
                ? mData.get(groupPosition).getChild(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        UnitInfoAdapter.Group group = getGroup(groupPosition);
        // A missing group or child is reported with id -1.
        return group == null ? -1 : group.getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        UnitInfoAdapter.Child child = getChild(groupPosition, childPosition);
        return child == null ? -1 : child.getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static final class ViewHolder {
        int holderId;
        TextView title;
        TextView summary;
        View container;
        View divider;
        ImageView expandableArrow;
    }

    /**
     * A group reuses Child's id, title and summary. Whether mChilds is null decides whether the
     * group is simple or expandable.
     */
    public static class Group extends UnitInfoAdapter.Child {
        private List<UnitInfoAdapter.Child> mChilds;
        private boolean mIsExpanded;

        /**
         * Leaves mChilds null, so this constructor always creates a simple group.
         */
        public Group(long id, String title, String summary) {
            super(id, title, summary);
        }

        /**
         * Creates an expandable group with an empty child list and no summary.
         */
        public Group(long id, String title) {
            super(id, title, null);
            mChilds = new ArrayList<>();
        }

        public void updateChildren(List<UnitInfoAdapter.Child> childs) {
            // The list is stored as given, so later changes by the caller show up here; passing
            // null turns the group simple.
            mChilds = childs;
        }

        public boolean isSimple() {
            return mChilds == null;
        }

        public UnitInfoAdapter.Child getChild(int position) {
            // An out-of-range position on an expandable group throws from List.get.
            return isSimple() ? null : mChilds.get(position);
        }

        public void sortChilds(Comparator<UnitInfoAdapter.Child> comparator) {
            if (mChilds != null) {
                // Sorts in place, which reorders the list the caller may still hold.
                Collections.sort(mChilds, comparator);
            }
        }

        /**
         * Linear search that returns the first child with a matching id, or null for simple groups
         * and for no match.
         */
        public UnitInfoAdapter.Child getChildById(long id) {
            if (!isSimple()) {
                for (UnitInfoAdapter.Child child : mChilds) {
                    if (child.getId() == id) {
                        return child;
                    }
                }
            }
            return null;
        }

        public void addChild(UnitInfoAdapter.Child child) {
            // Ignored for simple groups, since they have no list to add to.
            if (!isSimple()) {
                mChilds.add(child);
            }
        }

        public int getChildCount() {
            return isSimple() ? 0 : mChilds.size();
        }

        public boolean isExpanded() {
            return mIsExpanded;
        }

        public void setExpanded(boolean expanded) {
            mIsExpanded = expanded;
        }

    }

    public static class Child {
        protected long mId;
        protected String mTitle;
        protected String mSummary;
        protected String mMetric;
        protected boolean isLinkify;
        protected String mType;
        protected JsonObject mCustomData;

        private int pos;

        /**
         * The only constructor that sets the linkify flag; the three-argument one leaves it false.
         */
        public Child(long id, String title, String summary, boolean isLinkify) {
            this.mId = id;
            this.mSummary = summary;
            this.mTitle = title;
            this.isLinkify = isLinkify;
        }

        public Child(long id, String title, String summary) {
            mId = id;
            mTitle = title;
            mSummary = summary;
        }

        public boolean isLinkify() {
            return isLinkify;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getSummary() {
            return mSummary;
        }

        public void setSummary(String summary) {
            this.mSummary = summary;
        }

        public long getId() {
            return mId;
        }

        public String getMetric() {
            return mMetric;
        }

        public void setMetric(String metric) {
            this.mMetric = metric;
        }

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            this.mType = type;
        }

        public JsonObject getCustomData() {
            return mCustomData;
        }

        public void setCustomData(JsonObject customData) {
            this.mCustomData = customData;
        }

        public int getPos() {
            return pos;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }

    }
}
