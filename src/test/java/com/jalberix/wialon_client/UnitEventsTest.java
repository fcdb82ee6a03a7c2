/*
 * These Robolectric tests open a unit from the units screen into its History tab, a
 * UnitEventsFragment, and check that tab's day strip and pinned event list against what
 * UnitEventsUtils and TimeUtils produce. Row kinds are read from the list adapter's view types,
 * and each row is built on demand through the adapter. open() sets mActivity and mHistory, and
 * most helpers read through mHistory, so each UI test calls it first. Waits go through waitFor,
 * usually on loaded(). Taps on rows are also checked on the GoogleMap: tracks, start and end
 * markers, parking pins and the return of the unit markers.
 */
package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.GoogleMapTest.idle;
import static com.jalberix.wialon_client.GoogleMapTest.points;
import static com.jalberix.wialon_client.GoogleMapTest.units;
import static com.jalberix.wialon_client.Launch.DISPATCHER;
import static com.jalberix.wialon_client.Launch.content;
import static com.jalberix.wialon_client.Launch.googleMap;
import static com.jalberix.wialon_client.Launch.list;
import static com.jalberix.wialon_client.Launch.position;
import static com.jalberix.wialon_client.Launch.startAtUnits;
import static com.jalberix.wialon_client.Launch.swipe;
import static com.jalberix.wialon_client.Launch.tapRow;
import static com.jalberix.wialon_client.Launch.text;
import static com.jalberix.wialon_client.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.unit.UnitEventsFragment;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import it.sephiroth.android.library.widget.HListView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class UnitEventsTest {
    /**
     * Row view types as the list adapter reports them: headers are -1, day summaries are -2, and
     * event rows use their Event state, so one list of ints describes the whole list.
     */
    private static final int HEADER = -1, SUMMARY = -2, PARKING = Event.STATE_PARKING, TRIP = Event.STATE_TRIP,
            EMPTY = Event.STATE_EMPTY, FUEL = Event.STATE_LLS;
    /**
     * Set by open() and null before it; rows(), strip(), day() and pickDay() all dereference
     * mHistory.
     */
    private MainActivity mActivity;
    private UnitEventsFragment mHistory;

    @Before
    public void setUp() {
        // Messages fed by an earlier test would otherwise still shape the units' live states and
        // events.
        StandInServer.getInstance().reset();
    }

    @Test
    public void openingAUnitShowsTodaysTripsParkingsSummaryAndLiveTrip() {
        ListView rows = open("Van 01");
        // The strip holds day offsets, so offset 0 checked means today is the day shown.
        assertEquals(0, day(strip().getCheckedItemPosition()));
        List<Integer> types = types(rows);
        assertEquals(SUMMARY, (int) types.get(0));
        assertEquals(TRIP, (int) types.get(types.size() - 1));
        View trip = row(types.indexOf(TRIP));
        assertTrue(text(trip, R.id.trip_mileage).matches("\\d+\\.\\d+km"));
        assertTrue(text(trip, R.id.trip_avg_speed).matches("\\d+km/h"));
        assertTrue(text(trip, R.id.trip_duration).matches("\\d+(h|min|s)( \\d+(min|s))?"));
        // The first parking that comes after the first trip row.
        int parking = after(types, PARKING, types.indexOf(TRIP));
        // The parking's address fills in later than the row, so the test waits until it is
        // non-empty before checking its form.
        waitFor(() -> !text(row(parking), R.id.parking_address).isEmpty());
        assertTrue(text(row(parking), R.id.parking_address).contains(","));
        // the last row is the unit's live trip
        UnitState moving = mActivity.getEventsService().getUnitsStates().get(101L);
        assertEquals(TRIP, moving.state);
        assertEquals(UnitEventsUtils.getFormattedEventTime(moving.from.t, TimeUtils.getDeviceDefaultTimeFormat(mActivity), 0).toString(),
                text(row(rows.getCount() - 1), R.id.trip_time));
        // The live trip's last point is less than 60 seconds behind the server clock.
        assertTrue(Session.getInstance().getServerTime() - moving.to.t < 60);
    }

    @Test
    public void pickingADayLoadsItAndTheStripReachesBackAsItIsScrolled() {
        open("Van 01");
        pickDay(-1);
        View fill = row(types(rows()).indexOf(FUEL));
        assertTrue(text(fill, R.id.lls_filled).matches("\\d+\\.\\dl"));
        // The drawables are compared by constant state, because every getDrawable call returns a
        // new object.
        assertSame(mActivity.getDrawable(R.drawable.fuel).getConstantState(),
                ((ImageView) fill.findViewById(R.id.event_icon)).getDrawable().getConstantState());
        pickDay(-3);
        View theft = row(types(rows()).indexOf(FUEL));
        assertSame(mActivity.getDrawable(R.drawable.fuel_off).getConstantState(),
                ((ImageView) theft.findViewById(R.id.event_icon)).getDrawable().getConstantState());

        // Scrolling the strip to its start makes it reach further back. Once it holds 151 items,
        // its first is offset -150, so the days run from -150 to 0, and the checked day stays at
        // -3.
        strip().setSelection(0);
        waitFor(() -> strip().getAdapter().getCount() == 151);
        assertEquals(-150, day(0));
        assertEquals(-3, day(strip().getCheckedItemPosition()));
    }

    @Test
    public void pullingUpRefreshesTodayAndLoadsTheNextDayAndPullingDownTheDayBefore() {
        open("Van 01");
        int count = rows().getCount();
        LatLng van = position(101);
        // The van gets a message at the point where it already is, so after the upward pull its
        // live trip no longer continues.
        StandInServer.getInstance().feedMessage(101, van.latitude, van.longitude, 0, 0);
        pull(false);
        // the live trip ended: it comes back as a finished trip with the parking after it
        assertEquals(count + 1, rows().getCount());
        assertEquals(PARKING, (int) types(rows()).get(count));

        // On day -2 a downward pull still leaves a summary on top and one header, day -2's. An
        // upward pull then appends day -1 below it.
        pickDay(-2);
        pull(true);
        assertEquals(SUMMARY, (int) types(rows()).get(0));
        assertEquals(Arrays.asList(TimeUtils.getDayInPast(-2, dateFormat())), headers());
        pull(false);
        assertEquals(Arrays.asList(TimeUtils.getDayInPast(-2, dateFormat()), TimeUtils.getDayInPast(-1, dateFormat())), headers());
    }

    /** Also the Google map's part: the units hide behind a track and its start and end markers, drawn once. */
    @Test
    public void tappingRowsDrawsTracksAndPinsAndASecondTapClearsThem() {
        open("Van 01");
        GoogleMap map = googleMap(mActivity);
        pickDay(-1);
        List<Integer> types = types(rows());
        int trip = types.indexOf(TRIP);
        // The trip row's time view carries the trip's start point as its tag, which the drawn
        // track must pass near.
        LatLng start = (LatLng) row(trip).findViewById(R.id.trip_time).getTag();
        tap(trip);
        waitFor(() -> points(map) > 1 && map.getMarkers().size() == 2);
        assertTrue(near(start, map.getPolylines()));
        // Zooming must not draw the markers again: there are still exactly two.
        content(mActivity).getView().findViewById(R.id.zoomIn).performClick();
        idle(1000);
        assertEquals(2, map.getMarkers().size());
        int tripPoints = points(map);

        // Row 0 is the day summary; tapping it draws more track points than the single trip had.
        tap(0);
        waitFor(() -> points(map) > tripPoints);

        int parking = after(types, PARKING, trip);
        LatLng place = (LatLng) row(parking).findViewById(R.id.parking_address).getTag();
        tap(parking);
        // Tapping a parking clears every track and drops a pin at the parking's tagged place.
        waitFor(() -> points(map) == 0 && pin(map, place) != null);

        tap(parking);
        waitFor(() -> pin(map, place) == null);
        LatLng unit = position(101);
        // centred on the unit above the panel (the latitude moves by the panel's padding)
        waitFor(() -> Math.abs(map.getCameraPosition().target.longitude - unit.longitude) < 1e-3);
        // The wide latitude tolerance allows for the camera shift that the panel's padding causes.
        assertEquals(unit.latitude, map.getCameraPosition().target.latitude, 0.3);
        // Once the unit is centred again, all five unit markers are back.
        waitFor(() -> units(map).size() == 5);
    }

    @Test
    public void aDayWithoutEventsShowsTheEmptyRow() {
        // Car 05 has no events today, so the list's empty view is shown instead of rows.
        open("Car 05");
        View empty = mHistory.getView().findViewById(R.id.empty_list);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // A downward drag on the empty view loads again. The list then has three rows, and the
        // first is the empty row with its fixed text.
        swipe(empty, 100, 10, 100, 300);
        waitFor(() -> loaded(mHistory) && rows().getCount() == 3);
        assertEquals(EMPTY, (int) types(rows()).get(0));
        assertEquals(mActivity.getString(R.string.events_empty_row), ((TextView) row(0)).getText().toString());
    }

    @Test
    public void parkingsAreDerivedBetweenTheDaysTrips() {
        // No unit is opened here; starting at the units screen is enough for Session to hold unit
        // 101.
        startAtUnits(DISPATCHER, 5);
        // Yesterday's [start, end] in seconds, as TimeUtils gives it.
        long[] yesterday = TimeUtils.getEventInterval(-1);
        List<Event> events = load(unit(101), yesterday);
        // Fuel events are dropped, so trips and parkings alternate.
        events.removeIf(event -> event.state == FUEL);
        // The list starts with a parking of zero length whose from and to are one point, with the
        // same x as the first trip's start.
        Event marker = events.get(0);
        assertEquals(PARKING, marker.state);
        assertSame(marker.from, marker.to);
        assertEquals(events.get(1).from.x, marker.from.x, 0);
        // Each step takes a trip and the parking after it. The parking starts where and when the
        // trip ended and ends when the next trip starts; the last one has a null end.
        for (int i = 1; i < events.size() - 1; i += 2) {
            Event trip = events.get(i), parking = events.get(i + 1);
            assertEquals(TRIP, trip.state);
            assertTrue(trip.from.t >= yesterday[0] && trip.to.t <= yesterday[1]);
            assertEquals(PARKING, parking.state);
            assertEquals(trip.to.t, parking.from.t);
            assertEquals(trip.to.y, parking.from.y, 0);
            if (i + 2 < events.size()) {
                assertEquals(events.get(i + 2).from.t, parking.to.t);
            } else {
                assertNull(parking.to);
            }
        }
    }

    @Test
    public void theDaySummaryAddsUpTripsAndLeavesTheRestOfTheDayToParkings() {
        open("Van 01");
        pickDay(-1);
        long tripMinutes = 0;
        double km = 0;
        for (Event event : load(unit(101), TimeUtils.getEventInterval(-1))) {
            if (event.state == TRIP) {
                // Minutes are truncated per trip, so a trip of 125 s counts as 2 minutes.
                tripMinutes += (event.to.t - event.from.t) / 60;
                // The distance text is taken up to its first space and read as kilometres.
                km += Double.parseDouble(event.getDistanceWithMetric().split(" ")[0]);
            }
        }
        String[] phrases = mActivity.getResources().getStringArray(R.array.time_intervals_short);
        View summary = row(0);
        assertEquals(UnitEventsUtils.getFormattedEventDuration(tripMinutes * 60, phrases, 0).toString(),
                text(summary, R.id.trips_summary_time));
        // String.format uses the default locale, as the summary row is expected to.
        assertEquals(String.format("%.2fkm", km), text(summary, R.id.trips_summary_mileage));
        // Parking time is the rest of a 1440-minute day: 300 trip minutes leave 1140 minutes.
        assertEquals(UnitEventsUtils.getFormattedEventDuration((1440 - tripMinutes) * 60, phrases, 0).toString(),
                text(summary, R.id.parking_summary_time));
    }

    @Test
    public void dayIntervalsAreTheUsersDays() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone far from UTC, so the user's midnight falls on a different UTC day than the
            // UTC midnight.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long today = midnight.getTimeInMillis() / 1000;
            assertEquals(today, TimeUtils.getEventInterval(0)[0]);
            // Yesterday ends one second before today's midnight and starts 86400 s before it.
            assertEquals(today - 1, TimeUtils.getEventInterval(-1)[1]);
            assertEquals(today - 86400, TimeUtils.getEventInterval(-1)[0]);
            assertTrue(TimeUtils.isToday(today));
            assertTrue(!TimeUtils.isToday(today - 1));
            // Any second of a day maps to that day's last second: today + 5 gives today + 86399.
            assertEquals(today + 86399, TimeUtils.getEndOfDaySeconds(today + 5));
        } finally {
            // Restoring the default keeps the changed zone out of the tests that follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void todaysUnfinishedParkingIsAppended() {
        // Van 03 ends today parked, so the last row is a parking whose duration is shown and whose
        // tag is the unit's position.
        ListView rows = open("Van 03");
        View last = row(rows.getCount() - 1);
        assertEquals(PARKING, (int) types(rows).get(rows.getCount() - 1));
        assertEquals(View.VISIBLE, last.findViewById(R.id.parking_duration).getVisibility());
        assertEquals(position(103), last.findViewById(R.id.parking_address).getTag());
    }

    // ---- helpers ----

    private ListView open(String unit) {
        // The returned list belongs to mHistory; the fields set here feed every helper below.
        mActivity = startAtUnits(DISPATCHER, 5);
        history(mActivity, unit);
        mHistory = fragment(mActivity);
        return rows();
    }

    /** Opens the unit from the units screen, once the live states have come, and gives its History tab's rows of today. */
    static ListView history(MainActivity activity, String unit) {
        // The tap waits for the first live states, and the return waits until the fragment counts
        // as loaded.
        waitFor(() -> !activity.getEventsService().getUnitsStates().isEmpty());
        tapRow(list(activity), unit);
        waitFor(() -> loaded(fragment(activity)));
        return (ListView) fragment(activity).getView().findViewById(R.id.pinned_list);
    }

    /**
     * Returns the first UnitEventsFragment the fragment manager holds, or null if it holds none.
     */
    private static UnitEventsFragment fragment(MainActivity activity) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof UnitEventsFragment) {
                return (UnitEventsFragment) f;
            }
        }
        return null;
    }

    /**
     * Loaded means the strip and the list are enabled, the progress view is not visible, and
     * either rows exist or the empty view shows. Any missing part, the fragment included, gives
     * false.
     */
    private static boolean loaded(UnitEventsFragment f) {
        return f != null && f.getView() != null && f.getView().findViewById(R.id.daysListView).isEnabled()
                && ((ListView) f.getView().findViewById(R.id.pinned_list)).isEnabled()
                && f.getView().findViewById(R.id.progress_container).getVisibility() != View.VISIBLE
                && (((ListView) f.getView().findViewById(R.id.pinned_list)).getCount() > 0
                || f.getView().findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
    }

    private ListView rows() {
        return (ListView) mHistory.getView().findViewById(R.id.pinned_list);
    }

    private HListView strip() {
        return (HListView) mHistory.getView().findViewById(R.id.daysListView);
    }

    /**
     * Strip items are Integer day offsets, with 0 for today.
     */
    private int day(int position) {
        return (Integer) strip().getAdapter().getItem(position);
    }

    private void pickDay(int offset) {
        // The strip's last item is today, so an offset counts back from it: with 31 items, offset
        // -1 picks position 29.
        int position = strip().getAdapter().getCount() - 1 + offset;
        strip().performItemClick(null, position, position);
        waitFor(() -> loaded(mHistory) && rows().getCount() > 0);
    }

    private View row(int position) {
        // A fresh row view built by the adapter, not the one on screen, so its texts and tags are
        // read at the time of the call.
        return rows().getAdapter().getView(position, null, rows());
    }

    private void tap(int position) {
        rows().performItemClick(row(position), position, position);
    }

    static List<Integer> types(ListView rows) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            types.add(rows.getAdapter().getItemViewType(i));
        }
        return types;
    }

    private static int after(List<Integer> types, int type, int from) {
        // The index is relative to the whole list. If the type is missing, indexOf gives -1 and
        // the result is from itself.
        return from + 1 + types.subList(from + 1, types.size()).indexOf(type);
    }

    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        List<Integer> types = types(rows());
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == HEADER) {
                headers.add(text(row(i), R.id.event_header_text));
            }
        }
        return headers;
    }

    private DateFormat dateFormat() {
        return TimeUtils.getDeviceDefaultDateFormat(mActivity);
    }

    /** A drag at the list's top (down) or, scrolled to its end, at its bottom (up), past the loading distance. */
    private void pull(boolean down) {
        // An upward pull needs the list scrolled to its end first, and waits until the last row is
        // visible.
        if (!down) {
            rows().setSelection(rows().getCount() - 1);
            waitFor(() -> rows().getLastVisiblePosition() == rows().getCount() - 1);
        }
        // The drag starts 10 px inside the list's edge: downward by 200 px, or upward by 300 px.
        int y = down ? 10 : rows().getHeight() - 10;
        swipe(rows(), 100, y, 100, down ? y + 200 : y - 300);
        waitFor(() -> loaded(mHistory));
    }

    private static boolean near(LatLng point, List<Polyline> lines) {
        for (Polyline line : lines) {
            for (LatLng p : line.getPoints()) {
                // Within 1e-4 degrees on both axes counts as on the track.
                if (Math.abs(p.latitude - point.latitude) < 1e-4 && Math.abs(p.longitude - point.longitude) < 1e-4) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Marker pin(GoogleMap map, LatLng place) {
        for (Marker marker : map.getMarkers()) {
            // A pin must match the place exactly, using LatLng.equals.
            if (marker.getPosition().equals(place)) {
                return marker;
            }
        }
        return null;
    }

    private static Unit unit(long id) {
        return (Unit) Session.getInstance().getItem(id);
    }

    private static List<Event> load(Unit unit, long[] interval) {
        List<List<Event>> loaded = new ArrayList<>();
        // The callback adds the loaded list, and the test waits for the first call and returns
        // that list.
        UnitEventsUtils.loadEvents(unit, interval[0], interval[1], loaded::add);
        waitFor(() -> !loaded.isEmpty());
        return loaded.get(0);
    }
}
