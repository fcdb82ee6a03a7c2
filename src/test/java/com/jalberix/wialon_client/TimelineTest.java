/*
 * Robolectric tests of a unit's timeline tab and of the helpers behind it. openTimeline() signs in
 * once per test, opens the unit's panel and switches to the Timeline tab. The helpers then read
 * the loaded day positions (days), the laid-out row of a day (row), that row's bars per column
 * (bars) and the popups listing each bar's events. Counts are checked against a direct events/load
 * call to StandInServer (serverEvents), gestures are sent as synthetic MotionEvents, and the map's
 * polylines, markers and the basket counter show which events are checked. The last tests call
 * UnitEventsUtils' grouping and PolyUtil's decoder directly, without the UI.
 */
package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.Launch.DISPATCHER;
import static com.jalberix.wialon_client.Launch.googleMap;
import static com.jalberix.wialon_client.Launch.list;
import static com.jalberix.wialon_client.Launch.startAtUnits;
import static com.jalberix.wialon_client.Launch.swipe;
import static com.jalberix.wialon_client.Launch.tapRow;
import static com.jalberix.wialon_client.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.FilterBottomSheetFragment;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.views.timeline.PairTime;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.ui.views.timeline.TimelineListView;
import com.jalberix.wialon_client.ui.views.timeline.TimelineView;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.maps.LatLngComp;
import com.jalberix.wialon_client.utils.maps.PolyUtil;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.StandInServer;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class TimelineTest {
    /**
     * One minute in milliseconds, the unit of the time steps and of the trip spans in trips().
     */
    private static final long MINUTE = 60 * 1000L;
    /**
     * Null until the first openTimeline() of a test, which starts the activity; later calls in the
     * same test reuse it.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        StandInServer.getInstance().reset();
    }

    /** The open popup and the scale are kept for all timelines of the process. */
    @After
    public void tearDown() {
        dismissPopup();
        // Returns the scale factor to 1.0, the scale at which
        // pinchingRegroupsTheBarsToTheNewTimeStep expects a 30-minute step.
        TimelineView.setScaleFactor(1.0);
    }

    @Test
    public void todayShowsTheUnitsTripsInTheTripsColumn() {
        TimelineFragment timeline = openTimeline("Van 01");
        // With no types stored for the unit, the four header slots show the default types.
        assertEquals(Arrays.asList("Trips", "Fuel fills", "Fuel thefts", "Not chosen"), headers(timeline));
        // Only today (position 0) is loaded at first; older days come from the strip or from
        // pulls.
        assertEquals(Arrays.asList(0), days(timeline));
        TimelineView today = row(timeline, 0);
        int trips = events(today, 0);
        // events() opens every bar of column 0 and sums the popup rows; for the trips detector the
        // key is the unit id itself, 101.
        assertEquals(serverEvents(101, 0, "trips", 101), trips);
        assertTrue(trips > 0);
        // Today has no fills or thefts, and the fourth slot has no type, so those columns have no
        // bars.
        assertEquals(0, bars(today, 1).size() + bars(today, 2).size() + bars(today, 3).size());
    }

    @Test
    public void theDayStripAndPullsLoadOtherDays() {
        TimelineFragment timeline = openTimeline("Van 01");
        // Yesterday is the strip's second-to-last item; after it loads, day 1 alone is in the
        // list, so row 0 is yesterday.
        pickYesterday(timeline);
        // yesterday's fuel fill is in the fills column
        assertEquals(1, bars(row(timeline, 0), 1).size());

        TimelineListView list = timelineList(timeline);
        // Pulling 300 px downward at the top loads the day before yesterday above; days() becomes
        // [2, 1].
        pull(list, 300);
        waitFor(() -> days(timeline).equals(Arrays.asList(2, 1)) && idle(timeline));
        // the strip follows the day at the top of the list
        waitFor(() -> strip(timeline).getCheckedItemPosition() == strip(timeline).getCount() - 3);

        // Thirty scrolls of 150 px move well down the list, so day 1 becomes the top row and the
        // strip follows it to count - 2.
        for (int i = 0; i < 30; i++) {
            list.scrollListBy(150);
        }
        waitFor(() -> strip(timeline).getCheckedItemPosition() == strip(timeline).getCount() - 2);
        // Pulling upward at the bottom loads today below, giving days [2, 1, 0].
        pull(list, -300);
        waitFor(() -> days(timeline).equals(Arrays.asList(2, 1, 0)) && idle(timeline));
    }

    @Test
    public void pinchingRegroupsTheBarsToTheNewTimeStep() {
        TimelineFragment timeline = openTimeline("Van 01");
        pickYesterday(timeline);
        final TimelineListView list = timelineList(timeline);
        // At the default scale yesterday's trips form more than one bar at a 30-minute step.
        assertEquals(30 * MINUTE, list.getTimeStep());
        final int bars = bars(row(timeline, 0), 0).size();
        assertTrue(bars > 1);

        // The fingers move from 3000 to 200 px apart, a fifteen-fold shrink, which the test
        // expects to widen the step to 240 minutes.
        pinch(list, 3000, 200);
        assertEquals(240 * MINUTE, list.getTimeStep());
        // At a 240-minute step all of yesterday's trips fall into one bar, and that bar's rebuild
        // is awaited.
        waitFor(() -> bars(row(timeline, 0), 0).size() == 1);
        // The merged popup lists as many events as there were bars before, which holds when each
        // earlier bar held one trip.
        assertEquals(bars, openPopup(timeline, 0).getCount());
    }

    @Test
    public void checkingAnEventDrawsItOnTheMapAndUncheckingRemovesIt() {
        TimelineFragment timeline = openTimeline("Van 01");
        pickYesterday(timeline);
        GoogleMap map = googleMap(mActivity);
        // Marker count before anything is checked, so only the markers that checking adds are
        // counted.
        int markers = map.getMarkers().size();

        ListView trips = openPopup(timeline, 0);
        Event trip = first(trips);
        // Clicking a popup row checks the event: the basket counter rises and its track is drawn.
        click(trips, 0);
        waitFor(() -> "1".equals(basketCount()));
        List<LatLng> track = timelinePolylines(map).get(0).getPoints();
        assertTrue(track.size() > 1);
        // Event.Point keeps latitude in y and longitude in x; the track runs from the trip's start
        // point to its end point.
        assertEquals(trip.from.y, track.get(0).latitude, 1e-5);
        assertEquals(trip.to.x, track.get(track.size() - 1).longitude, 1e-5);
        // latestPopup() returns only the newest popup, so the trips popup is closed before the
        // fills popup is opened.
        dismissPopup();

        ListView fills = openPopup(timeline, 1);
        Event fill = first(fills);
        // Markers already at the fill's position, such as the unit's own marker, are counted so
        // that only the added one is checked.
        int unitMarkers = markersAt(map, fill).size();
        click(fills, 0);
        waitFor(() -> "2".equals(basketCount()));
        assertEquals(markers + 1, map.getMarkers().size());
        assertEquals(unitMarkers + 1, markersAt(map, fill).size());

        // A second click on the same row unchecks it: the counter falls back and the fill's marker
        // goes.
        click(fills, 0);
        assertEquals("1", basketCount());
        assertEquals(unitMarkers, markersAt(map, fill).size());
        dismissPopup();
        // Unchecking the trip as well leaves no timeline track on the map.
        click(openPopup(timeline, 0), 0);
        assertEquals(0, timelinePolylines(map).size());
    }

    @Test
    public void theBasketListsCheckedEventsCentresOnOneAndRemovesThem() {
        TimelineFragment timeline = openTimeline("Van 01");
        pickYesterday(timeline);
        GoogleMap map = googleMap(mActivity);
        click(openPopup(timeline, 0), 0);
        waitFor(() -> "1".equals(basketCount()));
        dismissPopup();
        ListView fills = openPopup(timeline, 1);
        Event fill = first(fills);
        int unitMarkers = markersAt(map, fill).size();
        click(fills, 0);
        waitFor(() -> "2".equals(basketCount()));
        dismissPopup();

        // The basket popup lists both checked events, the trip in row 0 and the fill in row 1.
        ListView basket = openBasket();
        assertEquals(2, basket.getCount());
        // Tapping the fill's row moves the camera to the fill's start point.
        basket.getAdapter().getView(1, null, basket).performClick();
        LatLng target = map.getCameraPosition().target;
        assertEquals(fill.from.y, target.latitude, 1e-4);
        assertEquals(fill.from.x, target.longitude, 1e-4);

        basket = openBasket();
        // The remove button of row 0 removes the trip only: its track goes, while the fill's
        // marker stays.
        basket.getAdapter().getView(0, null, basket).findViewById(R.id.removeButton).performClick();
        assertEquals("1", basketCount());
        assertEquals(0, timelinePolylines(map).size());
        assertEquals(unitMarkers + 1, markersAt(map, fill).size());

        openBasket();
        // Remove-all clears the basket; the fill's marker goes and the counter view is hidden.
        latestPopup().getContentView().findViewById(R.id.removeAllView).performClick();
        assertEquals(unitMarkers, markersAt(map, fill).size());
        assertEquals(View.GONE, mActivity.findViewById(R.id.eventCache).getVisibility());
    }

    @Test
    public void aSlotHeaderOpensTheFilterAndThePickedTypeFillsItsColumn() {
        TimelineFragment timeline = openTimeline("Van 01");
        // Clicking header slot 3 opens the filter bottom sheet, and the picked type then names
        // that slot.
        pickType(timeline, 3, "Ignition");
        assertEquals(Arrays.asList("Trips", "Fuel fills", "Fuel thefts", "Ignition"), headers(timeline));
        assertTrue(bars(row(timeline, 0), 3).size() > 0);
        // The picked types are written to LocalSettings under the unit id, which is how they
        // outlive the screen.
        assertEquals("-1|-2|-3|10 0|1|2|3", LocalSettings.getCustomProperty(mActivity, 101));

        // yesterday: each ignition interval once, and mileage (sensor 7, outside the ids 14, 10, 13 and 2) shows its intervals
        pickYesterday(timeline);
        // For the ignition detector the server's intervals sit under key 10.
        int ignitions = serverEvents(101, 1, "ignition", 10);
        assertTrue(ignitions > 0);
        // Every ignition interval appears in exactly one bar of column 3, so the popup total
        // equals the server's count.
        assertEquals(ignitions, events(row(timeline, 0), 3));
        pickType(timeline, 3, "Mileage");
        // Changing the type reloads the day, so the test waits for the rebuilt row to have bars in
        // column 3.
        waitFor(() -> idle(timeline) && row(timeline, 0) != null && !bars(row(timeline, 0), 3).isEmpty());
        int mileage = serverEvents(101, 1, "sensors", 7);
        assertTrue(mileage > 0);
        assertEquals(mileage, events(row(timeline, 0), 3));
    }

    /** The types are the unit's own, kept over a new sign-in; a type picked from another column moves. */
    @Test
    public void theSlotTypesAreKeptPerUnit() {
        TimelineFragment timeline = openTimeline("Van 01");
        // A type picked in one slot leaves the slot it was in: Trips moves from slot 0 to slot 3,
        // and slot 0 becomes Not chosen.
        pickType(timeline, 3, "Trips");
        assertEquals(Arrays.asList("Not chosen", "Fuel fills", "Fuel thefts", "Trips"), headers(timeline));
        assertEquals(0, bars(row(timeline, 0), 0).size());
        assertTrue(bars(row(timeline, 0), 3).size() > 0);

        // Back returns to the units list, which must show its five rows again before another unit
        // is tapped.
        mActivity.onBackPressed();
        waitFor(() -> list(mActivity) != null && list(mActivity).getCount() == 5);
        // an empty stored property (as written with no types) gives the default types
        LocalSettings.setCustomProperty(mActivity, 103, "");
        assertEquals(Arrays.asList("Trips", "Fuel fills", "Fuel thefts", "Not chosen"), headers(openTimeline("Van 03")));

        // The server is reset and the activity restarted, so Van 01's stored types can only come
        // back from LocalSettings.
        StandInServer.getInstance().reset();
        mActivity = startAtUnits(DISPATCHER, 5);
        assertEquals(Arrays.asList("Not chosen", "Fuel fills", "Fuel thefts", "Trips"), headers(openTimeline("Van 01")));
    }

    /** No more than ten events are on the map; two trips get different tones of their column. */
    @Test
    public void atMostTenEventsAreCheckedAtOnce() {
        // Types are stored before the timeline opens, so openTimeline() builds its columns from
        // them.
        LocalSettings.setCustomProperty(RuntimeEnvironment.getApplication(), 101, "-1|-2|14|2 0|1|2|3");
        TimelineFragment timeline = openTimeline("Van 01");
        pickYesterday(timeline);
        GoogleMap map = googleMap(mActivity);
        int checked = 0;
        for (int column = 0; column < 4; column++) {
            for (View bar : bars(row(timeline, 0), column)) {
                ListView events = openPopup(bar);
                // Stops after eleven clicks, one more than the limit, wherever the eleventh event
                // falls among columns and bars.
                for (int i = 0; i < events.getCount() && checked < 11; i++) {
                    click(events, i);
                    checked++;
                    // The counter never goes above MAX_EVENTS_COUNT_ON_MAP, so from the eleventh
                    // click on the expected value stays at the cap.
                    final String count = String.valueOf(Math.min(checked, TimelineFragment.MAX_EVENTS_COUNT_ON_MAP));
                    waitFor(() -> count.equals(basketCount()));
                }
                dismissPopup();
            }
        }
        assertEquals(11, checked);
        // The click past the limit raises a toast, which ShadowTextToast gives a readable text.
        assertEquals(mActivity.getString(R.string.error_timeline_limit_events), ShadowToast.getTextOfLatestToast());
        List<Polyline> lines = timelinePolylines(map);
        // Of the events on the map, nine are drawn as timeline tracks.
        assertEquals(9, lines.size());
        // The first two tracks must not share a colour.
        assertNotEquals(lines.get(0).getColor(), lines.get(1).getColor());
    }

    /** Bars merge when the gap between them is within the step; each day is regrouped in its own day. */
    @Test
    public void regroupingMergesBarsWithinTheTimeStep() {
        long today = TimeUtils.getStartOfDayMills(System.currentTimeMillis());
        // Twelve hours before the start of today falls inside yesterday, so taking that day's
        // start gives yesterday's start even on a 23- or 25-hour day.
        long yesterday = TimeUtils.getStartOfDayMills(today - 12 * 60 * MINUTE);
        TreeMap<Integer, List<PairTime>> days = new TreeMap<>();
        days.put(0, UnitEventsUtils.generateTimelineItems(trips(today), today, TimeUtils.getEndOfDayMills(today), 30 * MINUTE));
        days.put(1, UnitEventsUtils.generateTimelineItems(trips(yesterday), yesterday, TimeUtils.getEndOfDayMills(yesterday), 30 * MINUTE));
        // At a 30-minute step the gap of 20 minutes joins the first two trips, while the 60-minute
        // gap keeps the third apart: sizes [2, 1].
        assertEquals(Arrays.asList(2, 1), sizes(days.get(0)));

        // At a 60-minute step the 60-minute gap also merges, so each day holds one bar of three
        // trips.
        UnitEventsUtils.regroupEvents(days, today, 60 * MINUTE);
        assertEquals(Arrays.asList(3), sizes(days.get(0)));
        assertEquals(Arrays.asList(3), sizes(days.get(1)));
        // The merged bar runs from the first trip's start at minute 600 to the last trip's end at
        // minute 730 of yesterday.
        assertEquals(yesterday + 600 * MINUTE, days.get(1).get(0).start);
        assertEquals(yesterday + 730 * MINUTE, days.get(1).get(0).end);

        // At 15 minutes both gaps, 20 and 60, exceed the step, so yesterday splits back into three
        // single bars.
        UnitEventsUtils.regroupEvents(days, today, 15 * MINUTE);
        assertEquals(Arrays.asList(1, 1, 1), sizes(days.get(1)));
    }

    @Test
    public void polyUtilDecodesTheEncodedTrack() {
        LatLngComp track = PolyUtil.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // The encoded string yields three points, each checked against the expected latitude and
        // longitude pairs below.
        assertEquals(3, track.size());
        List<com.google.android.gms.maps.model.LatLng> points = track.getGoogleList();
        double[] expected = {38.5, -120.2, 40.7, -120.95, 43.252, -126.453};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[2 * i], points.get(i).latitude, 1e-9);
            assertEquals(expected[2 * i + 1], points.get(i).longitude, 1e-9);
        }
        assertEquals(38.5, track.getMinLat(), 1e-9);
        assertEquals(43.252, track.getMaxLat(), 1e-9);
        assertEquals(-126.453, track.getMinLon(), 1e-9);
        assertEquals(-120.2, track.getMaxLon(), 1e-9);
        // Clearing the returned list leaves the track unchanged, so getGoogleList() must hand out
        // a new list on each call.
        points.clear();
        assertEquals(3, track.getGoogleList().size());
        assertEquals(-120.95, track.getMapboxList().get(1).getLongitude(), 1e-9);
        // An empty encoded string decodes to no points.
        assertEquals(0, PolyUtil.decode("").size());
    }

    // ---- the app's screens ----

    TimelineFragment openTimeline(String unit) {
        // The activity is started only on the first call of a test; later calls tap another row of
        // the same list.
        if (mActivity == null) {
            mActivity = startAtUnits(DISPATCHER, 5);
        }
        final MainActivity activity = mActivity;
        tapRow(list(activity), unit);
        // Waits until the panel's timeline fragment has a view, because the tab switch below needs
        // the TabHost to exist.
        waitFor(() -> activity.getSecondaryMenuFragment() != null && activity.getSecondaryMenuFragment().getTimeline() != null
                && activity.getSecondaryMenuFragment().getTimeline().getView() != null);
        SecondaryMenuFragment menu = activity.getSecondaryMenuFragment();
        ((TabHost) menu.getView().findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(SecondaryMenuFragment.TAB_TIMELINE_POSITION).performClick();
        final TimelineFragment timeline = menu.getTimeline();
        // The timeline is ready when nothing is loading, today alone is listed and its row is laid
        // out.
        waitFor(() -> idle(timeline) && days(timeline).size() == 1 && row(timeline, 0) != null);
        return timeline;
    }

    /** Nothing is loading: no progress shows. */
    private static boolean idle(TimelineFragment timeline) {
        ListView list = timelineList(timeline);
        // Loading shows in any of three ways: the progress container, a loading header or footer
        // on the list, or a disabled list.
        return timeline.getView().findViewById(R.id.progress_container).getVisibility() == View.GONE
                && list.getHeaderViewsCount() == 0 && list.getFooterViewsCount() == 0 && list.isEnabled();
    }

    static void pickYesterday(TimelineFragment timeline) {
        it.sephiroth.android.library.widget.HListView strip = strip(timeline);
        // The last strip item is today, so count - 2 is yesterday.
        strip.performItemClick(null, strip.getCount() - 2, 0);
        waitFor(() -> idle(timeline) && days(timeline).equals(Arrays.asList(1)) && row(timeline, 0) != null);
    }

    private void pickType(TimelineFragment timeline, int slot, String type) {
        ViewGroup statistics = (ViewGroup) timeline.getView().findViewById(R.id.statistics);
        statistics.getChildAt(slot).performClick();
        // The bottom sheet's dialog appears after the fragment itself, so both are awaited before
        // its list is read.
        waitFor(() -> filter() != null && filter().getDialog() != null);
        ListView choices = ((AlertDialog) filter().getDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++) {
            // Choices are matched by the toString() of their adapter items, which carries the type
            // names.
            names.add(choices.getAdapter().getItem(i).toString());
        }
        choices.performItemClick(null, names.indexOf(type), 0);
        // The sheet closes after a pick; waiting for it prevents a following pickType() from
        // finding the old sheet.
        waitFor(() -> filter() == null);
    }

    private FilterBottomSheetFragment filter() {
        List<Fragment> fragments = mActivity.getSupportFragmentManager().getFragments();
        // The support fragment manager's list may be null when no fragment has been added, hence
        // the null guard.
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof FilterBottomSheetFragment) {
                return (FilterBottomSheetFragment) fragment;
            }
        }
        return null;
    }

    private static it.sephiroth.android.library.widget.HListView strip(TimelineFragment timeline) {
        return (it.sephiroth.android.library.widget.HListView) timeline.getView().findViewById(R.id.daysListView);
    }

    private static TimelineListView timelineList(TimelineFragment timeline) {
        return (TimelineListView) timeline.getView().findViewById(R.id.timelineListView);
    }

    private static List<String> headers(TimelineFragment timeline) {
        ViewGroup statistics = (ViewGroup) timeline.getView().findViewById(R.id.statistics);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < statistics.getChildCount(); i++) {
            names.add(((TextView) statistics.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** The day positions of the list's rows, top down (0 today). */
    private static List<Integer> days(TimelineFragment timeline) {
        ListAdapter adapter = timelineList(timeline).getAdapter();
        // While a loading row is shown the adapter is wrapped in a HeaderViewListAdapter; the day
        // positions come from the wrapped one.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            days.add((Integer) adapter.getItem(i));
        }
        return days;
    }

    /** The row of the list that is laid out for the given day row. */
    private static TimelineView row(TimelineFragment timeline, int index) {
        ListView list = timelineList(timeline);
        // Maps a day index to a child index by adding the header count and subtracting the first
        // visible position; with one header and the list at the top, day 0 is child 1.
        View child = list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        // Gives null for a header, a footer or a row still awaiting layout, so callers keep
        // waiting instead of reading stale bars.
        return child instanceof TimelineView && !child.isLayoutRequested() ? (TimelineView) child : null;
    }

    private static List<View> bars(TimelineView row, int column) {
        List<View> bars = new ArrayList<>();
        for (int i = 0; row != null && i < row.getChildCount(); i++) {
            // A bar's column is the position field of its TimelineView.LayoutParams; a null row
            // gives an empty list.
            if (((TimelineView.LayoutParams) row.getChildAt(i).getLayoutParams()).position == column) {
                bars.add(row.getChildAt(i));
            }
        }
        return bars;
    }

    /** The events of all bars of the column, as their popups list them. */
    private static int events(TimelineView row, int column) {
        int events = 0;
        for (View bar : bars(row, column)) {
            // Each bar's popup is closed after counting, so the next bar opens a popup of its own.
            events += openPopup(bar).getCount();
            dismissPopup();
        }
        return events;
    }

    /** Taps the first bar of the column in the top day's row and gives the list of its popup. */
    static ListView openPopup(TimelineFragment timeline, int column) {
        return openPopup(bars(row(timeline, 0), column).get(0));
    }

    /** The event of the popup's first row. */
    static Event first(ListView popup) {
        return ((PopupEventEntity) popup.getAdapter().getItem(0)).getEvent();
    }

    /** Taps the bar and gives the list of its popup. */
    private static ListView openPopup(View bar) {
        bar.performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The event list is the first child of the popup's contentContainer.
        return (ListView) ((ViewGroup) popup.getContentView().findViewById(R.id.contentContainer)).getChildAt(0);
    }

    private ListView openBasket() {
        mActivity.findViewById(R.id.eventCache).performClick();
        return (ListView) latestPopup().getContentView().findViewById(R.id.eventsListView);
    }

    private static PopupWindow latestPopup() {
        // Robolectric's application shadow records the most recently created PopupWindow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void dismissPopup() {
        PopupWindow popup = latestPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    static void click(ListView list, int position) {
        // A row view built from the adapter is passed as the clicked view, since the popup's list
        // may have no laid-out children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String basketCount() {
        TextView basket = (TextView) mActivity.findViewById(R.id.eventCache);
        // Null while the counter is hidden, so comparisons such as "1".equals(basketCount())
        // simply fail until it shows.
        return basket.getVisibility() == View.VISIBLE ? basket.getText().toString() : null;
    }

    private static void pull(ListView list, float dy) {
        // The drag runs 2 px inside the right edge, from the list's vertical middle, by dy pixels;
        // positive dy moves down.
        swipe(list, list.getWidth() - 2, list.getHeight() / 2f, list.getWidth() - 2, list.getHeight() / 2f + dy);
    }

    /** Two fingers on a vertical line, from the first distance apart to the second. */
    private static void pinch(ListView list, float fromSpan, float toSpan) {
        // The first pointer stays at y = 0 and the second sits the span below it; ten moves over
        // 200 ms go from the first span to the second.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, 0));
        // The pointer index is shifted into the action, so this is the second pointer going down,
        // and later its going up.
        list.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 0, fromSpan));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, x, 0, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        list.dispatchTouchEvent(touch(t, t + 250, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 0, toSpan));
        list.dispatchTouchEvent(touch(t, t + 260, MotionEvent.ACTION_UP, x, 0));
    }

    private static MotionEvent touch(long down, long time, int action, float x, float... ys) {
        // One pointer per y value, each with id i and the same x, all of finger type.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = ys[i];
        }
        // Meta state, button state, edge flags, source and flags are zero; the x and y precisions
        // are 1.
        return MotionEvent.obtain(down, time, action, ys.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    // ---- the stand-in map and server ----

    /** The timeline's tracks (drawn over the history's track). */
    private static List<Polyline> timelinePolylines(GoogleMap map) {
        List<Polyline> lines = new ArrayList<>();
        for (Polyline line : map.getPolylines()) {
            // Polylines with a z-index above 107 are counted as timeline tracks; all others are
            // left out.
            if (line.getZIndex() > 107) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static List<Marker> markersAt(GoogleMap map, Event event) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Exact LatLng equality with the event's start point, built from the same y and x
            // values that placed the marker.
            if (marker.getPosition().equals(new LatLng(event.from.y, event.from.x))) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /** The stand-in server's intervals of the day (0 today) that the detector gives for the key (unit or sensor id). */
    private static int serverEvents(long unitId, int day, String detector, long key) {
        // getEventInterval is passed the negated day, and its two values become timeFrom and
        // timeTo.
        long[] interval = TimeUtils.getEventInterval(-day);
        JsonObject params = new JsonParser().parse("{\"ivalType\":4,\"detectors\":[{\"type\":\"" + detector + "\",\"filter1\":0}]}").getAsJsonObject();
        params.addProperty("itemId", unitId);
        params.addProperty("timeFrom", interval[0]);
        params.addProperty("timeTo", interval[1]);
        final String[] answer = new String[1];
        // The call goes to RemoteHttpClient directly, past the app's timeline code, and its answer
        // is awaited by polling.
        RemoteHttpClient.getInstance().remoteCall("events/load", params.toString(), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }
        });
        waitFor(() -> answer[0] != null);
        // The count is the length of the array under selector, then the detector name, then the
        // key as a string.
        return new JsonParser().parse(answer[0]).getAsJsonObject().getAsJsonObject("selector")
                .getAsJsonObject(detector).getAsJsonArray(String.valueOf(key)).size();
    }

    // ---- the rules ----

    /** Trips at 10:00-10:20, 10:40-11:00 and 12:00-12:10 of the day. */
    private static List<Event> trips(long day) {
        List<Event> trips = new ArrayList<>();
        // Minute offsets from the day's start; the gaps between the spans are 20 and 60 minutes.
        long[][] minutes = {{600, 620}, {640, 660}, {720, 730}};
        for (long[] span : minutes) {
            Event trip = new Event(Event.STATE_TRIP, new Event.Point(), new Event.Point());
            // Event times are in seconds, hence the millisecond values divided by 1000.
            trip.from.t = (day + span[0] * MINUTE) / 1000;
            trip.to.t = (day + span[1] * MINUTE) / 1000;
            trip.timelineState = Event.ST_TRIP;
            trips.add(trip);
        }
        return trips;
    }

    private static List<Integer> sizes(List<PairTime> pairs) {
        List<Integer> sizes = new ArrayList<>();
        for (PairTime pair : pairs) {
            // Each PairTime is one bar; its size is the number of events merged into it.
            sizes.add(pair.events.size());
        }
        return sizes;
    }
}
