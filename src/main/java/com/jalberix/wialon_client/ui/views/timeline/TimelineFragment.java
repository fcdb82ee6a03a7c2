/*
 * Shows a unit's events as a vertically scrolling list of day rows, driven by a horizontal strip
 * of dates whose last item is today, with four statistic slots choosing which event types are
 * drawn as columns. Setting a unit first asks the session for sensor data, then rebuilds the slots
 * from a per-unit property stored as "ids positions" and loads the selected day on a worker
 * thread; results come back through EventsLoadListener and reach TimelineAdapter on the UI thread.
 * Overscrolling the list loads neighbouring days, scrolling keeps the strip's checked date in step
 * with the top row, and pinch scaling regroups the loaded pairs in the background. Tapping a drawn
 * pair opens a popup whose events can be checked, up to ten, and sent to the host activity's map;
 * checkedEvents, assignedColors and markersIndexes are shared by that popup, the cache button
 * popup and the filter sheet. The first updateUnit call stores a runnable that onViewCreated runs,
 * and later calls run it at once.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.FilterBottomSheetFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.events.Load;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.maps.LatLngComp;
import com.jalberix.wialon_client.utils.maps.PolyUtil;
import com.wialon.core.EventHandler;
import com.wialon.core.MessagesLoader;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The host activity must be a MainActivity, and also an AppCompatActivity for the filter sheet,
 * because many methods cast getActivity() to these types without checking.
 */
public class TimelineFragment extends BaseUnitFragment {
    private static final String ARG_EVENT_CUSTOM_PROPERTY = "arg_event_custom_property";

    private static final int HIDE_PROGRESS = 8;

    public static final int EVENT_TEXT_BIG = 15;
    public static final int EVENT_TEXT_SMALL = 8;

    /**
     * Caps the size of checkedEvents in PopupItemClickListener and also sizes the flag array kept
     * for each color in assignedColors.
     */
    public static final int MAX_EVENTS_COUNT_ON_MAP = 10;
    /**
     * One instance serves every filter sheet opened from a statistic view, so onDone always writes
     * back into this fragment's slots.
     */
    private final FilterBottomSheetListener filterListener = new FilterBottomSheetListener();
    private DaysAdapter daysAdapter;
    private TimelineAdapter timelineAdapter;
    private HListView daysListView;
    private TimelineListView timelineListView;
    private View headerProgress;
    private View footerProgress;
    private View progress;
    private ViewGroup statisticsContainer;
    private Unit unit;
    /**
     * Stays null until the first updateUnit call. Its existence lets onViewCreated load a unit
     * that was set before the views were built.
     */
    private Runnable updateUnitRunnable;
    /**
     * Selected day position to load.
     * <p>0 - means today is selected</p>
     */
    private int selectedDayPosition;
    /**
     * Set to true synchronously in loadEvents and back to false in LoadingResultRunnable. The
     * touch listener starts no further load while it is true, so repeated move events during one
     * pull start only one load.
     */
    private boolean isLoading;
    /**
     * The listener removal and registration steps in updateDataFlags run only when this list is
     * non-null.
     */
    private List<Enum> mHandlingEvents;
    /**
     * Events the user has checked for the map, in the order they were checked. EventsGetter hands
     * this same list to each popup adapter, and the cache button shows its size, so every change
     * must be followed by an update of the eventCache text.
     */
    private final List<PopupEventEntity> checkedEvents = new ArrayList<>();
    /**
     * Set by setEventCacheButton and null before it. Some callers check for null, but onTabChanged
     * and the popup click handlers use it directly.
     */
    private View eventCacheWrapper;
    private View cacheStub;
    private PopupWindow eventCachePopupWindow;
    private int selectedColor;
    private String selectedMetricType;
    /**
     * Maps a loaded day position to the start of its interval in milliseconds, written each time a
     * day finishes loading.
     */
    private Map<Integer, Long> dayTimeFrom = new HashMap<>();
    /**
     * The four statistic slots. Index i matches the StatisticView tagged String.valueOf(i) and the
     * column drawn at tab position i, and a null entry means the slot has no event type chosen.
     */
    private ShortEvent[] events = new ShortEvent[4];
    private OnAttachEventListener attachEventListener = new AttachEventListener();
    /**
     * False while MainActivity is attaching a newly checked event to the map. Popup item clicks
     * and count changes are ignored until AttachEventListener sets it back to true.
     */
    private boolean isAttachingCompleted = true;
    /**
     * Keyed by each color value in TimelineUtils.TIMELINE_COLORS, every key getting
     * MAX_EVENTS_COUNT_ON_MAP flags that start false. It is passed to chooseToneColor when a track
     * event is checked and to removeToneColor or removeAllToneColor when events are unchecked.
     */
    private Map<Integer, Boolean[]> assignedColors = new HashMap<Integer, Boolean[]>() {
        {
            for (Map.Entry<Integer, Integer> entry: TimelineUtils.TIMELINE_COLORS.entrySet()) {
                int color = entry.getValue();
                Boolean[] flags = new Boolean[MAX_EVENTS_COUNT_ON_MAP];
                for (int i = 0; i < MAX_EVENTS_COUNT_ON_MAP; i++) {
                    flags[i] = false;
                }
                put(color, flags);
            }
        }
    };
    /**
     * Marker numbers handed out so far, kept per state and only for filled and theft events.
     * getMarkerIndex needs both keys present, so clearAllMarkers replaces the lists rather than
     * removing the keys.
     */
    private final Map<Integer, LinkedList<Integer>> markersIndexes = new HashMap<Integer, LinkedList<Integer>>() {
        {
            put(Event.ST_FILLED, new LinkedList<Integer>());
            put(Event.ST_THEFT, new LinkedList<Integer>());
        }
    };
    private TimelinePopupAdapter timelinePopupAdapter;
    /**
     * onEvent ignores every event, so registering this handler on the unit changes nothing in the
     * fragment.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum event, Object sender, Object eData, Object uData) {
            // do nothing
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timeline, container, false);
        initDays(v);
        initTimeline(v);
        initStatisticViews(v);
        progress = v.findViewById(R.id.progress_container);
        return v;
    }

    /**
     * Set event cache button
     */
    public void setEventCacheButton(View eventCacheView, View stubCache) {
        eventCacheWrapper = eventCacheView;
        cacheStub = stubCache;
        eventCacheWrapper.setOnClickListener(new EventCacheClickListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the case where updateUnit ran before the view existed: the runnable it stored is
        // run now that the views it touches are built.
        if (updateUnitRunnable != null) {
            updateUnitRunnable.run();
        }
    }

    /**
     * Every child of the statistics container must be a StatisticView whose tag is a numeric
     * String. The tag picks the slot color, for example tag "2" gets TIMELINE_COLORS.get(2), and a
     * non-numeric tag throws NumberFormatException. updateStatisticsViews later finds slots by the
     * tags "0" to "3".
     */
    private void initStatisticViews(View v) {
        statisticsContainer = (ViewGroup) v.findViewById(R.id.statistics);
        View.OnClickListener listener = new StatisticViewClickListener();
        for (int i = 0; i < statisticsContainer.getChildCount(); i++) {
            StatisticView statisticView = (StatisticView) statisticsContainer.getChildAt(i);
            statisticView.setOnClickListener(listener);
            statisticView.setColor(
                TimelineUtils.TIMELINE_COLORS.get(Integer.parseInt((String) statisticView.getTag()))
            );
        }
    }

    /**
     * Resets the checked state, colors and markers and hides the cache button. Unlike a NEW load,
     * it does not ask MainActivity to remove events from the map.
     */
    public void clearCheckedEvents() {
        checkedEvents.clear();
        TimelineUtils.removeAllToneColor(assignedColors);
        clearAllMarkers();
        if (eventCacheWrapper != null) {
            UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
        }
    }

    /**
     * Stacking from the right with the last item checked and selected puts today at the right
     * edge, because DaysAdapter gives position count - 1 a day offset of 0. The fourfold friction
     * shortens flings across the hundred dates.
     */
    private void initDays(View v) {
        daysListView = (HListView) v.findViewById(R.id.daysListView);
        daysListView.setStackFromRight(true);
        daysListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        daysListView.setSelector(R.drawable.view_day_selector);
        daysListView.setOnItemClickListener(new DayItemClickListener());
        daysListView.setAdapter(daysAdapter = new DaysAdapter(v.getContext()));
        daysListView.setItemChecked(daysAdapter.getCount() - 1, true);
        daysListView.setSelection(daysAdapter.getCount() - 1);
        daysListView.setFriction(ViewConfiguration.getScrollFriction() * 4f);
    }

    private void initTimeline(View v) {
        headerProgress = UIUtils.inflate(getActivity(), R.layout.view_listview_progress);
        headerProgress.setBackgroundColor(Color.parseColor("#f9f9f9"));
        headerProgress.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        footerProgress = UIUtils.inflate(getActivity(), R.layout.view_listview_progress);
        footerProgress.setBackgroundColor(Color.parseColor("#f9f9f9"));

        footerProgress.setBackgroundColor(Color.parseColor("#f9f9f9"));

        timelineListView = (TimelineListView) v.findViewById(R.id.timelineListView);
        timelineListView.setOnTouchListener(new EventsListTouchListener());
        timelineListView.setOnScrollListener(new TimelineScrollListener());
        timelineListView.setOnScaleChangeListener(new ScaleChangeListener());

        // header and footer are attached before setAdapter and removed right after
        timelineListView.addHeaderView(headerProgress);
        timelineListView.addFooterView(footerProgress);

        timelineListView.setAdapter(timelineAdapter = new TimelineAdapter(v.getContext()));
        timelineListView.removeHeaderView(headerProgress);
        timelineListView.removeFooterView(footerProgress);
    }

    private StatisticView getStatisticViewByTag(Object tag) {
        return (StatisticView) statisticsContainer.findViewWithTag(tag);
    }

    @Override
    public void updateUnit(Unit trackUnit) {
        unit = trackUnit;
        if (daysAdapter != null && daysListView != null) {
            selectedDayPosition = 0;
            daysListView.setItemChecked(daysAdapter.getCount() - 1, true);
            daysListView.setSelection(daysAdapter.getCount() - 1);
        }

        if (updateUnitRunnable == null) {
            updateUnitRunnable = new UpdateUnitRunnable();
        } else {
            updateUnitRunnable.run();
        }
    }

    /**
     * Reads the slot event ids from the first half of the stored property, for example "1|5 0|2"
     * gives [1, 5]. Any NumberFormatException or IndexOutOfBoundsException while parsing falls
     * back to trip, filled and theft.
     */
    private Integer[] getDisplayedTypesIds() {
        Integer[] integers;
        try {
            // When no slot was chosen the stored property is a single space; splitting it on a
            // space yields no parts, indexing part 0 throws, and the defaults are returned.
            final String[] ids = LocalSettings.getCustomProperty(getActivity(), unit.getId()).split(" ")[0].split("\\|");
            integers = new Integer[ids.length];

            for (int i = 0; i < ids.length; i++) {
                integers[i] = Integer.parseInt(ids[i]);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            integers = new Integer[]{Event.ST_TRIP, Event.ST_FILLED, Event.ST_THEFT};
        }

        return integers;
    }

    private Integer[] getDisplayedTypesIdsPositions() {
        Integer[] integers;
        try {
            // The second half of the property gives the statistic slot for each id at the same
            // index in the first half. Both halves must have the same length, and each position
            // must lie in 0..3. A property without a second half takes the defaults below.
            final String[] positions = LocalSettings.getCustomProperty(getActivity(), unit.getId()).split(" ")[1].split("\\|");
            // For "1|5 0|2" this gives [0, 2], so id 1 goes to slot 0 and id 5 to slot 2.
            integers = new Integer[positions.length];

            for (int i = 0; i < positions.length; i++) {
                integers[i] = Integer.parseInt(positions[i]);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            integers = new Integer[]{0, 1, 2};
        }

        return integers;
    }

    /**
     * Sends one updateDataFlags request asking for the unit's sensor data; whether it succeeds or
     * fails, the slots are rebuilt and the selected day is loaded fresh on the UI thread. With no
     * unit, unit.getSensorPlugin() throws, the catch prints the trace, and no request is sent and
     * nothing loads.
     */
    private void updateDataFlags() {
        try {
            List<UpdateSpec> specs = new ArrayList<>();
            if (unit != null && mHandlingEvents != null) {
                // The old handler is removed and a mode-2 spec added before the mode-1 spec, so
                // the request carries both specs in that order.
                unit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                specs.add(getUpdateSpec(unit, 2));
            }

            specs.add(getUpdateSpec(unit, 1));
            unit.getSensorPlugin();
            if (mUnitEventHandler != null && mHandlingEvents != null) {
                unit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
            }

            // The callbacks switch to the UI thread because prepareStatistics and loadEvents touch
            // views.
            Session.getInstance().updateDataFlags(
                specs.toArray(new UpdateSpec[specs.size()]),
                new ResponseHandler() {
                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        super.onFailure(errorCode, throwableError);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity != null) {
                                    UIUtils.showToast(
                                        mActivity,
                                        mActivity.getString(R.string.error_receiving_units_info)
                                    );
                                }

                                // A failure still rebuilds the slots and loads events after the
                                // toast, so the timeline is shown with whatever sensor properties
                                // the unit already has.
                                prepareStatistics();
                                loadEvents(Load.NEW, selectedDayPosition);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepareStatistics();
                                loadEvents(Load.NEW, selectedDayPosition);
                            }
                        });
                    }
                }
            );
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the four slots from the stored property, for example ids [1, 2, 3] with positions
     * [0, 1, 2] fill slots 0 to 2 and leave slot 3 null. An id with no matching event leaves its
     * slot null, shown as not chosen. Views and adapter columns are then refreshed to match.
     */
    private void prepareStatistics() {
        events = new ShortEvent[4];
        Integer[] eventIds = getDisplayedTypesIds();
        Integer[] idPositions = getDisplayedTypesIdsPositions();
        for (int i = 0; i < eventIds.length; i++) {
            events[idPositions[i]] = getShortEventById(eventIds[i]);
        }

        updateStatisticsViews();
        timelineAdapter.setEventsTypes(events);
    }

    @Nullable
    private ShortEvent getShortEventById(int id) {
        final List<ShortEvent> shortEvents = UnitEventsUtils.getEventsNames(unit.getSensorPlugin().getProperties());
        shortEvents.add(0, new ShortEvent(Event.ST_THEFT, getString(R.string.timeline_filter_theft), "", "lt"));
        shortEvents.add(0, new ShortEvent(Event.ST_FILLED, getString(R.string.timeline_filter_filled), "", "lt"));
        shortEvents.add(0, new ShortEvent(Event.ST_TRIP, getString(R.string.timeline_filter_trips), "", "km"));
        for (ShortEvent event: shortEvents) {
            if (event.getId() == id) {
                return event;
            }
        }

        return null;
    }

    /**
     * Asks for the sensor data flags of one unit by id; a null unit gives an empty id array, so
     * the spec names no unit.
     */
    private UpdateSpec getUpdateSpec(Unit trackUnit, int mode) {
        UpdateSpec updateSpec = new UpdateSpec();
        updateSpec.setType("col");
        updateSpec.setFlags(Unit.dataFlag.sensors.getValue());
        updateSpec.setData(trackUnit != null ? new Long[]{trackUnit.getId()} : new Long[0]);
        updateSpec.setMode(mode);
        return updateSpec;
    }

    /**
     * Returns without a unit. A NEW load first empties the rows and resets the map events, checked
     * list, tone colors and markers, because those refer to the rows being replaced. Scaling is
     * turned off until LoadingResultRunnable turns it back on, so a regroup never runs while rows
     * are being added.
     */
    private void loadEvents(final Load loadType, int loadDayPosition) {
        if (unit == null) {
            return;
        }

        if (loadType == Load.NEW) {
            if (timelineAdapter != null) {
                timelineAdapter.clear();
                if (checkedEvents != null) {
                    ((MainActivity) getActivity()).removeTimelineEvent(true, -1);
                    checkedEvents.clear();
                }
                TimelineUtils.removeAllToneColor(assignedColors);
                clearAllMarkers();
                if (eventCacheWrapper != null) {
                    UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
                }
            }
        }

        // Progress is shown only once onCreateView has built these views; earlier calls still
        // start the load.
        if (timelineAdapter != null && timelineListView != null && daysListView != null) {
            showProgress(loadType, true);
        }
        isLoading = true;
        if (timelineListView != null) {
            timelineListView.setScalable(false);
        }

        runOnWorkerThread(new LoadRunnable(unit, loadDayPosition, loadType));

    }

    /**
     * The day strip stays disabled while any load runs. NEW, and TODAY_REFRESH with no rows yet,
     * use the full progress view with the list hidden; PREVIOUS shows a header spinner; NEXT and
     * TODAY_REFRESH with rows show a footer spinner. Hiding mirrors the same choice, and
     * LoadingResultRunnable hides before adding the new day, so the empty check sees the same row
     * count as when the spinner was shown.
     */
    private void showProgress(Load loadType, boolean show) {
        daysListView.setEnabled(!show);

        if (show) {
            timelineListView.setVisibility(View.VISIBLE);
            if (loadType == Load.NEW) {
                timelineListView.setVisibility(View.INVISIBLE);
                UIUtils.setVisibility(true, progress);
                timelineAdapter.clear();
                timelineAdapter.notifyDataSetChanged();
                statisticsContainer.setVisibility(View.INVISIBLE);
            } else if (loadType == Load.PREVIOUS) {
                showHeader(true);
                timelineListView.setEnabled(false);
            } else if (loadType == Load.TODAY_REFRESH
                && timelineAdapter.getCount() == 0) {
                timelineListView.setVisibility(View.GONE);
                UIUtils.setVisibility(true, progress);
            } else {
                showFooter(true);
                timelineListView.setEnabled(false);
            }
        } else {
            if (loadType != Load.NEW
                && (loadType != Load.TODAY_REFRESH || !(timelineAdapter.getCount() == 0))) {

                if (loadType == Load.PREVIOUS) {
                    timelineListView.setEnabled(true);
                    showHeader(false);
                } else {
                    timelineListView.setEnabled(true);
                    showFooter(false);
                }
            } else {
                timelineListView.setVisibility(View.VISIBLE);
                statisticsContainer.setVisibility(View.VISIBLE);
                UIUtils.setVisibility(false, progress);
            }
        }
    }

    private void showHeader(boolean show) {
        if (show) {
            timelineListView.addHeaderView(headerProgress);
        } else {
            timelineListView.removeHeaderView(headerProgress);
        }
    }

    private void showFooter(boolean show) {
        // Selecting the last position scrolls the list to the bottom so the new footer spinner is
        // in view.
        if (show) {
            timelineListView.addFooterView(footerProgress);
            timelineListView.setSelection(timelineListView.getCount());
        } else {
            timelineListView.removeFooterView(footerProgress);
        }
    }

    /**
     * Gives each slot view the chosen type's name or the not chosen text and clears its value.
     */
    private void updateStatisticsViews() {
        StatisticView statisticView;
        for (int i = 0; i < events.length; i++) {
            statisticView = (StatisticView) statisticsContainer.findViewWithTag(String.valueOf(i));
            statisticView.setName(events[i] == null ? getString(R.string.timeline_filter_not_chosen) :
                events[i].getName());
            statisticView.setValue("");
        }
    }

    public void onTabChanged(boolean isTimeline) {
        // Does nothing without an activity or unit. The cache button shows only on the timeline
        // tab and only when events are checked. Entering the tab replaces the map's events with
        // the timeline events; leaving hides them and centers the map on the unit.
        if (getActivity() == null || unit == null) {
            return;
        }

        UIUtils.setVisibility(isTimeline && !checkedEvents.isEmpty(), eventCacheWrapper, cacheStub);
        if (isTimeline) {
            getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.TIMELINE);
            ((MainActivity) getActivity()).clearEventsOnMap();
            ((MainActivity) getActivity()).showTimelineEvents();
        } else {

            ((MainActivity) getActivity()).hideTimelineEvent();
            ((MainActivity) getActivity()).centerOnUnit(unit.getId());
        }

        ((MainActivity) getActivity()).changeTimelineVisibility(isTimeline);
    }

    private void updateUnitCustomProperty() {
        String property = createEventCustomProperty();
        LocalSettings.setCustomProperty(getActivity(), unit.getId(), property);
    }

    /**
     * Writes the slots as "ids positions", skipping null slots. For example [A(7), null, B(3),
     * null] gives "7|3| 0|2|"; the trailing bars vanish when the halves are split on reading. A
     * bar follows every non-null slot except slot 3, so four chosen slots give "a|b|c|d 0|1|2|3".
     */
    private String createEventCustomProperty() {
        String property;
        if (events != null) {
            StringBuilder idsBuilder = new StringBuilder();
            StringBuilder positionsBuilder = new StringBuilder();
            for (int i = 0; i < events.length; i++) {
                if (events[i] != null) {
                    idsBuilder.append(events[i].getId());
                    positionsBuilder.append(i);
                    if (i < events.length - 1) {
                        idsBuilder.append("|");
                        positionsBuilder.append("|");
                    }
                }
            }
            property = idsBuilder.toString() + " " + positionsBuilder.toString();
        } else {
            property = "";
        }
        return property;
    }

    /**
     * Returns the adapter position of the row under the list's top-left corner, or -1 when no row
     * is there.
     */
    private int findFirstVisiblePosition() {
        return timelineListView.pointToPosition(0, 0);
    }

    /**
     * MainActivity draws the entity under its event hash and reports back through
     * attachEventListener, which clears the attaching lock.
     */
    private void addTimelineEvent(PopupEventEntity event, int identifier, OnAttachEventListener listener) {
        ((MainActivity) getActivity()).addTimelineEvent(event, identifier, attachEventListener);
    }

    /**
     * Restarts numbering at 1 for both marker states.
     */
    private void clearAllMarkers() {
        markersIndexes.put(Event.ST_FILLED, new LinkedList<Integer>());
        markersIndexes.put(Event.ST_THEFT, new LinkedList<Integer>());
    }

    /**
     * Returns one more than the last number handed out for the state, starting at 1; for example
     * [1, 2] gives 3 and appends it. Numbers freed by unchecking a single event are not reused
     * until clearAllMarkers runs. Only ST_FILLED and ST_THEFT have lists, and any other state
     * would hit a null list.
     */
    private int getMarkerIndex(int timelineState) {
        List<Integer> markerIndexes = markersIndexes.get(timelineState);
        int resultIndex = 1;
        if (!markerIndexes.isEmpty()) {
            resultIndex = markerIndexes.get(markerIndexes.size() - 1) + 1;
        }
        markerIndexes.add(resultIndex);
        return resultIndex;
    }

    /**
     * One item per day: position p shows the day count - p - 1 days back, so the last position is
     * today. Since the day is derived from count, every call to increase shifts the day of every
     * existing position by STEP.
     */
    private final class DaysAdapter extends BaseAdapter {
        private static final int STEP = 100;
        private int count = STEP;
        private DateFormat mDateFormat;

        public DaysAdapter(Context context) {
            mDateFormat = TimeUtils.getDeviceDefaultDateFormat(context);
        }

        public void increase() {
            count += STEP;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A new view and its holder are created only when there is no recycled view to reuse.
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_date, null);
            }

            if (convertView == null) {
                view.setTag(new ViewHolder(view));
            }

            ((ViewHolder) view.getTag()).bind(position, mDateFormat);

            return view;
        }

        private class ViewHolder {
            private final TextView dateTextView;

            public ViewHolder(View v) {
                dateTextView = (TextView) v.findViewById(R.id.date_text);
            }

            void bind(int pos, DateFormat dateFormat) {
                // With count 100, position 99 gives offset 0 (today) and position 0 gives -99,
                // ninety-nine days back; TimelineAdapter passes its day positions negated the same
                // way.
                String date = TimeUtils.getDayInPast((count - pos - 1) * -1, dateFormat);
                dateTextView.setText(date);
            }
        }
    }

    /**
     * One row per loaded day. dayPositions holds the display order and dayPairs the pairs of each
     * day, keyed by day position with 0 meaning today. displayingStates and tabPositions map each
     * chosen event type to its slot column.
     */
    private final class TimelineAdapter extends BaseAdapter {
        private TreeMap<Integer, List<PairTime>> dayPairs = new TreeMap<>();
        private List<Integer> dayPositions = new ArrayList<>();
        private List<Integer> displayingStates = new ArrayList<>();
        private List<Integer> tabPositions = new ArrayList<>();
        private DateFormat mDateFormat;

        TimelineAdapter(Context context) {
            mDateFormat = TimeUtils.getDeviceDefaultDateFormat(context);
        }

        /**
         * A day already shown keeps its place and only has its pairs replaced, so a TODAY_REFRESH
         * of day 0 updates that row in place. A new day goes on top unless addToTop is false.
         */
        public void add(List<PairTime> pairs, int selectedDayPosition, boolean addToTop) {
            if (!dayPositions.contains(selectedDayPosition)) {
                if (addToTop) {
                    dayPositions.add(0, selectedDayPosition);
                } else {
                    dayPositions.add(selectedDayPosition);
                }

            }

            dayPairs.put(selectedDayPosition, pairs);
            notifyDataSetChanged();
        }

        /**
         * For slots [trip, null, theft, null] this gives displayingStates [trip id, theft id] and
         * tabPositions [0, 2].
         */
        public void setEventsTypes(ShortEvent[] shortEvents) {
            displayingStates.clear();
            tabPositions.clear();
            for (int i = 0; i < shortEvents.length; i++) {
                if (shortEvents[i] != null) {
                    displayingStates.add(shortEvents[i].getId());
                    tabPositions.add(i);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Does not notify; loadEvents relies on showProgress or the next add to refresh the list.
         */
        public void clear() {
            dayPositions.clear();
            dayPairs.clear();
        }

        @Override
        public int getCount() {
            return dayPositions.size();
        }

        @Override
        public Object getItem(int position) {
            return dayPositions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        int getDayPosition(int location) {
            return dayPositions.get(location);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = UIUtils.inflateUsingConvertView(
                getActivity(), convertView, R.layout.item_timeline
            );

            if (convertView == null) {
                v.setTag(new ViewHolder(v));
            }

            ViewHolder viewHolder = (ViewHolder) v.getTag();
            viewHolder.bind(position, mDateFormat);

            return v;
        }

        private class ViewHolder {
            private final TimelineView timelineView;

            ViewHolder(View v) {
                timelineView = (TimelineView) v;
            }

            /**
             * The recycled view is reset first so pairs from another day do not remain. Each pair
             * is placed in the column of its first event's state, and pairs of unchosen types are
             * skipped. The index i is the pair's index in the full day list, which lets
             * TimelineItemsCallback look it up directly.
             */
            void bind(int position, DateFormat dateFormat) {
                timelineView.reset();
                String date = TimeUtils.getDayInPast(dayPositions.get(position) * -1, dateFormat);
                timelineView.setDate(date);
                List<PairTime> specifiedDayPairs = dayPairs.get(dayPositions.get(position));
                int stateIndex;
                PairTime pair;
                for (int i = 0; i < specifiedDayPairs.size(); i++) {
                    pair = specifiedDayPairs.get(i);
                    // Each pair is expected to hold at least one event, since its first event
                    // decides the column.
                    stateIndex = displayingStates.indexOf(pair.events.get(0).timelineState);
                    if (stateIndex != -1) {
                        timelineView.add(pair, i, tabPositions.get(stateIndex));
                    }
                }
                timelineView.setTimelineItemCallback(
                    new TimelineItemsCallback(dayPairs.get(dayPositions.get(position)))
                );
            }
        }
    }

    /**
     * Clears the attaching lock whether or not the attach succeeded, so a failed attach never
     * blocks later clicks.
     */
    private class AttachEventListener implements OnAttachEventListener {

        @Override
        public void onEventAttached(boolean isSuccessful) {
            isAttachingCompleted = true;
        }
    }

    /**
     * Opens a popup under the cache button listing checked events, sized from a dimension for
     * width and from the event count plus 40dp for height, and shifted 100px to the left. Its
     * count callback acts only when no attach is in progress: removing all events resets the map,
     * colors, markers and list, while removing one takes it off the map and frees its tone color
     * unless it is a filled or theft marker. The popup closes afterwards.
     */
    private class EventCacheClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            getAnalytics().onEventsBasketEvent();
            final PopupEventsView rootPopupView = new PopupEventsView(getActivity());
            rootPopupView.setEvents(checkedEvents);
            rootPopupView.setOnEventItemClickListener(new PopupEventsViewItemClickListener());
            int w = getResources().getDimensionPixelSize(R.dimen.timeline_popup_container_width);
            int height = TimelineUtils.getListViewHeight(rootPopupView.getCount());
            eventCachePopupWindow = new PopupWindow(
                rootPopupView,
                w,
                height + (int) UIUtils.dpToPx(40),
                true
            );
            eventCachePopupWindow.setOutsideTouchable(true);
            eventCachePopupWindow.setFocusable(true);
            // A PopupWindow needs a background drawable for outside touches to dismiss it, so a
            // transparent one is set.
            eventCachePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int[] location = new int[2];
            v.getLocationOnScreen(location); // show below the view
            eventCachePopupWindow.showAtLocation(getView(), Gravity.NO_GRAVITY,
                location[0] - 100,
                location[1] + v.getHeight());

            rootPopupView.setOnEventsCountChangedListener(new PopupEventsView.OnEventsCountChangedListener() {
                @Override
                public void onCountChanged(boolean isRemovedAll, PopupEventEntity entity) {
                    if (isAttachingCompleted) {
                        int size = checkedEvents.size();
                        if (isRemovedAll) {
                            ((MainActivity) getActivity()).removeTimelineEvent(true, -1);
                            TimelineUtils.removeAllToneColor(assignedColors);
                            clearAllMarkers();
                            checkedEvents.clear();
                        } else {
                            ((MainActivity) getActivity()).removeTimelineEvent(false, entity.getEvent().getHashCode());
                            int timelineState = entity.getEvent().timelineState;
                            if (timelineState != Event.ST_THEFT && timelineState != Event.ST_FILLED) {
                                TimelineUtils.removeToneColor(assignedColors, entity.getEventColor());
                            }
                        }

                        // The size was read before this handler changed the list; zero hides the
                        // button and resets colors and markers, anything else is shown as the
                        // badge count.
                        if (size == 0) {
                            UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
                            TimelineUtils.removeAllToneColor(assignedColors);
                            clearAllMarkers();
                        } else {
                            UIUtils.setVisibility(true, eventCacheWrapper, cacheStub);
                            ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(size));
                        }
                        eventCachePopupWindow.dismiss();
                    }
                }
            });
        }
    }

    private class PopupEventsViewItemClickListener implements PopupEventsView.OnEventItemClickListener {

        @Override
        public void onEventItemClick(PopupEventEntity event, int position) {
            // The popup is closed before the map is centered on the tapped event.
            eventCachePopupWindow.dismiss();
            eventCachePopupWindow = null;
            ((MainActivity) getActivity()).centerOnEvent(event);
        }
    }

    private class ScaleChangeListener implements TimelineListView.OnScaleChangeListener {
        @Override
        public void onScaleLevelChanged(double scaleLevel, final long timeStep) {
            // A copy of dayPairs, taken on the UI thread, is regrouped off it while the rows keep
            // binding from dayPairs; the days still shown take the regrouped pairs afterwards. The
            // start of the day is taken from the first pair of the last day row. If that row has
            // no pairs, nothing is regrouped.
            new AsyncTask<Void, Void, Void>() {
                // Field initializers run on the UI thread when the task is built, so the copy and
                // the last row's pairs are taken before any background work. Scaling is off during
                // loads, and at least one loaded day is needed for the lookup below.
                private final TreeMap<Integer, List<PairTime>> regrouped = new TreeMap<>(timelineAdapter.dayPairs);
                private final List<PairTime> pairs = regrouped.get(
                    timelineAdapter.dayPositions.get(
                        timelineAdapter.dayPositions.size() - 1
                    )
                );

                @Override
                protected Void doInBackground(Void... params) {
                    if (pairs.size() > 0) {
                        long from = pairs.get(0).start;
                        UnitEventsUtils.regroupEvents(regrouped,
                            TimeUtils.getStartOfDayMills(from),
                            timeStep);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Days removed from the adapter while the task ran, for example by a NEW load,
                    // are dropped so regrouped pairs never bring them back.
                    regrouped.keySet().retainAll(timelineAdapter.dayPairs.keySet());
                    timelineAdapter.dayPairs.putAll(regrouped);
                    timelineAdapter.notifyDataSetChanged();
                }
            }.execute();

        }
    }

    /**
     * Shows the full progress view and requests sensor data; the NEW load that follows hides the
     * progress when its day arrives.
     */
    private class UpdateUnitRunnable implements Runnable {
        @Override
        public void run() {
            showProgress(Load.NEW, true);
            updateDataFlags();
        }
    }

    /**
     * Toggles a popup event's checked state; taps are ignored while an attach is in progress. A
     * new check is refused with a toast once MAX_EVENTS_COUNT_ON_MAP events are checked.
     * Unchecking removes the event from the list and map, hides its row indicator and updates the
     * badge, resetting colors and markers once the list is empty.
     */
    private class PopupItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            if (!isAttachingCompleted) return;
            TimelinePopupAdapter adapter = (TimelinePopupAdapter) parent.getAdapter();
            final PopupEventEntity entity = (PopupEventEntity) adapter.getItem(position);
            View cacheIndicator = view.findViewById(R.id.cacheIndicator);
            int checkedPos = findCheckedPosition(entity.getEvent());
            if (checkedPos == -1) {
                if (checkedEvents.size() < MAX_EVENTS_COUNT_ON_MAP) {
                    onPopupItemChecked(entity, position, adapter);
                } else {
                    UIUtils.showToast(getActivity(), getString(R.string.error_timeline_limit_events));
                }

            } else {
                checkedEvents.remove(checkedPos);
                if (checkedEvents.size() == 0) {
                    UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
                    TimelineUtils.removeAllToneColor(assignedColors);
                    clearAllMarkers();
                } else if (entity.getEvent().timelineState != Event.ST_FILLED && entity.getEvent().timelineState != Event.ST_THEFT) {
                    // Filled and theft events hold a marker number, not a tone color.
                    TimelineUtils.removeToneColor(assignedColors, entity.getEventColor());
                }
                ((MainActivity) getActivity()).removeTimelineEvent(false, entity.getEvent().getHashCode());
                UIUtils.setVisibility(false, cacheIndicator);
                adapter.notifyDataSetChanged();
                ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(checkedEvents.size()));
            }
        }

        /**
         * Matches by Event.isEqual rather than identity, because toPopupEventEntities creates new
         * entity objects each time a popup opens.
         */
        private int findCheckedPosition(Event event) {
            int i = 0;
            for (; i < checkedEvents.size(); i++) {
                if (checkedEvents.get(i).getEvent().isEqual(event)) return i;
            }
            return -1;
        }

        /**
         * Trip and sensor events need their track, so packed messages for the event's time span
         * are fetched and decoded before the event is checked; any failure only shows an error.
         * Filled and theft events are checked at once as numbered markers at their start position.
         * In both cases the attaching lock is set before MainActivity is asked to draw the event.
         */
        private void onPopupItemChecked(final PopupEventEntity eventEntity, final int position,
                                        final BaseAdapter adapter) {
            final Event event = eventEntity.getEvent();
            ((MainActivity) getActivity()).collapseBottomMenu();
            if (event.timelineState != Event.ST_FILLED && event.timelineState != Event.ST_THEFT) {
                MessagesLoader messagesLoader = Session.getInstance().getMessagesLoader();
                if (messagesLoader != null) {
                    long timeFrom = event.from.t;
                    long timeTo = event.to.t;
                    // The request runs asynchronously; the checked list and views are changed only
                    // inside runOnUiThread.
                    messagesLoader.getPackedMessages(unit.getId(), timeFrom, timeTo, new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // The response must be a JSON object whose "messages" member is a
                            // string. Anything else, or an empty packed string, means there is
                            // nothing to draw and leads to the error below.
                            String packedData = UnitEventsUtils.getPackedMessages(response);
                            if (packedData != null) {
                                final boolean canDraw;
                                final LatLngComp trackCoordinates;
                                if (!TextUtils.isEmpty(packedData)) {
                                    canDraw = true;
                                    // PolyUtil decodes the packed string into the coordinates
                                    // stored on the event for MainActivity to draw.
                                    trackCoordinates = PolyUtil.decode(packedData);
                                } else {
                                    canDraw = false;
                                    trackCoordinates = null;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (canDraw) {
                                            int timelineState = eventEntity.getEvent().timelineState;
                                            if (timelineState == Event.ST_FILLED || timelineState == Event.ST_THEFT) {
                                                eventEntity.setMarkerIndex(getMarkerIndex(timelineState));
                                            } else {
                                                // chooseToneColor takes the entity's base color and
                                                // the shared flags and returns the color the entity
                                                // is drawn with.
                                                eventEntity.setEventColor(TimelineUtils.chooseToneColor(assignedColors, eventEntity.getEventColor()));
                                            }
                                            checkedEvents.add(eventEntity);
                                            UIUtils.setVisibility(true, eventCacheWrapper, cacheStub);
                                            adapter.notifyDataSetChanged();
                                            ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(checkedEvents.size()));
                                            event.trackCoordinates = trackCoordinates;
                                            isAttachingCompleted = false;
                                            addTimelineEvent(eventEntity, event.getHashCode(), attachEventListener);
                                        } else {
                                            UIUtils.showError(
                                                getActivity(),
                                                getResources().getString(R.string.error_drawing_event)
                                            );
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(
                                            getActivity(),
                                            getResources().getString(R.string.error_drawing_event)
                                        );
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, Throwable throwableError) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UIUtils.showError(
                                        getActivity(),
                                        getResources().getString(R.string.error_drawing_event)
                                    );
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showError(
                                getActivity(),
                                getResources().getString(R.string.error_drawing_event)
                            );
                        }
                    });
                }
            } else {
                // A start position of exactly (0, 0) counts as having no location; such an event
                // is not checked and no message is shown.
                if (event.from != null && (event.from.x != 0.0 || event.from.y != 0.0)) {
                    checkedEvents.add(eventEntity);
                    UIUtils.setVisibility(true, eventCacheWrapper, cacheStub);
                    adapter.notifyDataSetChanged();
                    ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(checkedEvents.size()));
                    isAttachingCompleted = false;
                    // The marker number is taken only after the event joins the list, so refused
                    // events use up no number.
                    eventEntity.setMarkerIndex(getMarkerIndex(event.timelineState));
                    addTimelineEvent(eventEntity, event.getHashCode(), attachEventListener);
                }
            }
        }
    }

    /**
     * Hands the popup adapter the live checked list so it can mark rows that are already checked.
     */
    private class EventsGetter implements TimelinePopupAdapter.CheckedEventsGetter {
        @Override
        public List<PopupEventEntity> getCheckedEvents() {
            return checkedEvents;
        }
    }

    /**
     * Made per bound day row and holding that row's pair list, so pairPosition values from
     * TimelineView index it directly.
     */
    private class TimelineItemsCallback implements TimelineView.TimelineItemCallback {
        private final List<PairTime> pairs;

        TimelineItemsCallback(List<PairTime> pairs) {
            this.pairs = pairs;
        }

        @Override
        public ListView getPopupListView(TimelineView parent, final int pairPosition, int xPosition) {
            List<Event> events = pairs.get(pairPosition).events;
            ListView view = new ListView(getActivity());
            view.setDivider(null);
            // An empty StateListDrawable as selector means a pressed row is not highlighted.
            view.setSelector(new StateListDrawable());
            view.setOnItemClickListener(new PopupItemClickListener());
            selectedColor = TimelineUtils.TIMELINE_COLORS.get(xPosition);
            selectedMetricType = TimelineFragment.this.events[xPosition].getMetricType();
            List<PopupEventEntity> entities = toPopupEventEntities(events, selectedMetricType, selectedColor);
            view.setAdapter(timelinePopupAdapter = new TimelinePopupAdapter(
                entities, TimelineFragment.this.events[xPosition], selectedColor
            ));
            timelinePopupAdapter.setCheckedEventsGetter(new EventsGetter());
            return view;
        }

        private List<PopupEventEntity> toPopupEventEntities(List<Event> events, String metricType, int color) {
            List<PopupEventEntity> result = new ArrayList<>();
            for (Event e: events) {
                result.add(new PopupEventEntity(e, metricType, color));
            }
            return result;
        }
    }

    /**
     * Offers the built-in types, in the same order as getShortEventById, ahead of the unit's
     * available sensor events. The tapped view's tag tells the sheet which slot it edits.
     */
    private class StatisticViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unit != null) {
                List<ShortEvent> shortEvents = UnitEventsUtils.getEventsNames(unit.getSensorPlugin().getProperties());
                shortEvents = UnitEventsUtils.getAvailableShortEvents(shortEvents);
                shortEvents.add(0, new ShortEvent(Event.ST_THEFT, getString(R.string.timeline_filter_theft), "", "lt"));
                shortEvents.add(0, new ShortEvent(Event.ST_FILLED, getString(R.string.timeline_filter_filled), "", "lt"));
                shortEvents.add(0, new ShortEvent(Event.ST_TRIP, getString(R.string.timeline_filter_trips), "", "km"));

                FilterBottomSheetFragment bottomSheetDialogFragment = new FilterBottomSheetFragment();
                bottomSheetDialogFragment.setData(unit, v.getTag(), events, shortEvents);
                bottomSheetDialogFragment.setListener(filterListener);
                bottomSheetDialogFragment.show(
                    ((AppCompatActivity) getActivity()).getSupportFragmentManager(),
                    bottomSheetDialogFragment.getTag()
                );
            }
        }
    }

    /**
     * Turns pulls past the list edges into loads. At the top a pull down beyond 120px loads the
     * day after selectedDayPosition into the past; at the bottom a drag beyond 250px either way
     * refreshes today or loads the next newer day. On an empty or hidden list an upward drag acts
     * like the bottom case and a downward one reloads the current day.
     */
    private class EventsListTouchListener implements View.OnTouchListener {

        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP = 120;
        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM = 250;
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            // Touches during a pinch are left to the scaling gesture.
            if (!timelineListView.isScaling()) {
                int firstVisibleItem = findFirstVisiblePosition();
                boolean onEmptyList = timelineListView.getVisibility() != View.VISIBLE
                    || timelineListView.getCount() <= 0;
                boolean onTop = false;
                boolean onBottom = false;
                if (!onEmptyList) {
                    onTop = firstVisibleItem == 0
                        && timelineListView.getChildAt(0) != null
                        && timelineListView.getChildAt(0).getTop() == 0;
                    // At the bottom only when the last adapter item is visible and its bottom edge
                    // lies within the list's height.
                    onBottom = timelineListView.getLastVisiblePosition() == timelineListView.getAdapter()
                        .getCount() - 1
                        && timelineListView.getChildAt(timelineListView.getChildCount() - 1)
                        .getBottom() <= timelineListView.getHeight();
                }

                if (onTop || onBottom || onEmptyList) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The drag distance is measured from this point, which is recorded
                            // only while the list is at an edge or empty.
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float deltaY = event.getY() - downY;
                            if (deltaY != 0) {
                                if (onTop && deltaY > OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP) {
                                    if (!isLoading) {
                                        loadEvents(Load.PREVIOUS, selectedDayPosition + 1);
                                    }
                                } else if (onBottom && Math.abs(deltaY) > OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM) {
                                    if (!isLoading) {
                                        // cases when today tab is selected
                                        if (selectedDayPosition == 0) {
                                            loadEvents(Load.TODAY_REFRESH, selectedDayPosition);
                                        } else {
                                            loadEvents(Load.NEXT, selectedDayPosition - 1);
                                        }
                                    }
                                } else if (onEmptyList) {
                                    if (!isLoading) {
                                        if (deltaY < 0) {
                                            if (selectedDayPosition == 0) {
                                                loadEvents(Load.TODAY_REFRESH, selectedDayPosition);
                                            } else {
                                                loadEvents(Load.NEXT, selectedDayPosition - 1);
                                            }
                                        } else {
                                            // With selectedDayPosition 3 this becomes 2 and day 3
                                            // is loaded, and onEventsLoaded then sets it back to
                                            // 3, so the same day is reloaded as a PREVIOUS load.
                                            selectedDayPosition--;
                                            loadEvents(Load.PREVIOUS, selectedDayPosition + 1);
                                        }
                                    }
                                }
                            }
                    }
                }

                // Touches are consumed only on an empty list, so a list with rows still scrolls
                // normally.
                consumed = onEmptyList;
            }
            return consumed;
        }
    }

    /**
     * Keeps the day strip in step with the timeline: while the list scrolls, the checked date
     * follows the top row, and once scrolling stops for 150ms the strip centers on the selected
     * day.
     */
    private class TimelineScrollListener implements AbsListView.OnScrollListener {
        private static final int SCROLL_DELAY_MILLIS = 150;
        Runnable scrollRunnable;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (timelineListView.isScaling()
                || timelineAdapter.getCount() <= 0
                || daysListView.getCheckedItemPosition() == HListView.INVALID_POSITION)
                return;
            if (scrollState == SCROLL_STATE_IDLE) {
                // A pending recenter is cancelled first so only the last stop in a burst of
                // scrolls moves the strip.
                daysListView.removeCallbacks(scrollRunnable);
                daysListView.postDelayed(scrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The strip position of a day is count - 1 - day; with count 100, day 3 is
                        // position 96. The centering offset uses the width of strip child 1, so at
                        // least two dates must be laid out.
                        int currentPosition = daysAdapter.getCount() - 1 - selectedDayPosition;
                        daysListView.smoothScrollToPositionFromLeft(
                            currentPosition,
                            (daysListView.getWidth() - daysListView.getChildAt(1).getWidth()) / 2
                        );
                    }
                }, SCROLL_DELAY_MILLIS);

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (timelineListView.isScaling()) return;
            try {
                if (timelineAdapter != null && daysListView != null && daysAdapter != null) {
                    if (timelineAdapter.getCount() > 0 && daysListView.getCheckedItemPosition() != HListView.INVALID_POSITION) {
                        int timelinePosition = timelineAdapter.getDayPosition(findFirstVisiblePosition());
                        // Checked strip position p stands for day count - p - 1; when that differs
                        // from the top row's day, the selection is updated and the strip is moved
                        // on the next frame.
                        if (timelinePosition != daysListView.getCount() - daysListView.getCheckedItemPosition() - 1) {
                            selectedDayPosition = timelinePosition;
                            daysListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    int currentPosition = daysAdapter.getCount() - 1 - selectedDayPosition;
                                    daysListView.setItemChecked(currentPosition, true);
                                    daysListView.smoothScrollToPositionFromLeft(
                                        currentPosition,
                                        (daysListView.getWidth() - daysListView.getChildAt(1).getWidth()) / 2
                                    );
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // An exception during the sync, such as reading a row at position -1, is printed
                // and ignored, leaving the strip unchanged.
                e.printStackTrace();
            }
        }
    }

    private class DayItemClickListener implements it.sephiroth.android.library.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
            // Turns the tapped strip position into a day; with count 100, tapping position 97
            // selects day 2. The scroll offset estimates one date's width as the strip width
            // divided by the visible children, then a NEW load replaces all rows with that day.
            selectedDayPosition = daysAdapter.getCount() - position - 1;
            daysListView.smoothScrollToPositionFromLeft(
                position,
                daysListView.getWidth() / 2 - daysListView.getWidth() / daysListView.getChildCount() / 2
            );
            loadEvents(Load.NEW, selectedDayPosition);
        }
    }

    private class EventsLoadListener implements UnitEventsUtils.EventsCallbacks {
        private final long from;
        private final long to;
        private final Load type;
        private final int loadDayPosition;

        /**
         * @param from  in seconds
         * @param to    in seconds
         * @param type  load next or previous or from today
         */
        public EventsLoadListener(long from, long to, int loadDayPosition, Load type) {
            this.from = from * 1000; // milliseconds
            this.to = to * 1000; // milliseconds
            this.type = type;
            this.loadDayPosition = loadDayPosition;
        }

        /**
         * Builds pairs using the list's current time step so the new day matches the zoom level.
         * It records the loaded day as selected and stores its start time, then adds the result on
         * the UI thread.
         */
        @Override
        public void onEventsLoaded(List<Event> events) {
            List<PairTime> result = UnitEventsUtils.generateTimelineItems(
                events, from, to, timelineListView.getTimeStep()
            );
            selectedDayPosition = loadDayPosition;
            dayTimeFrom.put(selectedDayPosition, from);

            runOnUiThread(new LoadingResultRunnable(result, selectedDayPosition, type));
        }
    }

    /**
     * Holds the unit passed to loadEvents, so a later updateUnit does not change which unit this
     * load queries.
     */
    private class LoadRunnable implements Runnable {
        private final Load type;
        private final Unit unit;
        private final int loadDayPosition;

        public LoadRunnable(Unit unit, int loadDayPosition, Load type) {
            this.type = type;
            this.unit = unit;
            this.loadDayPosition = loadDayPosition;
        }

        @Override
        public void run() {
            // The interval of the day loadDayPosition days back, for example getEventInterval(-2)
            // for two days ago, given in seconds as EventsLoadListener expects.
            long[] interval = TimeUtils.getEventInterval(loadDayPosition * -1);
            List<ShortEvent> shortEvents = UnitEventsUtils.getEventsNames(unit.getSensorPlugin().getProperties());
            shortEvents = UnitEventsUtils.getAvailableShortEvents(shortEvents);
            UnitEventsUtils.loadTimelineEvents(
                getActivity(), unit,
                interval[0], interval[1],
                shortEvents,
                new EventsLoadListener(interval[0], interval[1], loadDayPosition, type)
            );
        }
    }

    /**
     * Finishes a load on the UI thread: progress is hidden before the day is added, which keeps
     * the empty-list check in showProgress consistent, then loading is unlocked and scaling
     * re-enabled. NEXT days go to the bottom and every other type to the top, except that a day
     * already shown is updated in place.
     */
    private class LoadingResultRunnable implements Runnable {
        private final List<PairTime> pairs;
        private final int selectedDayPosition;
        private final Load type;

        public LoadingResultRunnable(List<PairTime> pairs, int selectedDayPosition, Load type) {
            this.pairs = pairs;
            this.selectedDayPosition = selectedDayPosition;
            this.type = type;
        }

        @Override
        public void run() {
            showProgress(type, false);
            isLoading = false;
            if (timelineListView != null) {
                timelineListView.setScalable(true);
            }

            boolean addToTop = true;
            timelineAdapter.add(pairs, selectedDayPosition, type == Load.NEXT ? false : addToTop);
            timelineAdapter.notifyDataSetChanged();
        }
    }

    private class FilterBottomSheetListener implements FilterBottomSheetFragment.Callback {
        @Override
        public void onDone(ShortEvent[] shortEvents, boolean isNeedToClearCheckedEvents) {
            if (isNeedToClearCheckedEvents) {
                // The new slots are stored and persisted first, then columns are redrawn and every
                // checked event is removed from the map, since its color and column may no longer
                // match.
                events = shortEvents;
                updateStatisticsViews();
                updateUnitCustomProperty();
                timelineAdapter.setEventsTypes(events);
                ((MainActivity) getActivity()).removeTimelineEvent(true, -1);
                TimelineUtils.removeAllToneColor(assignedColors);
                clearAllMarkers();
                checkedEvents.clear();
                if (eventCacheWrapper != null) {
                    UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
                }
            }
        }
    }
}
