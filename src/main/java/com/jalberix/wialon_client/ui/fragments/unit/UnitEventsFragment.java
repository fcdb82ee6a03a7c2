/*
 * Shows one unit's history of trips, stops, parkings and fuel-level events as a list grouped by
 * day. Beside it is a horizontal strip of day offsets, where 0 is today and negative numbers are
 * past days. Picking a day, or pulling past the top or bottom of the list, sets mSelectedDayOffset
 * and calls loadEventsOfTheChosenDay. That method fetches the day's events on a worker thread and,
 * back on the UI thread, turns them into EventInfo rows that are added to an emptied list,
 * prepended, appended or refreshed, depending on the Load type. mEventInfos holds the rows and
 * EventsAdapter reads it live; scrolling the list moves the checked day in the strip. Tapping a
 * row asks MainActivity to draw it on the map, fetching packed track messages first for trips and
 * day summaries, and tapping the drawn row again clears it.
 */
package com.jalberix.wialon_client.ui.fragments.unit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.DaysAdapter;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.events.EventInfo;
import com.jalberix.wialon_client.ui.fragments.events.Load;
import com.jalberix.wialon_client.ui.views.PinnedSectionListView;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.maps.LatLngComp;
import com.jalberix.wialon_client.utils.maps.PolyUtil;
import com.wialon.core.MessagesLoader;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles item clicks and scrolling of the horizontal day strip; the events list gets its own
 * listener classes below.
 */
public class UnitEventsFragment extends BaseUnitFragment implements AdapterView.OnItemClickListener,
        AbsHListView.OnScrollListener {

    public static final int EVENT_TEXT_BIG = 17;
    public static final int EVENT_TEXT_SMALL = 10;
    /**
     * Argument keys written in onSaveInstanceState and read back when the view is rebuilt.
     */
    private static final String TAG_INIT = "init_tag";
    private static final String TAG_DAY_POSITION = "tag_day_position";
    /**
     * The initial strip holds this many past days plus today, from offset -100 to 0 inclusive.
     */
    private static final int DEFAULT_DAYS_COUNT = 100;
    /**
     * Number of older days inserted at the front of the strip each time it is scrolled to its
     * start.
     */
    private static final int ADDITIONAL_DAYS_COUNT = 50;
    /**
     * A day gets a summary row when it has at least this many trip or stop events.
     */
    private static final int TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER = 1;
    /**
     * Static, so every instance shares one lock; it guards the batch of inserts in onScroll.
     */
    private static Object mDaysAdapterMonitor = new Object();
    private PinnedSectionListView mEventsListView;
    /**
     * Rows of the events list in display order. EventsAdapter reads this field on each call, so
     * replacing the list in handleRefreshDayEvents is seen without rebinding the adapter.
     */
    private List<EventInfo> mEventInfos = new ArrayList<>();
    private DateFormat mDateFormat;
    private View mListEmptyView;
    private HListView mDaysListView;
    private DaysAdapter mDaysAdapter;
    private EventsListScrollChangedListener mScrollChangedListener;
    private View mHeaderProgress;
    private View mFooterProgress;
    private View mFooterProgressExtra;
    /**
     * Set from the start of a fetch until its results are applied on the UI thread; touch gestures
     * and day clicks start no new load while it is set.
     */
    private boolean mIsLoadingEvents;
    /**
     * Strip item count at the last extension, so one scroll position cannot trigger a second batch
     * of inserts.
     */
    private int mPrevTotalItemCount;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Short time-unit words passed to the duration formatter.
     */
    private String[] intervalPhrases;
    private Unit mUnit;
    private LinearLayout mProgressContainer;
    private EventsAdapter mEventsAdapter;
    /**
     * Day offset being shown or loaded: 0 is today, -1 yesterday and so on;
     * loadEventsOfTheChosenDay fetches nothing for positive values.
     */
    private int mSelectedDayOffset;
    private int mMetricColor;
    private int mSummaryMetricColor;
    /**
     * List position of the checked event row, or -1 when none; handlePreviousDayEvents shifts it
     * when rows are prepended above it.
     */
    private int mCheckedEventPosition = -1;
    /**
     * Single event last sent to the map; handlePressingSelectedEvent and
     * handlePressingSelectedEvents each set one of these two fields and null the other.
     */
    private Event mDrawEvent;
    /**
     * Trip list of the day summary last sent to the map, compared by identity on the next tap.
     */
    private List<Event> mDrawEvents;

    /**
     * Switches the fragment to another unit by resetting selection and drawing state, installing a
     * fresh adapter, moving the strip back to today and reloading today's events. Before the views
     * exist, only the unit is stored.
     */
    @Override
    public void updateUnit(Unit unit) {
        mUnit = unit;
        if (mEventsListView != null) {
            // A fetch started for the previous unit leaves this flag set; clearing it lets the new
            // load and later gestures proceed.
            mIsLoadingEvents = false;
            enableDisableEventsList(true);
            mSelectedDayOffset = 0;
            mCheckedEventPosition = -1;
            mDrawEvent = null;
            mDrawEvents = null;
            initEventsAdapter();
            // Same add, setAdapter, remove sequence as in initEventsList, applied to the new
            // adapter.
            mEventsListView.addHeaderView(mHeaderProgress);
            mEventsListView.addFooterView(mFooterProgressExtra);
            mEventsListView.setAdapter(mEventsAdapter);
            mEventsListView.removeHeaderView(mHeaderProgress);
            mEventsListView.removeFooterView(mFooterProgressExtra);
            // Posted so the check and scroll run after the strip lays out; the position is (count
            // - 1) + offset, e.g. 100 for 101 days at offset 0.
            mDaysListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mDaysAdapter != null) {
                        int currentPosition = (mDaysAdapter.getCount() - 1) + mSelectedDayOffset;
                        mDaysListView.setItemChecked(currentPosition, true);
                        mDaysListView.setSelection(currentPosition);
                    }
                }
            });
            // Emptied before loading so getDayEventsOffset finds no row for today and the NEW load
            // actually fetches.
            mEventInfos.clear();
            loadEventsOfTheChosenDay(Load.NEW);
        }
    }

    /**
     * Clears the checked row and the drawn event state without reloading, for when the same unit
     * is picked again.
     */
    @Override
    public void reselectUnit(Unit unit) {
        if (mEventsListView != null) {
            mEventsListView.clearChoices();
            mCheckedEventPosition = -1;
            mDrawEvent = null;
            mDrawEvents = null;
            // Each row is also unchecked one by one after clearChoices.
            for (int i = 0; i < mEventsListView.getCount(); i++) {
                mEventsListView.setItemChecked(i, false);
            }
        }
    }

    /**
     * Reports the history tab to analytics each time it becomes visible.
     */
    public void onTabChanged(boolean isVisible) {
        if (isVisible) {
            getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.HISTORY);
        }
    }

    /**
     * Adds or removes the progress row above the list that shows while an older day loads.
     */
    private void showHideHeader(boolean isVisible) {
        if (isVisible) {
            mEventsListView.addHeaderView(mHeaderProgress);
        } else {
            mEventsListView.removeHeaderView(mHeaderProgress);
        }
    }

    /**
     * Shows progress while a newer day loads, choosing between a footer row inside the list and a
     * separate footer view.
     */
    private void showHideFooter(boolean isVisible) {
        if (isVisible) {
            // The footer row is used when the gap between the last visible child's bottom and the
            // list's bottom is no more than that child's height; e.g. height 800, child bottom 780
            // and child height 60 give a gap of 20, so the row is added.
            if (mEventsListView.getChildCount() != 0 &&
                    (mEventsListView.getHeight() - mEventsListView.getChildAt(mEventsListView.getChildCount() - 1).getBottom())
                            <= mEventsListView.getChildAt(mEventsListView.getChildCount() - 1).getHeight()) {
                mEventsListView.addFooterView(mFooterProgressExtra);
            } else {
                // Otherwise the separate footer view is shown and list scrolling is turned off
                // until the load ends.
                mFooterProgress.setVisibility(View.VISIBLE);
                mEventsListView.setScrollingEnabled(false);
            }
        } else {
            // Hiding undoes both variants, whichever one was used.
            mFooterProgress.setVisibility(View.GONE);
            mEventsListView.setScrollingEnabled(true);
            mEventsListView.removeFooterView(mFooterProgressExtra);
        }
    }

    /**
     * Builds the view. When the fragment kept its adapters and rows and TAG_INIT was written by
     * onSaveInstanceState, it rebinds them instead of fetching again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDateFormat = TimeUtils.getDeviceDefaultDateFormat(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        // isFirstInit is false only when the days adapter survived and the arguments carry
        // TAG_INIT.
        boolean isFirstInit = (mDaysAdapter != null && getArguments() != null && getArguments().getBoolean(TAG_INIT)) ? false
                : true;
        intervalPhrases = getResources().getStringArray(R.array.time_intervals_short);
        // Display density is used to size rows at 40 dp.
        mDisplayMetrics = getResources().getDisplayMetrics();
        // Colours for the metric parts of normal rows and of the summary row.
        mMetricColor = getResources().getColor(R.color.metric_color);
        mSummaryMetricColor = getResources().getColor(R.color.main_white);
        // Adapters must exist before initDaysList and initEventsList, which pass them to
        // setAdapter.
        if (isFirstInit) {
            initDaysAdapter();
            initEventsAdapter();
        }
        initDaysList(rootView);
        initEventsList(rootView);
        if (isFirstInit) {
            loadEventsOfTheChosenDay(Load.NEW);
        } else {
            // On reuse no fetch runs, so the empty view or the list is chosen from the rows
            // already kept.
            if (mEventInfos.size() == 0) {
                mListEmptyView.setVisibility(View.VISIBLE);
                mEventsListView.setVisibility(View.GONE);
            } else {
                mListEmptyView.setVisibility(View.GONE);
                mEventsListView.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Returns the index of the first row whose offset equals mSelectedDayOffset, or -1 when that
     * day has no rows; the result is used as a list position.
     */
    private int getDayEventsOffset() {
        int position = -1;
        for (int i = 0; i < mEventInfos.size(); i++) {
            if (mEventInfos.get(i).offset == mSelectedDayOffset) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * For today, when the fetch returned nothing or only fuel-level events, builds the ongoing
     * activity from the unit state held by the events service. The state counts only if its start
     * time is today. A trip or stop state yields a parking event at the state's start point,
     * followed by the state relabelled as a trip that ends at the server time. A parking state
     * gets its end set to the server time and is added. Nothing is added without the service or
     * the state.
     */
    private void addFirstNotFinishedEvent(List<Event> events) {
        if (getEventsService() != null) {
            UnitState state = getEventsService().getUnitsStates().get(mUnit.getId());
            if (state != null && state.from != null && TimeUtils.isToday(state.from.t)) {
                if (state.state == Event.STATE_TRIP || state.state == Event.STATE_STOP) {
                    Event parking = new Event(Event.STATE_PARKING);
                    parking.initPoints(state.from);
                    events.add(parking);
                    state.state = Event.STATE_TRIP;
                    state.to.t = Session.getInstance().getServerTime();
                    events.add(state);
                } else if (state.state == Event.STATE_PARKING) {
                    state.to.t = Session.getInstance().getServerTime();
                    events.add(state);
                }
            }
        }
    }

    /**
     * For today, when real events were loaded, joins the last loaded parking with the unit's
     * current state. A parking state stretches the last parking to the server time and sets its
     * start coordinates to the unit's current position when one is known. A trip or stop state
     * closes the last parking at the state's start time; e.g. a parking from 10:00 and a state
     * from 10:30 give a 30-minute parking, and the state is appended as a trip ending now. Nothing
     * changes when the list has no parking event.
     */
    private void addCurrentNotFinishedEvent(List<Event> events) {
        if (getEventsService() != null) {
            Event lastParking = findLastParking(events);
            UnitState state = getEventsService().getUnitsStates().get(mUnit.getId());
            if (state != null && state.from != null && TimeUtils.isToday(state.from.t) && lastParking != null) {
                if (state.state == Event.STATE_PARKING) {
                    // Both points are taken from getFrom(); to receives the current server time
                    // and from receives the current coordinates.
                    Event.Point from = lastParking.getFrom();
                    Event.Point to = lastParking.getFrom();
                    to.t = Session.getInstance().getServerTime();
                    UnitData.Position position = mUnit.getPosition();
                    if (position != null) {
                        from.y = position.getLatitude();
                        from.x = position.getLongitude();
                    }
                    lastParking.setFrom(from);
                    lastParking.setTo(to);
                } else if (state.state == Event.STATE_TRIP || state.state == Event.STATE_STOP) {
                    Event.Point to = lastParking.getFrom();
                    to.t = state.from.t;
                    lastParking.setTo(to);
                    // A zero or negative parking length, e.g. a parking from 10:00 and a state
                    // from 9:50, extends the parking to the server time and appends no trip.
                    if (lastParking.to.t - lastParking.from.t <= 0) {
                        to.t = Session.getInstance().getServerTime();
                        lastParking.setTo(to);
                    } else {
                        state.state = Event.STATE_TRIP;
                        state.to.t = Session.getInstance().getServerTime();
                        events.add(state);
                    }
                }
            }
        }
    }

    /**
     * Scans from the end, so the last parking in list order is returned; null when there is none.
     */
    private Event findLastParking(List<Event> events) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).state == Event.STATE_PARKING) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps trip and stop events in their order; these feed the summary row and its whole-day
     * track.
     */
    private List<Event> getTripEvents(List<Event> events) {
        List<Event> tripsEvents = new ArrayList<>();
        for (Event event : events) {
            if (event.state == Event.STATE_TRIP || event.state == Event.STATE_STOP) {
                tripsEvents.add(event);
            }
        }
        return tripsEvents;
    }

    /**
     * Shows or hides the loading indicator for the load type: NEW clears the rows and shows the
     * full progress container, PREVIOUS uses the header row, TODAY_REFRESH on an empty list uses
     * the progress container, and any other case uses the footer.
     */
    private void showHideEventsProgress(Load loadType, boolean isVisible) {
        if (isVisible) {
            mListEmptyView.setVisibility(View.GONE);
            mEventsListView.setVisibility(View.VISIBLE);
            if (loadType == Load.NEW) {
                mEventsListView.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.VISIBLE);
                // Cleared before the fetch, so for NEW loads the handlers append to an empty list.
                mEventInfos.clear();
                mEventsAdapter.notifyDataSetChanged();
            } else if (loadType == Load.PREVIOUS) {
                showHideHeader(true);
            } else if (loadType == Load.TODAY_REFRESH && mEventInfos.size() == 0) {
                mEventsListView.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.VISIBLE);
            } else {
                showHideFooter(true);
            }
        } else {
            // && binds tighter than ||, so this reads NEW or (TODAY_REFRESH with no rows). The
            // hide call comes before the handlers add rows, so the size test sees the rows as they
            // were when progress was shown.
            if (loadType == Load.NEW || loadType == Load.TODAY_REFRESH && mEventInfos.size() == 0) {
                mEventsListView.setVisibility(View.VISIBLE);
                mProgressContainer.setVisibility(View.GONE);
            } else {
                if (loadType == Load.PREVIOUS) {
                    showHideHeader(false);
                } else {
                    showHideFooter(false);
                }
            }
        }
    }

    /**
     * Fetches the events of mSelectedDayOffset and merges them into the rows in the way loadType
     * asks. Both lists stay disabled until the results are applied.
     */
    private void loadEventsOfTheChosenDay(final Load loadType) {
        if (mUnit == null) {
            return;
        }
        // Copied into a final local, so changes to the field while the fetch runs don't change
        // which day the results are filed under.
        final int selectedDayOffset = mSelectedDayOffset;
        // Offsets above 0 are future days and aren't fetched.
        if (selectedDayOffset > 0) {
            return;
        }
        int eventPosition = getDayEventsOffset();
        // A NEW load for a day already among the rows only scrolls to it and restores the checked
        // row, with no fetch.
        if (loadType == Load.NEW && eventPosition >= 0) {
            mEventsListView.setSelection(eventPosition);
            if (mCheckedEventPosition >= 0) {
                mEventsListView.setItemChecked(mCheckedEventPosition, true);
            }
        } else {
            // The day strip is disabled here as well and re-enabled in the callback.
            mIsLoadingEvents = true;
            enableDisableEventsList(false);
            mDaysListView.setEnabled(false);
            showHideEventsProgress(loadType, true);
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // getEventInterval gives the two time bounds passed to loadEvents for this day
                    // offset.
                    final long[] interval = TimeUtils.getEventInterval(selectedDayOffset);
                    UnitEventsUtils.loadEvents(mUnit, interval[0], interval[1], new UnitEventsUtils.EventsCallbacks() {
                        @Override
                        public void onEventsLoaded(final List<Event> events) {
                            // Results are applied on the UI thread because they touch views and
                            // the row list.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideEventsProgress(loadType, false);
                                    // Only today's list is completed with the unfinished event:
                                    // the whole state is used when the day holds nothing but
                                    // fuel-level events, and otherwise it is joined to the last
                                    // parking.
                                    if (selectedDayOffset == 0) {
                                        if (events.size() == 0 || (events.size() > 0 && isAllEventsLls(events))) {
                                            addFirstNotFinishedEvent(events);
                                        } else if (events.size() > 0) {
                                            addCurrentNotFinishedEvent(events);
                                        }
                                    }
                                    // Sorts by start time and puts fuel-level events ahead of
                                    // others with the same start time.
                                    Collections.sort(events, new Comparator<Event>() {
                                        @Override
                                        public int compare(Event lhs, Event rhs) {
                                            if (lhs.from.t == rhs.from.t) {
                                                if (lhs.state == Event.STATE_LLS) {
                                                    return -1;
                                                } else if (rhs.state == Event.STATE_LLS) {
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                            // The difference of start times is cast to int to form
                                            // the comparison result.
                                            return (int) (lhs.from.t - rhs.from.t);
                                        }
                                    });
                                    // Marks the first and last events so their rows hide the
                                    // divider above or below.
                                    if (events.size() > 0) {
                                        events.get(0).isFirstFinishedEvent = true;
                                        events.get(events.size() - 1).isLastFinishedEvent = true;
                                    }
                                    // NEW and any unlisted type go to handleNewDayEvents.
                                    if (loadType == Load.PREVIOUS) {
                                        handlePreviousDayEvents(selectedDayOffset, events);
                                    } else if (loadType == Load.NEXT) {
                                        handleNextDayEvents(selectedDayOffset, events);
                                    } else if (loadType == Load.TODAY_REFRESH) {
                                        handleRefreshDayEvents(selectedDayOffset, events);
                                    } else {
                                        handleNewDayEvents(selectedDayOffset, events);
                                    }
                                    mDaysListView.setEnabled(true);
                                    mIsLoadingEvents = false;
                                    enableDisableEventsList(true);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * True when every event is a fuel-level event, and also for an empty list.
     */
    private boolean isAllEventsLls(List<Event> events) {
        for (Event event : events) {
            if (event.state != Event.STATE_LLS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prepends an older day: a summary when it has trips or stops, then its events or one empty
     * row, then the header of the following day, which lands just above that day's rows already at
     * the top. On an empty list, a placeholder empty row for the following day is added first so
     * the header has something under it.
     */
    private void handlePreviousDayEvents(final int selectedDayOffset, List<Event> events) {
        if (mEventInfos.size() == 0) {
            mEventInfos.add(new EventInfo(1, selectedDayOffset + 1, null, new Event(Event.STATE_EMPTY)));
        }
        List<EventInfo> temp = new ArrayList<>();
        if (events.size() > 0) {
            List<Event> tripsEvents = getTripEvents(events);
            if (tripsEvents.size() >= TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER) {
                temp.add(new EventInfo(2, selectedDayOffset, null, tripsEvents, -1));
            }
            for (int i = 0; i < events.size(); i++) {
                temp.add(new EventInfo(1, selectedDayOffset, null, events.get(i)));
            }
        } else {
            temp.add(new EventInfo(1, selectedDayOffset, null, new Event(Event.STATE_EMPTY)));
        }
        temp.add(new EventInfo(0, selectedDayOffset + 1,
                TimeUtils.getDayInPast(selectedDayOffset + 1, mDateFormat), null));
        // Inserted at index 0, so existing rows keep their order below the new day.
        mEventInfos.addAll(0, temp);
        mEventsAdapter.notifyDataSetChanged();
        // E.g. a summary, three events and a header make five rows, so the scroll target is index
        // 4, the header, and a checked position of 2 becomes 7.
        final int position = temp.size() > 0 ? temp.size() - 1 : 0;
        if (mCheckedEventPosition >= 0) {
            mCheckedEventPosition = mCheckedEventPosition + temp.size();
        }
        // Posted so checking and scrolling happen after the list processes the data change; the
        // header is placed 10 px below where the first child's top was.
        mEventsListView.post(new Runnable() {
            @Override
            public void run() {
                if (mCheckedEventPosition >= 0) {
                    mEventsListView.setItemChecked(mCheckedEventPosition, true);
                }
                View v = mEventsListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                mEventsListView.setSelectionFromTop(position, top + 10);
            }
        });
    }

    /**
     * Appends a newer day: its header, a summary when it has trips or stops, then its events or
     * one empty row. On an empty list, a placeholder empty row for the day before is added first.
     */
    private void handleNextDayEvents(int selectedDayOffset, List<Event> events) {
        if (mEventInfos.size() == 0) {
            mEventInfos.add(new EventInfo(1, selectedDayOffset - 1, null, new Event(Event.STATE_EMPTY)));
        }
        mEventInfos.add(new EventInfo(0, selectedDayOffset,
                TimeUtils.getDayInPast(selectedDayOffset, mDateFormat), null));
        if (events.size() > 0) {
            List<Event> tripsEvents = getTripEvents(events);
            if (tripsEvents.size() >= TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER) {
                mEventInfos.add(new EventInfo(2, selectedDayOffset, null, tripsEvents, -1));
            }
            for (int i = 0; i < events.size(); i++) {
                mEventInfos.add(new EventInfo(1, selectedDayOffset, null, events.get(i)));
            }
        } else {
            mEventInfos.add(new EventInfo(1, selectedDayOffset, null, new Event(Event.STATE_EMPTY)));
        }
        mEventsAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes today after a pull at the bottom. Today's fresh events are appended after the rows
     * that are kept. With no events, an empty row is appended if any rows remain; otherwise the
     * empty view replaces the list.
     */
    private void handleRefreshDayEvents(int selectedDayOffset, List<Event> events) {
        List<EventInfo> temp = new ArrayList<>();
        for (EventInfo eventInfo : mEventInfos) {
            // Today's rows are dropped except its header and summary
            if (eventInfo.offset == 0 && eventInfo.type != 0 && eventInfo.type != 2) {
                continue;
            }
            temp.add(eventInfo);
        }
        // A new list object is assigned; the adapter reads the field on each call, so it sees the
        // replacement.
        mEventInfos = temp;
        if (events.size() > 0) {
            for (int i = 0; i < events.size(); i++) {
                mEventInfos.add(new EventInfo(1, selectedDayOffset, null, events.get(i)));
            }
        } else if (mEventInfos.size() > 0) {
            mEventInfos.add(new EventInfo(1, selectedDayOffset, null, new Event(Event.STATE_EMPTY)));
        } else {
            mListEmptyView.setVisibility(View.VISIBLE);
            mEventsListView.setVisibility(View.GONE);
        }
        mEventsAdapter.notifyDataSetChanged();
    }

    /**
     * Appends a freshly chosen day to the list that showHideEventsProgress emptied; no header row
     * is added here. With no events, the empty view is shown instead of the list.
     */
    private void handleNewDayEvents(int selectedDayOffset, List<Event> events) {
        if (events.size() > 0) {
            List<Event> tripsEvents = getTripEvents(events);
            if (tripsEvents.size() >= TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER) {
                mEventInfos.add(new EventInfo(2, selectedDayOffset, null, tripsEvents, -1));
            }
            for (int i = 0; i < events.size(); i++) {
                mEventInfos.add(new EventInfo(1, selectedDayOffset, null, events.get(i)));
            }
            mEventsAdapter.notifyDataSetChanged();
        } else {
            mListEmptyView.setVisibility(View.VISIBLE);
            mEventsListView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the strip with offsets -100 through 0, oldest first, so today is the last item and an
     * offset maps to position (count - 1) + offset; e.g. -3 maps to 97.
     */
    private void initDaysAdapter() {
        List<Integer> datesList = new ArrayList<>();
        for (int i = -DEFAULT_DAYS_COUNT; i <= 0; i++) {
            datesList.add(i);
        }
        mDaysAdapter = new DaysAdapter(getActivity(), R.layout.view_date, R.id.date_text, datesList);
        // Change notification is off; onScroll calls notifyDataSetChanged itself after its batch
        // of inserts.
        mDaysAdapter.setNotifyOnChange(false);
    }

    /**
     * Creates a new adapter over mEventInfos; when mActivity is null the previous adapter stays in
     * place.
     */
    private void initEventsAdapter() {
        if (mActivity != null) {
            mEventsAdapter = new EventsAdapter(mActivity);
        }
    }

    /**
     * Binds the strip to the days adapter, checks the selected day and scrolls to it.
     */
    private void initDaysList(View rootView) {
        mDaysListView = (HListView) rootView.findViewById(R.id.daysListView);
        // Stacked from the right so the newest day, the last item, sits at the right edge.
        mDaysListView.setStackFromRight(true);
        mDaysListView.setOnItemClickListener(this);
        mDaysListView.setAdapter(mDaysAdapter);
        mDaysListView.setOnScrollListener(this);
        mDaysListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mDaysListView.setSelector(R.drawable.view_day_selector);
        try {
            // A saved non-zero offset means a past day was shown. It is centred using width / 2
            // minus half of width / childCount, and childCount is kept at 1 or more to avoid
            // dividing by zero before layout.
            if (getArguments() != null && getArguments().getInt(TAG_DAY_POSITION, 0) != 0) {
                int currentPosition = (mDaysAdapter.getCount() - 1) + mSelectedDayOffset;
                mDaysListView.setItemChecked(currentPosition, true);
                mDaysListView.setSelectionFromLeft(currentPosition, mDaysListView.getWidth() / 2
                        - (mDaysListView.getWidth() / Math.max(1, mDaysListView.getChildCount())) / 2);
            } else {
                if (mDaysAdapter != null && mDaysListView != null) {
                    int currentPosition = (mDaysAdapter.getCount() - 1) + mSelectedDayOffset;
                    mDaysListView.setItemChecked(currentPosition, true);
                    mDaysListView.setSelection(currentPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Four times the default friction makes flings in the strip stop sooner.
        mDaysListView.setFriction(ViewConfiguration.getScrollFriction() * 4);
    }

    /**
     * Dims the events list to 30% opacity over 300 ms and disables it while a track is fetched;
     * hiding restores both.
     */
    private void showHideDrawProgress(boolean isVisible) {
        if (mEventsListView != null) {
            mEventsListView.setEnabled(!isVisible);
            int shortAnimTime = 300;
            mEventsListView.animate().setDuration(shortAnimTime).alpha(isVisible ? 0.3f : 1).setListener(null);
        }
    }

    /**
     * Only the events list is toggled; the day strip is enabled separately in
     * loadEventsOfTheChosenDay.
     */
    private void enableDisableEventsList(boolean isEnable) {
        mEventsListView.setEnabled(isEnable);
    }

    /**
     * Handles a tap on a single-event row. If the event is the one already drawn, by identity or
     * isEqual, and a row is checked, the row is unchecked, mDrawEvent is cleared, the map is
     * recentred on the unit and true is returned so the caller stops. Otherwise the event becomes
     * the drawn one, any drawn summary is forgotten and false is returned.
     */
    private boolean handlePressingSelectedEvent(Event event) {
        if (event == mDrawEvent || event.isEqual(mDrawEvent)) {
            if (mUnit != null && mCheckedEventPosition >= 0) {
                mEventsListView.setItemChecked(mCheckedEventPosition, false);
                mDrawEvent = null;
                mCheckedEventPosition = -1;
                UnitData.Position pos = mUnit.getPosition();
                if (pos != null) {
                    LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                    ((MainActivity) getActivity()).centerOnUnit(latLng, true);
                }
                return true;
            }
        }
        mDrawEvent = event;
        mDrawEvents = null;
        return false;
    }

    /**
     * Same toggle for a summary row, but the trip list must be the very same object as
     * mDrawEvents; a list with equal contents does not count.
     */
    private boolean handlePressingSelectedEvents(List<Event> events) {
        if (events == mDrawEvents && mUnit != null && mCheckedEventPosition >= 0) {
            mEventsListView.setItemChecked(mCheckedEventPosition, false);
            mDrawEvents = null;
            mCheckedEventPosition = -1;
            UnitData.Position pos = mUnit.getPosition();
            if (pos != null) {
                LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                ((MainActivity) getActivity()).centerOnUnit(latLng, true);
            }
            return true;
        }
        mDrawEvents = events;
        mDrawEvent = null;
        return false;
    }

    /**
     * Finds the list, progress and empty views, then installs the adapter and the scroll, touch
     * and click listeners.
     */
    private void initEventsList(View rootView) {
        LayoutInflater ltInflater = getActivity().getLayoutInflater();
        mProgressContainer = (LinearLayout) rootView.findViewById(R.id.progress_container);
        mListEmptyView = rootView.findViewById(R.id.empty_list);
        mEventsListView = (PinnedSectionListView) rootView.findViewById(R.id.pinned_list);
        // Inflated without a parent; showHideHeader and showHideFooter attach and detach them
        // during loads.
        mHeaderProgress = ltInflater.inflate(R.layout.view_listview_progress, null);
        mFooterProgressExtra = ltInflater.inflate(R.layout.view_listview_progress, null);
        mFooterProgress = rootView.findViewById(R.id.events_footer);
        // Header and footer are attached before setAdapter so they can be toggled later
        mEventsListView.addHeaderView(mHeaderProgress);
        mEventsListView.addFooterView(mFooterProgressExtra);
        mEventsListView.setAdapter(mEventsAdapter);
        mEventsListView.removeHeaderView(mHeaderProgress);
        mEventsListView.removeFooterView(mFooterProgressExtra);
        mScrollChangedListener = new EventsListScrollChangedListener();
        mEventsListView.setOnScrollListener(mScrollChangedListener);
        mEventsListView.setOnTouchListener(new EventsListTouchListener());
        // The empty view gets its own listener instance, so swipes on it can load neighbouring
        // days.
        mListEmptyView.setOnTouchListener(new EventsListTouchListener());
        mEventsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Row click: from the row's content, decides whether to draw a trip track, a whole-day
        // track or a single point, or to clear the current drawing.
        mEventsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Recorded first because the toggle helpers use it to uncheck the row.
                mCheckedEventPosition = mEventsListView.getCheckedItemPosition();
                if (mEventInfos != null && mEventInfos.size() > position) {
                    final Event event = mEventInfos.get(position).event;
                    final List<Event> tripEvents = mEventInfos.get(position).tripsEvents;
                    // Header rows have neither an event nor a trip list, so they are only checked.
                    if (event != null || (tripEvents != null && tripEvents.size() > 0)) {
                        // && binds tighter than ||: the event toggle applies only to rows without
                        // a trip list, and the summary toggle only to rows with one. A true result
                        // means the tap cleared the drawing.
                        if (event != null && handlePressingSelectedEvent(event) && tripEvents == null
                                || tripEvents != null && handlePressingSelectedEvents(tripEvents)) {
                            return;
                        } else {
                            ((MainActivity) getActivity()).collapseBottomMenu();
                            // Trips and summaries need a track from the server; other rows are
                            // drawn from their stored point.
                            if (tripEvents != null || event != null && event.state == Event.STATE_TRIP) {
                                showHideDrawProgress(true);
                                MessagesLoader loader = Session.getInstance().getMessagesLoader();
                                if (loader != null) {
                                    // A trip uses its own start and end times; a summary uses the
                                    // whole day that contains the first trip's start.
                                    long timeFrom = 0, timeTo = 0;
                                    if (event != null) {
                                        timeFrom = event.from.t;
                                        timeTo = event.to.t;
                                    } else if (tripEvents != null) {
                                        timeFrom = TimeUtils.getStartOfDaySeconds(tripEvents.get(0).from.t);
                                        timeTo = TimeUtils.getEndOfDaySeconds(tripEvents.get(0).from.t);
                                    }
                                    // Every outcome of the request ends by hiding the draw
                                    // progress on the UI thread, which re-enables the list.
                                    loader.getPackedMessages(mUnit.getId(), timeFrom, timeTo, new ResponseHandler() {
                                        @Override
                                        public void onSuccess(String response) {
                                            // Any response that is empty, not a JSON object or
                                            // without messages is reported as a drawing error.
                                            String packedData = UnitEventsUtils.getPackedMessages(response);
                                            if (packedData == null) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UIUtils.showError(getActivity(), getResources()
                                                                .getString(R.string.error_drawing_event));
                                                        showHideDrawProgress(false);
                                                    }
                                                });
                                                return;
                                            }
                                            // A non-empty string is decoded into track coordinates
                                            // before switching to the UI thread.
                                            if (!TextUtils.isEmpty(packedData)) {
                                                final LatLngComp trackCoordinates = PolyUtil.decode(packedData);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (event != null) {
                                                            getAnalytics().onTripInfoEvent(Analytics.TripInfoParam.TRIP);
                                                            event.trackCoordinates = trackCoordinates;
                                                            ((MainActivity) getActivity()).drawEvent(event);
                                                        } else {
                                                            getAnalytics().onTripInfoEvent(Analytics.TripInfoParam.DAY_TOTAL);
                                                            // A synthetic trip from the first trip's start to
                                                            // the last trip's end carries the day's whole track.
                                                            Event event = new Event(Event.STATE_TRIP, tripEvents.get(0).from,
                                                                    tripEvents.get(tripEvents.size() - 1).to);
                                                            event.trackCoordinates = trackCoordinates;
                                                            ((MainActivity) getActivity()).drawEvent(event);
                                                        }
                                                        showHideDrawProgress(false);
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UIUtils.showError(getActivity(), getResources()
                                                                .getString(R.string.error_drawing_event));
                                                        showHideDrawProgress(false);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(int errorCode, Throwable throwableError) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    UIUtils.showError(getActivity(), getResources()
                                                            .getString(R.string.error_drawing_event));
                                                    showHideDrawProgress(false);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // Without a messages loader, the draw fails with the same
                                    // error message.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                            showHideDrawProgress(false);
                                        }
                                    });
                                }
                            } else if (event != null && (event.state == Event.STATE_PARKING ||
                                    event.state == Event.STATE_LLS) && (event.from != null && (event.from.x != 0 || event.from.y != 0))) {
                                // Reached for parking and fuel-level rows whose start point isn't
                                // (0, 0); they are drawn from that point with no server request.
                                getAnalytics().onTripInfoEvent(Analytics.TripInfoParam.TRIP);
                                ((MainActivity) getActivity()).drawEvent(event);
                            }
                        }
                    }
                    // The tapped row ends up checked unless a toggle cleared the drawing and
                    // returned early.
                    mEventsListView.setItemChecked(position, true);
                }
            }
        });

    }

    /**
     * Marks the arguments so the next onCreateView reuses the kept adapters and rows. It also
     * stores the selected offset, which initDaysList reads back to choose between centring and
     * plain selection.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() != null) {
            getArguments().putBoolean(TAG_INIT, true);
            getArguments().putInt(TAG_DAY_POSITION, mSelectedDayOffset);
        }
    }

    /**
     * Day strip click: selects the day, resets the events list with a fresh adapter and scrolls
     * the strip to centre that day.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, final long id) {
        // Strip items are the offsets themselves, so the item becomes the new mSelectedDayOffset.
        mSelectedDayOffset = (Integer) adapterView.getItemAtPosition(position);
        initEventsAdapter();
        mEventsListView.addHeaderView(mHeaderProgress);
        mEventsListView.addFooterView(mFooterProgressExtra);
        mEventsListView.setAdapter(mEventsAdapter);
        mEventsListView.removeHeaderView(mHeaderProgress);
        mEventsListView.removeFooterView(mFooterProgressExtra);
        int currentPosition = (mDaysAdapter.getCount() - 1) + mSelectedDayOffset;
        mDaysListView.setItemChecked(currentPosition, true);
        // Centring divides by the child count; an exception from that call, including one from
        // zero children, is caught and printed.
        try {
            mDaysListView.smoothScrollToPositionFromLeft(currentPosition, mDaysListView.getWidth() / 2
                    - (mDaysListView.getWidth() / mDaysListView.getChildCount()) / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While a load is running, the new day is selected but not fetched.
        if (!mIsLoadingEvents) {
            loadEventsOfTheChosenDay(Load.NEW);
        }
    }

    @Override
    public void onScrollStateChanged(AbsHListView view, int scrollState) {

    }

    /**
     * Extends the strip with older days when it is scrolled to its start. 50 offsets are inserted
     * at index 0, each older than the last, so the order stays oldest first; e.g. with 101 items,
     * -101 to -150 go in and -150 ends up first. The selection then moves forward by 50 to keep
     * the same days on screen, and the checked day is recomputed because positions shifted.
     */
    @Override
    public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean isScrolledToTheFirstItem;
        synchronized (mDaysAdapterMonitor) {
            // Counts as being at the start when the first visible index is no larger than the
            // number of visible items.
            isScrolledToTheFirstItem = (firstVisibleItem - visibleItemCount) <= 0;
            // Comparing with the previous total stops one count from triggering a second batch.
            if (isScrolledToTheFirstItem && mPrevTotalItemCount != totalItemCount) {
                mPrevTotalItemCount = totalItemCount;
                for (int i = 0; i < ADDITIONAL_DAYS_COUNT; i++) {
                    mDaysAdapter.insert(-(totalItemCount + i), 0);
                }
                mDaysAdapter.notifyDataSetChanged();
                mDaysListView.setSelection(firstVisibleItem + ADDITIONAL_DAYS_COUNT);
                mDaysListView.setItemChecked((mDaysAdapter.getCount() - 1) + mSelectedDayOffset, true);
            }
        }
    }

    /**
     * Before a pull at the top, points the offset at the day before the earliest row; e.g. a first
     * row at offset -2 gives -3.
     */
    private void correctPrevSelectedDayOffset() {
        if (mEventInfos.size() > 0) {
            mSelectedDayOffset = mEventInfos.get(0).offset;
            mSelectedDayOffset -= 1;
        }
    }

    /**
     * Before a pull at the bottom, points the offset at the day after the newest offset among rows
     * without an event, falling back to the last row's offset, and caps the result at 0. E.g. such
     * rows at -3 and -2 give -1, and 0 gives 1, which is capped back to 0.
     */
    private void correctNextSelectedDayOffset() {
        List<Integer> foundOffsets = new ArrayList<>();
        for (EventInfo eventInfo : mEventInfos) {
            if (eventInfo.event == null) {
                foundOffsets.add(eventInfo.offset);
            }
        }
        if (foundOffsets.size() > 0) {
            Collections.sort(foundOffsets);
            mSelectedDayOffset = foundOffsets.get(foundOffsets.size() - 1);
            mSelectedDayOffset += 1;
        } else if (mEventInfos.size() > 0) {
            mSelectedDayOffset = mEventInfos.get(mEventInfos.size() - 1).offset;
            mSelectedDayOffset += 1;
        }
        if (mSelectedDayOffset > 0) {
            mSelectedDayOffset = 0;
        }
    }

    /**
     * When the fragment is hidden, clears the checked row and drawn event state, and recentres the
     * map on the unit unless the secondary menu is on its timeline tab.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (!menuVisible && getActivity() != null) {
            if (mEventsListView != null) {
                mEventsListView.clearChoices();
                mDrawEvent = null;
                mDrawEvents = null;
                mCheckedEventPosition = -1;
                for (int i = 0; i < mEventsListView.getCount(); i++) {
                    mEventsListView.setItemChecked(i, false);
                }
                SecondaryMenuFragment fragment = ((MainActivity) getActivity()).getSecondaryMenuFragment();
                if (mUnit != null && fragment.getCurrentTab() != SecondaryMenuFragment.TAB_TIMELINE_POSITION) {
                    UnitData.Position pos = mUnit.getPosition();
                    if (pos != null) {
                        LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                        ((MainActivity) getActivity()).centerOnUnit(latLng, true);
                    }
                }
            }
        }
    }

    /**
     * Fills an address view for a point, from the cache when present, otherwise blanked and
     * resolved asynchronously. A point at (0, 0) is skipped, so the view keeps its earlier text.
     */
    private void setAddress(final LatLng latLng, TextView view, final View parentView) {
        if (latLng.longitude != 0.0 || latLng.latitude != 0.0) {
            if (AddressUtils.UiAddressesCache.get(latLng) != null) {
                view.setText(AddressUtils.UiAddressesCache.get(latLng));
            } else {
                view.setText("");
                // The view may be recycled for another row by the time the address arrives, so the
                // callback looks up a text view by its LatLng tag inside the row view instead of
                // writing to this one; a row now showing other coordinates isn't found.
                AddressUtils.resolveAddress(latLng, mUnit, new AddressUtils.AddressCallback() {
                    @Override
                    public void onAddressResolved(final LatLng latLng, Unit unit, final Spanned address) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (parentView != null) {
                                    TextView textView = (TextView) parentView.findViewWithTag(latLng);
                                    if (textView != null && mEventsAdapter != null) {
                                        textView.setText(address);
                                        mEventsAdapter.notifyDataSetChanged();
                                        // The address is cached only when a matching view was
                                        // found.
                                        AddressUtils.UiAddressesCache.put(latLng, address);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Keeps the day strip in step with the events list: while scrolling, the first visible row's
     * day becomes the checked day, and shortly after scrolling stops the strip is re-centred on
     * it.
     */
    private class EventsListScrollChangedListener implements AbsListView.OnScrollListener {

        private static final int SCROLL_DELAY_MILLIS = 150;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Does nothing when there are no rows or no day is checked in the strip.
            if (mEventInfos.size() > 0 && mDaysListView.getCheckedItemPosition() != HListView.INVALID_POSITION) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Waits 150 ms after the list comes to rest. The first visible row's offset
                    // gives the strip position, and the second child's width serves as the item
                    // width for centring.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int currentPosition = (mDaysAdapter.getCount() - 1) + mEventInfos.get(mEventsListView.getFirstVisiblePosition()).offset;
                                mDaysListView.smoothScrollToPositionFromLeft(currentPosition, (mDaysListView.getWidth()
                                        - mDaysListView.getChildAt(1).getWidth()) / 2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, SCROLL_DELAY_MILLIS);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                if (mEventInfos.size() > 0 && mDaysListView.getCheckedItemPosition() != HListView.INVALID_POSITION) {
                    // The strip item is converted through toString and Integer.valueOf to compare
                    // it with the row's offset.
                    if (mEventInfos.get(mEventsListView.getFirstVisiblePosition()).offset != Integer.valueOf(mDaysListView.getAdapter().
                            getItem(mDaysListView.getCheckedItemPosition()).toString())) {
                        // Only when the first visible row belongs to another day is
                        // mSelectedDayOffset updated and the strip moved.
                        mSelectedDayOffset = mEventInfos.get(mEventsListView.getFirstVisiblePosition()).offset;
                        mDaysListView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int currentPosition = (mDaysAdapter.getCount() - 1) + mSelectedDayOffset;
                                    mDaysListView.setItemChecked(currentPosition, true);
                                    mDaysListView.smoothScrollToPositionFromLeft(currentPosition, (mDaysListView.getWidth()
                                            - mDaysListView.getChildAt(1).getWidth()) / 2);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns over-scroll gestures into loads: a downward pull at the top loads the day before, a
     * long drag at the bottom loads the next day or refreshes today, and a swipe on an empty list
     * loads in either direction.
     */
    private class EventsListTouchListener implements View.OnTouchListener {

        /**
         * Pixel distances a drag must exceed at the top and at the bottom.
         */
        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP = 120;
        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM = 250;

        /**
         * Set on ACTION_DOWN and cleared once a load starts, so one gesture starts at most one
         * load.
         */
        private boolean actionDown;
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isEmptyListEvents;
            boolean isTopOfEventsList;
            boolean isBottomOfEventsList = false;
            int firstVisibleItem = mEventsListView.getFirstVisiblePosition();
            // Empty means the list is hidden or has no items, which also covers touches on the
            // empty view.
            isEmptyListEvents = mEventsListView.getVisibility() == View.VISIBLE && mEventsListView.getCount() > 0 ? false : true;
            if (!isEmptyListEvents) {
                // At the top only when the first item is visible and its top is exactly 0.
                isTopOfEventsList = firstVisibleItem == 0 && (mEventsListView.getChildAt(0) != null && mEventsListView.getChildAt(0).getTop() == 0);
                // At the bottom when the adapter's last item is visible and its bottom is within
                // the list height.
                if (mEventsListView.getLastVisiblePosition() == mEventsListView.getAdapter().getCount() - 1
                        && mEventsListView.getChildAt(mEventsListView.getChildCount() - 1).getBottom() <= mEventsListView.getHeight()) {
                    isBottomOfEventsList = true;
                }
            } else {
                isTopOfEventsList = false;
            }
            // Touches are tracked only while the list is at an edge or empty.
            if (isTopOfEventsList || isBottomOfEventsList || isEmptyListEvents) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        actionDown = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positive deltaY means the finger moved down; e.g. a down at 400 and a
                        // move at 530 give 130, past the 120 px top threshold.
                        float deltaY = event.getY() - downY;
                        if (deltaY != 0) {
                            if (isTopOfEventsList && (deltaY > OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP)) {
                                if (!mIsLoadingEvents && actionDown) {
                                    correctPrevSelectedDayOffset();
                                    loadEventsOfTheChosenDay(Load.PREVIOUS);
                                    actionDown = false;
                                }
                            } else if (isBottomOfEventsList && Math.abs(deltaY) > OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM) {
                                // The bottom branch uses the absolute distance, so a drag of more
                                // than 250 px in either direction counts.
                                if (!mIsLoadingEvents && actionDown) {
                                    correctNextSelectedDayOffset();
                                    // When the next offset is today and today's rows are already
                                    // last, today is refreshed instead of being appended again.
                                    if (mSelectedDayOffset == 0 && mEventInfos.size() > 0 &&
                                            mEventInfos.get(mEventInfos.size() - 1).offset == 0) {
                                        loadEventsOfTheChosenDay(Load.TODAY_REFRESH);
                                    } else {
                                        loadEventsOfTheChosenDay(Load.NEXT);
                                    }
                                    actionDown = false;
                                }
                            } else if (isEmptyListEvents && !mIsLoadingEvents && actionDown) {
                                // On an empty list, an upward swipe moves to the next day, or
                                // refreshes today at offset 0, and a downward swipe moves to the
                                // previous day.
                                if (deltaY < 0) {
                                    if (mSelectedDayOffset == 0) {
                                        loadEventsOfTheChosenDay(Load.TODAY_REFRESH);
                                    } else {
                                        mSelectedDayOffset = mSelectedDayOffset + 1;
                                        loadEventsOfTheChosenDay(Load.NEXT);
                                    }
                                } else {
                                    mSelectedDayOffset = mSelectedDayOffset - 1;
                                    loadEventsOfTheChosenDay(Load.PREVIOUS);
                                }
                                actionDown = false;
                            }
                        }
                        break;
                }
            }
            // Returns true only for an empty list, consuming the gesture; otherwise the list
            // scrolls normally.
            return !isEmptyListEvents ? false : true;
        }
    }

    /**
     * Adapter over mEventInfos that renders header, summary, parking, trip, stop, fuel-level and
     * empty rows, with a view holder class for each kind that has bound fields.
     */
    private class EventsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        private LayoutInflater mInflater;
        private DateFormat mTimeFormat;

        public EventsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(context);
        }

        @Override
        public int getCount() {
            return mEventInfos.size();
        }

        /**
         * Items are their own positions; click handling reads mEventInfos directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        /**
         * Only day headers stay pinned at the top while scrolling.
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == -1;
        }

        // -1 for day headers, -2 for day summaries, otherwise the event state
        @Override
        public int getItemViewType(int position) {
            // A row with neither an event nor a trip list is a header, a trip list makes it a
            // summary, and otherwise the event's state is the type.
            return mEventInfos.get(position).event == null && mEventInfos.get(position).tripsEvents == null ?
                    -1 : mEventInfos.get(position).tripsEvents != null ? -2 : mEventInfos.get(position).event.state;
        }

        /**
         * Recycles convertView for the row's type and binds it through its view holder, inflating
         * and tagging a new one when none is given.
         */
        @Override
        public View getView(int listPosition, View convertView, ViewGroup parent) {
            View view = null;
            if (getItemViewType(listPosition) == -1) {
                ViewHolderHeader holderHeader;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.view_event_header, null);
                    holderHeader = new ViewHolderHeader();
                    holderHeader.text1 = (TextView) convertView.findViewById(R.id.event_header_text);
                    convertView.setTag(holderHeader);
                } else {
                    holderHeader = (ViewHolderHeader) convertView.getTag();
                }
                holderHeader.offset = mEventInfos.get(listPosition).offset;
                holderHeader.text1.setText(mEventInfos.get(listPosition).text);
                view = convertView;
            } else if (getItemViewType(listPosition) == -2) {
                ViewHolderSummary holderSummary;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.view_event_summary, null);
                    // 40 dp converted to pixels with rounding; e.g. density 2.0 gives 80 px, and
                    // 1.5 gives 60.5, which the cast turns into 60.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            (int) (40 * mDisplayMetrics.density + 0.5f)));
                    holderSummary = new ViewHolderSummary();
                    holderSummary.tripsSummaryTime = (TextView) convertView.findViewById(R.id.trips_summary_time);
                    holderSummary.tripsSummaryMileage = (TextView) convertView.findViewById(R.id.trips_summary_mileage);
                    holderSummary.parkingSummaryTime = (TextView) convertView.findViewById(R.id.parking_summary_time);
                    convertView.setTag(holderSummary);
                } else {
                    holderSummary = (ViewHolderSummary) convertView.getTag();
                }
                long summaryTripsTimeMin = 0;
                double summaryTripsMileage = 0;
                String mileageMetric = "";
                List<Event> events = mEventInfos.get(listPosition).tripsEvents;
                for (Event event : events) {
                    if (event.from != null && event.to != null) {
                        // Whole minutes per trip, truncated; e.g. 150 s adds 2 minutes. Trips
                        // missing either point are skipped.
                        summaryTripsTimeMin += (event.to.t - event.from.t) / 60;
                        // The distance text is split on a space: the number before it is summed,
                        // and the unit after it is taken from the first trip counted.
                        summaryTripsMileage += Double.valueOf(event.getDistanceWithMetric().split(" ")[0]);
                        if (TextUtils.isEmpty(mileageMetric)) {
                            mileageMetric = event.getDistanceWithMetric().split(" ")[1];
                        }
                    }
                }
                // Parking time is what remains of the day: 1440 minutes for a past day, or the
                // minutes elapsed today minus one, less the trip minutes; e.g. 90 trip minutes on
                // a past day leave 1350.
                long summaryParkingTimeMin = (mEventInfos.get(listPosition).offset == 0
                        ? TimeUtils.getTodayLastsMinutes() - 1 : 1440L) - summaryTripsTimeMin;
                holderSummary.tripsSummaryTime.setText(UnitEventsUtils.getFormattedEventDuration(summaryTripsTimeMin * 60,
                        intervalPhrases, mSummaryMetricColor));
                // Mileage is printed with two decimals followed by the unit.
                holderSummary.tripsSummaryMileage.setText(UnitEventsUtils.getFormattedEventDistance(String.format("%.2f", summaryTripsMileage) + " " + mileageMetric, mSummaryMetricColor));
                holderSummary.parkingSummaryTime.setText(UnitEventsUtils.getFormattedEventDuration(summaryParkingTimeMin * 60,
                        intervalPhrases, mSummaryMetricColor));
                view = convertView;
            } else if (getItemViewType(listPosition) == Event.STATE_PARKING) {
                ViewHolderParking holderParking;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.view_event_parking, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            (int) (40 * mDisplayMetrics.density + 0.5f)));
                    holderParking = new ViewHolderParking();
                    holderParking.parkingTime = (TextView) convertView.findViewById(R.id.parking_time);
                    holderParking.parkingDuration = (TextView) convertView.findViewById(R.id.parking_duration);
                    holderParking.parkingDurationIcon = (ImageView) convertView.findViewById(R.id.parking_duration_icon);
                    holderParking.parkingAddress = (TextView) convertView.findViewById(R.id.parking_address);
                    convertView.setTag(holderParking);
                } else {
                    holderParking = (ViewHolderParking) convertView.getTag();
                }
                EventInfo parkingEventInfo = mEventInfos.get(listPosition);
                LatLng latLng = new LatLng(parkingEventInfo.event.from.y, parkingEventInfo.event.from.x);
                holderParking.offset = parkingEventInfo.offset;
                // The LatLng tag lets the setAddress callback find this address view later.
                holderParking.parkingAddress.setTag(latLng);
                // The same Point object for start and end marks a single-moment parking: the
                // duration is hidden, and the time is set but kept invisible so the row keeps its
                // layout space.
                if (parkingEventInfo.event.from == parkingEventInfo.event.to) {
                    holderParking.parkingDuration.setVisibility(View.GONE);
                    holderParking.parkingDurationIcon.setVisibility(View.GONE);
                    holderParking.parkingTime.setText(UnitEventsUtils.getFormattedEventTime(parkingEventInfo.event.from.t,
                            mTimeFormat, mMetricColor));
                    holderParking.parkingTime.setVisibility(View.INVISIBLE);
                } else {
                    holderParking.parkingTime.setVisibility(View.VISIBLE);
                    holderParking.parkingDuration.setVisibility(View.VISIBLE);
                    holderParking.parkingDurationIcon.setVisibility(View.VISIBLE);
                    holderParking.parkingTime.setText(UnitEventsUtils.getFormattedEventTime(parkingEventInfo.event.from.t,
                            mTimeFormat, mMetricColor));
                    // Without an end point, the duration and its icon are hidden.
                    if (parkingEventInfo.event.to != null) {
                        holderParking.parkingDuration.setVisibility(View.VISIBLE);
                        holderParking.parkingDurationIcon.setVisibility(View.VISIBLE);
                        holderParking.parkingDuration.setText(UnitEventsUtils.getFormattedEventDuration(parkingEventInfo.event.to.t
                                - parkingEventInfo.event.from.t, intervalPhrases, mMetricColor));
                    } else {
                        holderParking.parkingDuration.setVisibility(View.GONE);
                        holderParking.parkingDurationIcon.setVisibility(View.GONE);
                        holderParking.parkingDuration.setText("");
                    }
                }
                setAddress(latLng, holderParking.parkingAddress, convertView);
                // Dividers at the ends of the day's timeline are hidden on the first and last
                // events.
                if (parkingEventInfo.event.isFirstFinishedEvent) {
                    convertView.findViewById(R.id.above_divider).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.above_divider).setVisibility(View.VISIBLE);
                }
                if (parkingEventInfo.event.isLastFinishedEvent) {
                    convertView.findViewById(R.id.below_divider).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.below_divider).setVisibility(View.VISIBLE);
                }
                view = convertView;
            } else if (getItemViewType(listPosition) == Event.STATE_TRIP || getItemViewType(listPosition) == Event.STATE_STOP) {
                ViewHolderTrip holderTrip;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.view_event_trip, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            (int) (40 * mDisplayMetrics.density + 0.5f)));
                    holderTrip = new ViewHolderTrip();
                    holderTrip.tripTime = (TextView) convertView.findViewById(R.id.trip_time);
                    holderTrip.tripDuration = (TextView) convertView.findViewById(R.id.trip_duration);
                    holderTrip.tripMileage = (TextView) convertView.findViewById(R.id.trip_mileage);
                    holderTrip.tripAvgSpeed = (TextView) convertView.findViewById(R.id.trip_avg_speed);
                    convertView.setTag(holderTrip);
                } else {
                    holderTrip = (ViewHolderTrip) convertView.getTag();
                }
                EventInfo tripEventInfo = mEventInfos.get(listPosition);
                LatLng latLng = new LatLng(tripEventInfo.event.from.y, tripEventInfo.event.from.x);
                holderTrip.offset = tripEventInfo.offset;
                holderTrip.tripTime.setTag(latLng);
                holderTrip.tripTime.setText(UnitEventsUtils.getFormattedEventTime(tripEventInfo.event.from.t,
                        mTimeFormat, mMetricColor));
                holderTrip.tripDuration.setText(UnitEventsUtils.getFormattedEventDuration(
                        tripEventInfo.event.to.t - tripEventInfo.event.from.t, intervalPhrases, mMetricColor));
                holderTrip.tripMileage.setText(UnitEventsUtils.getFormattedEventDistance(
                        tripEventInfo.event.getDistanceWithMetric(), mMetricColor));
                holderTrip.tripAvgSpeed.setText(UnitEventsUtils.getFormattedEventSpeed(
                        tripEventInfo.event.getAvgSpeedWithMetric(), mMetricColor));
                if (tripEventInfo.event.isFirstFinishedEvent) {
                    convertView.findViewById(R.id.above_divider).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.above_divider).setVisibility(View.VISIBLE);
                }
                if (tripEventInfo.event.isLastFinishedEvent) {
                    convertView.findViewById(R.id.below_divider).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.below_divider).setVisibility(View.VISIBLE);
                }
                view = convertView;
            } else if (getItemViewType(listPosition) == Event.STATE_LLS) {
                ViewHolderLls holderLls;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.view_event_lls, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            (int) (40 * mDisplayMetrics.density + 0.5f)));
                    holderLls = new ViewHolderLls();
                    holderLls.llsTime = (TextView) convertView.findViewById(R.id.lls_time);
                    holderLls.llsFilled = (TextView) convertView.findViewById(R.id.lls_filled);
                    holderLls.llsAddress = (TextView) convertView.findViewById(R.id.lls_address);
                    holderLls.llsIcon = (ImageView) convertView.findViewById(R.id.event_icon);
                    convertView.setTag(holderLls);
                } else {
                    holderLls = (ViewHolderLls) convertView.getTag();
                }
                EventInfo eventInfo = mEventInfos.get(listPosition);
                holderLls.offset = eventInfo.offset;
                holderLls.llsTime.setText(UnitEventsUtils.getFormattedEventTime(eventInfo.event.from.t,
                        mTimeFormat, mMetricColor));
                holderLls.llsFilled.setText(UnitEventsUtils.getFormattedEventLls(eventInfo.event.llsWithMetric,
                        mMetricColor));
                holderLls.llsIcon.setImageResource(eventInfo.event.isFillUp ? R.drawable.fuel : R.drawable.fuel_off);
                // The address comes from the end point, while the time shown comes from the start
                // point.
                LatLng latLng = new LatLng(eventInfo.event.to.y, eventInfo.event.to.x);
                holderLls.llsAddress.setTag(latLng);
                setAddress(latLng, holderLls.llsAddress, convertView);
                if (eventInfo.event.isFirstFinishedEvent) {
                    convertView.findViewById(R.id.above_divider).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.above_divider).setVisibility(View.VISIBLE);
                }
                if (eventInfo.event.isLastFinishedEvent) {
                    convertView.findViewById(R.id.below_divider).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.below_divider).setVisibility(View.VISIBLE);
                }
                view = convertView;
            } else if (getItemViewType(listPosition) == Event.STATE_EMPTY) {
                // Empty rows have fixed content and need no holder.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.view_event_empty, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            (int) (40 * mDisplayMetrics.density + 0.5f)));
                }
                view = convertView;
            }
            return view;
        }

        /**
         * Base for view holders; header, parking, trip and fuel-level binding record the bound
         * row's day offset here.
         */
        abstract class ViewHolder {
            int offset;
        }

        class ViewHolderHeader extends ViewHolder {
            TextView text1;
        }

        class ViewHolderSummary extends ViewHolder {
            TextView tripsSummaryTime;
            TextView tripsSummaryMileage;
            TextView parkingSummaryTime;
        }

        class ViewHolderParking extends ViewHolder {
            TextView parkingTime;
            TextView parkingDuration;
            ImageView parkingDurationIcon;
            TextView parkingAddress;
        }

        class ViewHolderTrip extends ViewHolder {
            TextView tripTime;
            TextView tripDuration;
            TextView tripMileage;
            TextView tripAvgSpeed;
        }

        class ViewHolderLls extends ViewHolder {
            TextView llsTime;
            TextView llsFilled;
            TextView llsAddress;
            ImageView llsIcon;
        }
    }

}
