/*
 * Shows a removable list of popup event entities in an inflated layout, with a button that clears
 * the whole list. setEvents wraps the caller's list in the inner adapter, which keeps that same
 * list object, so every removal here also changes the caller's list. Removals are reported to the
 * count listener, and row taps go to the item click listener with the entity and its position.
 * getCount needs setEvents to have run first, since the adapter is null until then.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;
import java.util.List;

public class PopupEventsView extends RelativeLayout {
    /**
     * Null until setEvents; the remove-all handler and getCount depend on it.
     */
    private CheckedEventsPopupAdapter adapter;
    private OnEventItemClickListener eventItemClickListener;
    private OnEventsCountChangedListener eventsCountChangedListener;
    private ListView listView;

    public PopupEventsView(Context context) {
        super(context);
        init(context);
    }

    public PopupEventsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupEventsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        final View v = UIUtils.inflateToParent(context, R.layout.view_popup_event, this);
        listView = (ListView) v.findViewById(R.id.eventsListView);
        // No dividers and an empty StateListDrawable selector, so the list itself draws no divider
        // lines and no pressed or focus highlight on rows.
        listView.setDivider(null);
        listView.setSelector(new StateListDrawable());
        View removeAllView = v.findViewById(R.id.removeAllView);
        removeAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setEvents there is nothing to clear, so the click does nothing and the
                // listener is not called.
                if (adapter != null) {
                    adapter.events.clear();
                    adapter.notifyDataSetChanged();
                    if (eventsCountChangedListener != null) {
                        eventsCountChangedListener.onCountChanged(true, null);
                    }
                }
            }
        });
    }

    public void setEvents(List<PopupEventEntity> events) {
        // Each call replaces the previous adapter with a new one that holds events by reference
        // rather than copying it.
        listView.setAdapter(adapter = new CheckedEventsPopupAdapter(events));
    }

    public class CheckedEventsPopupAdapter extends BaseAdapter {
        private final List<PopupEventEntity> events;

        CheckedEventsPopupAdapter(List<PopupEventEntity> events) {
            this.events = events;
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs once per
            // inflated row; bind then refreshes everything for the current position.
            View v = UIUtils.inflateUsingConvertView(parent.getContext(), convertView, R.layout.item_popup_checked_event);
            if (v.getTag() == null) {
                v.setTag(new ViewHolder(v));
            }
            final ViewHolder viewHolder = (ViewHolder) v.getTag();
            viewHolder.bind(events.get(position), position);
            return v;
        }

        private class ViewHolder {
            private TextView firstLine;
            private TextView secondLine;
            private FrameLayout leftPopup;
            private ImageView cacheIndicator;
            private View removeButton;
            private View v;
            private DateFormat mDateFormat;
            private int mMetricColor;

            ViewHolder(View v) {
                firstLine = (TextView) v.findViewById(R.id.firstLine);
                secondLine = (TextView) v.findViewById(R.id.secondLine);
                leftPopup = (FrameLayout) v.findViewById(R.id.left);
                cacheIndicator = (ImageView) v.findViewById(R.id.cacheIndicator);
                removeButton = v.findViewById(R.id.removeButton);
                this.v = v;
                // The time format and metric color are read once per holder and reused across
                // binds.
                mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(v.getContext(), true);
                mMetricColor = v.getContext().getResources().getColor(R.color.metric_color);
            }

            void bind(PopupEventEntity e, int position) {
                final Spanned eventStart = UnitEventsUtils.getFormattedEventTime(e.getEvent().from.t, mDateFormat, mMetricColor, TimelineFragment.EVENT_TEXT_BIG, TimelineFragment.EVENT_TEXT_SMALL);
                final Spanned eventFinish = UnitEventsUtils.getFormattedEventTime(e.getEvent().to.t, mDateFormat, mMetricColor, TimelineFragment.EVENT_TEXT_BIG, TimelineFragment.EVENT_TEXT_SMALL);
                // The first line reads as start time, a dash, then end time, each formatted from
                // the event's from.t and to.t.
                firstLine.setText(TextUtils.concat(eventStart, " - ", eventFinish));
                final String firstEventData = e.getEvent().getFormattedValue();
                // The second line is hidden when the formatted value is null or empty, but its
                // icon and text are still set below.
                UIUtils.setVisibility(!TextUtils.isEmpty(firstEventData), secondLine);
                final String metricType = e.getMetricType();
                // Zero stands for no drawable, so an unmapped metric type leaves the second line
                // without a left icon.
                int drawable = 0;
                if (TimelineUtils.TYPE_TO_DRAWABLE.containsKey(metricType)) {
                    drawable = TimelineUtils.TYPE_TO_DRAWABLE.get(metricType);
                }
                secondLine.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
                secondLine.setText(firstEventData);
                int eventType = e.getEvent().timelineState;
                // A tone color of 0 counts as unset: the base color is copied into the entity, so
                // later binds and other readers of the entity see it as the tone color.
                if (e.getToneColor() == 0) {
                    e.setToneColor(e.getColor());
                }
                Drawable indicator = getIndicator(eventType, e.getToneColor());
                // States -2 and -3 are shown as a numbered marker
                if (eventType == Event.ST_FILLED || eventType == Event.ST_THEFT) {
                    // The label is the entity's marker index, drawn onto the tinted marker by
                    // getTimelineMarkerBitmap at scale 1.
                    Bitmap bitmap = MapboxUtils.getTimelineMarkerBitmap(indicator, String.valueOf(e.getMarkerIndex()), 1f);
                    cacheIndicator.setImageBitmap(bitmap);
                } else {
                    cacheIndicator.setImageDrawable(indicator);
                }
                // Unlike TimelinePopupAdapter, this list always shows the indicator.
                UIUtils.setVisibility(true, cacheIndicator);

                // Listeners are set again on every bind, so the captured position matches the
                // row's current index after notifyDataSetChanged rebinds the list.
                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entity is read before removal so the listener receives it; the
                        // listener runs before the list refreshes.
                        final PopupEventEntity e = events.get(position);
                        events.remove(position);
                        if (eventsCountChangedListener != null) {
                            eventsCountChangedListener.onCountChanged(false, e);
                        }
                        notifyDataSetChanged();
                    }
                });

                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (eventItemClickListener != null) {
                            // Reads through adapter.events, the list of the most recently set
                            // adapter, and passes the entity with its row position.
                            eventItemClickListener.onEventItemClick(adapter.events.get(position), position);
                        }
                    }
                });
            }

            private Drawable getIndicator(int eventType, int color) {
                Drawable drawable;
                // Filled and theft states get the vector marker shape; every other state gets the
                // circle drawable, each tinted with the given color.
                if (eventType == Event.ST_FILLED || eventType == Event.ST_THEFT) {
                    Drawable drawableBg = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_timeline_marker, null);
                    drawable = UIUtils.tintColorMutate(drawableBg, color);
                } else {
                    drawable = UIUtils.tintColorMutate(getContext().getResources().getDrawable(R.drawable.timeline_popup_item_circle), color);
                }
                return drawable;
            }
        }
    }

    /**
     * isRemovedAll is true with a null event when all events are removed. It is false, with the
     * removed event, for a single removal.
     */
    public interface OnEventsCountChangedListener {
        void onCountChanged(boolean isRemovedAll, PopupEventEntity event);
    }

    public void setOnEventsCountChangedListener(OnEventsCountChangedListener eventsCountChangedListener) {
        this.eventsCountChangedListener = eventsCountChangedListener;
    }

    public interface OnEventItemClickListener {
        void onEventItemClick(PopupEventEntity event, int index);
    }

    public void setOnEventItemClickListener(OnEventItemClickListener eventItemClickListener) {
        this.eventItemClickListener = eventItemClickListener;
    }

    public int getCount() {
        return adapter.getCount();
    }
}
