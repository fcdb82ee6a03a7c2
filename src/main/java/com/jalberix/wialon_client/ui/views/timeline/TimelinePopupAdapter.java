/*
 * Adapts a list of popup event entities belonging to one short event into rows showing the time
 * range, a formatted value with a metric icon, and a colored indicator. The icon comes from the
 * short event's metric type, so all rows share it. Whether a row's indicator shows depends on the
 * checked list supplied through CheckedEventsGetter. A match by Event.isEqual also copies the
 * checked entity's event color and marker index into the row's entity before the indicator is
 * drawn. Without a getter, no row counts as checked and all indicators stay hidden.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;
import java.util.List;

public class TimelinePopupAdapter extends BaseAdapter {
    private final List<PopupEventEntity> events;

    private final ShortEvent shortEvent;
    private final int color;

    private CheckedEventsGetter checkedEventsGetter;

    public interface CheckedEventsGetter {
        List<PopupEventEntity> getCheckedEvents();
    }

    public TimelinePopupAdapter(List<PopupEventEntity> events, ShortEvent shortEvent, int color) {
        this.events = events;
        this.shortEvent = shortEvent;
        this.color = color;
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
        View v = UIUtils.inflateUsingConvertView(parent.getContext(), convertView, R.layout.item_timeline_popup);
        // The ViewHolder is cached in the row's tag so that recycled rows skip the findViewById
        // lookups.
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
        private DateFormat mDateFormat;
        private int mMetricColor;

        ViewHolder(View v) {
            firstLine = (TextView) v.findViewById(R.id.firstLine);
            secondLine = (TextView) v.findViewById(R.id.secondLine);
            leftPopup = (FrameLayout) v.findViewById(R.id.left);
            cacheIndicator = (ImageView) v.findViewById(R.id.cacheIndicator);
            // The format and color are resolved once per holder and reused on every bind.
            this.mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(v.getContext(), true);
            this.mMetricColor = v.getContext().getResources().getColor(R.color.metric_color);
        }

        public void bind(PopupEventEntity popupEventEntity, int position) {
            Event event = popupEventEntity.getEvent();
            final Spanned eventStart = UnitEventsUtils.getFormattedEventTime(event.from.t, mDateFormat, mMetricColor, TimelineFragment.EVENT_TEXT_BIG, TimelineFragment.EVENT_TEXT_SMALL);
            final Spanned eventFinish = UnitEventsUtils.getFormattedEventTime(event.to.t, mDateFormat, mMetricColor, TimelineFragment.EVENT_TEXT_BIG, TimelineFragment.EVENT_TEXT_SMALL);
            firstLine.setText(TextUtils.concat(eventStart, " - ", eventFinish));

            final String firstEventData = event.getFormattedValue();
            UIUtils.setVisibility(!TextUtils.isEmpty(firstEventData), secondLine);
            // The metric type comes from the adapter's short event, not the entity, so every row
            // shows the same icon; an unmapped type leaves 0, meaning no icon.
            final String metricType = shortEvent.getMetricType();
            int drawable = 0;
            if (TimelineUtils.TYPE_TO_DRAWABLE.containsKey(metricType)) {
                drawable = TimelineUtils.TYPE_TO_DRAWABLE.get(metricType);
            }
            secondLine.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            secondLine.setText(firstEventData);

            int eventType = event.timelineState;
            // isChecked runs before the indicator is built because, on a match, it overwrites this
            // entity's marker index, which labels the filled and theft marker below.
            boolean isChecked = isChecked(popupEventEntity);
            // A tone color of 0 means unset, so the base color is used instead; unlike the popup
            // view, the entity itself is not changed.
            int color = (popupEventEntity.getToneColor() == 0) ? popupEventEntity.getColor() : popupEventEntity.getToneColor();
            Drawable indicator = getIndicator(cacheIndicator.getResources(), eventType, color);
            // States -2 and -3 are shown as a numbered marker
            if (eventType == Event.ST_FILLED || eventType == Event.ST_THEFT) {
                Bitmap bitmap = MapboxUtils.getTimelineMarkerBitmap(indicator, String.valueOf(popupEventEntity.getMarkerIndex()), 1f);
                cacheIndicator.setImageBitmap(bitmap);
            } else {
                cacheIndicator.setImageDrawable(indicator);
            }
            // The indicator is always rebuilt but shown only for checked events, so a recycled row
            // never keeps a stale visibility.
            UIUtils.setVisibility(isChecked, cacheIndicator);

        }

        private Drawable getIndicator(Resources res, int eventType, int color) {
            Drawable drawable;
            // Filled and theft states get the vector marker shape and other states the circle
            // drawable, both tinted with the resolved color.
            if (eventType == Event.ST_FILLED || eventType == Event.ST_THEFT) {
                Drawable drawableBg = VectorDrawableCompat.create(res, R.drawable.ic_timeline_marker, null);
                drawable = UIUtils.tintColorMutate(drawableBg, color);
            } else {
                drawable = UIUtils.tintColorMutate(res.getDrawable(R.drawable.timeline_popup_item_circle), color);
            }
            return drawable;
        }
    }

    public void setCheckedEventsGetter(CheckedEventsGetter checkedEventsGetter) {
        this.checkedEventsGetter = checkedEventsGetter;
    }

    private boolean isChecked(PopupEventEntity event) {
        if (checkedEventsGetter != null) {
            // The checked list is fetched anew on each call, so rows reflect its current contents
            // whenever they are bound.
            final List<PopupEventEntity> checkedEvents = checkedEventsGetter.getCheckedEvents();
            for (PopupEventEntity ent : checkedEvents) {
                // The first match wins; its event color and marker index are copied into the row's
                // entity, changing that shared entity object.
                if (ent.getEvent().isEqual(event.getEvent())) {
                    event.setEventColor(ent.getEventColor());
                    event.setMarkerIndex(ent.getMarkerIndex());
                    return true;
                }
            }
        }
        return false;
    }
}
