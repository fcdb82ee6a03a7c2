/*
 * Runs the Mapbox map of MainActivity under Robolectric. setUp resets the server and the
 * once-per-run alert flag and sets mapsApi to "Mapbox"; tearDown restores BuildConfig.MAPS_API,
 * because the static field would otherwise carry over to other test classes. Tests open the
 * drawer's Map row, get the MapboxMap through getMapAsync, then change the StandInServer (user
 * properties, messages, renames, deletions) and poll until the markers, camera or style follow.
 * Markers are sorted into name labels (MarkerView with a negative vertical anchor) and unit
 * markers found at session unit positions. The style tests read JSON over HTTP from the local
 * style server on port 4247.
 */
package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.GoogleMapTest.fix;
import static com.jalberix.wialon_client.GoogleMapTest.idle;
import static com.jalberix.wialon_client.GoogleMapTest.near;
import static com.jalberix.wialon_client.GoogleMapTest.park;
import static com.jalberix.wialon_client.GoogleMapTest.press;
import static com.jalberix.wialon_client.Launch.DISPATCHER;
import static com.jalberix.wialon_client.Launch.content;
import static com.jalberix.wialon_client.Launch.names;
import static com.jalberix.wialon_client.Launch.position;
import static com.jalberix.wialon_client.Launch.swipe;
import static com.jalberix.wialon_client.Launch.waitFor;
import static com.jalberix.wialon_client.UnitEventsTest.history;
import static com.jalberix.wialon_client.UnitEventsTest.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.LocationManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.mapbox.MapBoxStyleServer;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxFragment;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Map row and a unit's map on Mapbox (MainActivity told to make the Mapbox map). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class MapboxMapTest {
    /**
     * The shared server singleton that every test changes. setUp resets it.
     */
    private static final StandInServer SERVER = StandInServer.getInstance();
    /**
     * Set by openMap or directly by a test. mapFragment, map and tap all read it, so it must be
     * set before they run.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        SERVER.reset();
        // This static flag lets the too-many-units alert show only once per run. Clearing it lets
        // the 300-unit test see the alert whatever order the tests run in.
        MemoryCache.mapRestrictIconsAlertWasShown = false;
        MainActivity.mapsApi = "Mapbox";
    }

    @After
    public void tearDown() {
        MainActivity.mapsApi = BuildConfig.MAPS_API;
    }

    @Test
    public void theMapRowShowsEveryUnitWithNameAndIconInView() {
        MapboxMap map = openMap(5, 5);
        for (Unit unit : Session.getInstance().getItems(Unit.class)) {
            // Every unit projects to a point inside the map's width and height, so the camera has
            // been fitted to all of them.
            PointF point = map.getProjection().toScreenLocation(mapbox(position(unit.getId())));
            assertTrue(point.x > 0 && point.y > 0 && point.x < map.getUiSettings().getWidth() && point.y < map.getUiSettings().getHeight());
        }
        // Five units give five labels and five distinct images, one per unit.
        assertEquals(5, labels(map).size());
        assertEquals(5, icons(map).size());
        // With m_ui set to "0", only two distinct images are left: shapes drawn per motion state
        // instead of per-unit icons.
        SERVER.setUserProperty(1, "m_ui", "0");
        waitFor(() -> icons(map).size() == 2);
    }

    @Test
    public void above300UnitsTheMapShowsShapesOnlyAndSaysWhy() {
        // copyUnit's ids are spliced into a JSON array after 101 to 105. toString gives "[a, b,
        // …]", and the replaceAll removes the brackets and spaces. This makes 301 monitored units,
        // matching the 301 rows openMap waits for.
        List<Long> ids = SERVER.copyUnit(1, 106, 296);
        SERVER.setUserProperty(1, "m_monu", "[101,102,103,104,105," + ids.toString().replaceAll("[\\[\\] ]", "") + "]");
        MapboxMap map = openMap(301, 5);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.too_many_units_to_display), shadowOf(alert).getMessage().toString());
        assertTrue(labels(map).isEmpty());
        // Above the limit no labels are drawn, and the unit markers fall back to the two shape
        // images.
        assertEquals(2, icons(map).size());

        // once a run: not at the Map row again
        alert.dismiss();
        // mapRow opens a new map fragment, different from the one before. The same latest alert
        // proves that no second alert was made.
        mapRow(5);
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewMessageMovesOrFirstShowsTheMarkerARenameRelabelsItADeletionRemovesIt() {
        // Unit 106 is monitored, so there are six rows, but only five markers until its first
        // message gives it a position.
        SERVER.setUserProperty(1, "m_monu", "[101,102,103,104,105,106]");
        MapboxMap map = openMap(6, 5);
        // The first message for 106 adds both its marker and its label at the point, so two
        // markers are there.
        SERVER.feedMessage(106, 57.6, 12.2, 0, 0);
        waitFor(() -> at(map, new LatLng(57.6, 12.2)).size() == 2);
        SERVER.feedMessage(103, 57.75, 12.1, 40, 90);
        LatLng moved = new LatLng(57.75, 12.1);
        waitFor(() -> at(map, moved).size() == 2);

        // The label bitmap is measured before the rename. The longer name must give a wider
        // bitmap, still centred horizontally by anchor U 0.5.
        int width = label(map, moved).getIcon().getBitmap().getWidth();
        SERVER.renameUnit(103, "Van 03 of the night shift");
        waitFor(() -> label(map, moved) != null && label(map, moved).getIcon().getBitmap().getWidth() > width);
        assertEquals(0.5f, label(map, moved).getAnchorU(), 0);

        // The position is read before the deletion, while unit 104 is still in the session.
        // Afterwards nothing is left at that point and five unit markers remain.
        LatLng truck = position(104);
        SERVER.deleteUnit(104);
        waitFor(() -> at(map, truck).isEmpty() && units(map).size() == 5);
    }

    @Test
    public void aClusterOpensItsMenuAndATappedUnitOpensWithThePanel() {
        // With m_gu set to "1", units 103 and 104 at the shared point have one marker, and tapping
        // it lists both names. The -1 tells mapRow to wait for any marker.
        SERVER.setUserProperty(1, "m_gu", "1");
        MapboxMap map = openMap(5, -1);
        LatLng shared = park(103, 104);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapbox(shared), 14), null);
        waitFor(() -> at(map, shared).size() == 1);
        tap(map, shared);
        ListView menu = (ListView) mActivity.getFrontMapFragment().getView().findViewById(R.id.list);
        waitFor(() -> menu.getCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Van 03", "Truck 04")), new HashSet<>(names(menu)));

        idle(500);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapbox(position(102)), 16), null);
        waitFor(() -> at(map, position(102)).size() == 2);
        tap(map, position(102));
        // Tapping a lone unit's marker opens a map fragment for unit 102, passed as UNIT_ID_KEY,
        // shows the secondary panel and keeps the cluster menu hidden.
        waitFor(() -> mapFragment() != null && mapFragment().getArguments().getLong(Constants.UNIT_ID_KEY) == 102
                && mActivity.getSecondaryMenuFragment().isVisible());
        assertEquals(View.GONE, mActivity.getFrontMapFragment().getView().findViewById(R.id.cluster_menu).getVisibility());
    }

    @Test
    public void userPropertiesChooseTheStyleOfLayerAndGeofencesThatTheStyleServerServes() throws IOException {
        MapboxMap map = openMap(5, 5);
        // The default layer is served under /jalberix. Setting m_ml to 12 switches to /osm and 22
        // to mapbox satellite-v9. Setting m_ge to 1 adds avl_render=1, and 0 removes it again.
        assertTrue(map.getStyleUrl().startsWith("http://localhost:4247/jalberix?"));
        SERVER.setUserProperty(1, "m_ml", "12");
        waitFor(() -> map.getStyleUrl().equals("http://localhost:4247/osm"));
        SERVER.setUserProperty(1, "m_ml", "22");
        SERVER.setUserProperty(1, "m_ge", "1");
        waitFor(() -> map.getStyleUrl().contains("/mapbox/satellite-v9?") && map.getStyleUrl().contains("avl_render=1"));

        // The served style's base tiles point at satellite-v9, and its geofences tiles carry the
        // current session id.
        JsonObject sources = style(map.getStyleUrl()).getAsJsonObject("sources");
        assertTrue(sources.getAsJsonObject("base").get("tiles").toString().contains("/mapbox/satellite-v9/tiles/"));
        assertTrue(sources.getAsJsonObject("geofences").get("tiles").toString().contains(Session.getInstance().getId()));
        SERVER.setUserProperty(1, "m_ge", "0");
        waitFor(() -> !map.getStyleUrl().contains("avl_render"));
    }

    @Test
    public void theStyleServerAnswersEachBaseMapAndTheProbe() throws IOException {
        try {
            new MapBoxStyleServer();
        } catch (IOException alreadyServing) {
            // a map of an earlier test started it
        }
        // /google/y/de maps to lyrs=y&hl=de. The jalberix query is decoded into a tile template,
        // where bgu sets the host, uid the path, d stays and isid becomes sid. A bare root answers
        // {"error":1}.
        assertTrue(style("http://localhost:4247/google/y/de").toString().contains("lyrs=y&hl=de"));
        assertTrue(style("http://localhost:4247/jalberix?d=2&bgu=http%3A%2F%2Fgis.example&uid=7&isid=S1").toString()
                .contains("http://gis.example/{x}_{y}_{z}/7/tile.png?d=2&sid=S1"));
        assertEquals("{\"error\":1}", style("http://localhost:4247/").toString());
    }

    @Test
    public void theLocationButtonAsksForThePermissionThenShowsAndFollowsTheDevice() {
        MapboxMap map = openMap(5, 5);
        TextView button = (TextView) mapFragment().getView().findViewById(R.id.location);
        // Pressing the button starts a permission request for a result. GPS is enabled and a fix
        // simulated before the granted result is fed back with the platform's names and results
        // extras.
        press(button);
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(57.60, 12.10));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        LatLng here = new LatLng(57.60, 12.10);
        // After the grant, the device marker sits at the fix, the camera centres on it at zoom 16,
        // and the button shows the follow icon.
        waitFor(() -> at(map, here).size() == 1 && near(gms(map.getCameraPosition().target), here));
        assertEquals(16, map.getCameraPosition().zoom, 0.01);
        assertEquals(mActivity.getString(R.string.icon_fill_arrow), button.getText().toString());

        // Moving the camera by hand stops following, and the button shows the centre icon. A later
        // fix moves the marker but leaves the camera at 57.5, 11.5.
        map.moveCamera(CameraUpdateFactory.newLatLng(mapbox(new LatLng(57.5, 11.5))), null);
        waitFor(() -> mActivity.getString(R.string.icon_center_location).equals(button.getText().toString()));
        idle(5000);
        shadowOf(manager).simulateLocation(fix(57.72, 11.99));
        waitFor(() -> at(map, new LatLng(57.72, 11.99)).size() == 1);
        assertTrue(near(gms(map.getCameraPosition().target), new LatLng(57.5, 11.5)));
    }

    @Test
    public void zoomButtonsCompassScaleLineMenuButtonAndUnreadDot() {
        Launch.addNotification(102, "Truck 02", "Speeding");
        MapboxMap map = openMap(5, 5);
        View view = mapFragment().getView();
        double zoom = map.getCameraPosition().zoom;
        view.findViewById(R.id.zoomIn).performClick();
        // Each zoom button changes the zoom by exactly one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        view.findViewById(R.id.zoomOut).performClick();
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);

        CameraPosition camera = map.getCameraPosition();
        // Bearing 90 turns the map. A drag on the map's parent then shows the compass and scale
        // line. Pressing the compass resets the bearing to 0 and hides the compass, and the scale
        // line hides after it.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(camera.target).zoom(zoom).bearing(90).tilt(0).build()), null);
        View scaleLine = view.findViewById(R.id.scaleLine);
        View compass = view.findViewById(R.id.compass);
        swipe((View) view.findViewById(R.id.map).getParent(), 100, 100, 200, 150);
        waitFor(() -> compass.getVisibility() == View.VISIBLE && scaleLine.getVisibility() == View.VISIBLE);
        press(compass);
        waitFor(() -> map.getCameraPosition().bearing == 0 && compass.getVisibility() != View.VISIBLE);
        waitFor(() -> scaleLine.getVisibility() != View.VISIBLE);

        // The added notification is unread, so the dot shows. The menu button opens the drawer.
        assertEquals(View.VISIBLE, view.findViewById(R.id.notifications_indicator).getVisibility());
        view.findViewById(R.id.menu_button_container).performClick();
        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void aTripFromTheHistoryTabIsDrawnWithStartAndEndAndClearingBringsTheUnitsBack() {
        mActivity = Launch.startAtUnits(DISPATCHER, 5);
        ListView rows = history(mActivity, "Van 01");
        MapboxMap map = map();
        // The trip row's index is found by event type among the history rows of Van 01.
        int trip = types(rows).indexOf(Event.STATE_TRIP);
        rows.performItemClick(null, trip, trip);
        // A drawn trip is a polyline with more than one point plus exactly two markers. Zooming
        // and waiting 1 s leaves only those two, so unit markers stay away while the trip is
        // shown.
        waitFor(() -> points(map) > 1 && map.getMarkers().size() == 2);
        mapFragment().getView().findViewById(R.id.zoomIn).performClick();
        idle(1000);
        assertEquals(2, map.getMarkers().size());

        // Clicking the same trip row again clears the polyline, and the five unit markers come
        // back.
        rows.performItemClick(null, trip, trip);
        waitFor(() -> points(map) == 0 && units(map).size() == 5);
    }

    @Test
    public void checkedTimelineEventsAreDrawnOnTheMapAndUncheckedOnesRemoved() {
        TimelineFragment timeline = new TimelineTest().openTimeline("Van 01");
        mActivity = (MainActivity) timeline.getActivity();
        TimelineTest.pickYesterday(timeline);
        MapboxMap map = map();
        ListView trips = TimelineTest.openPopup(timeline, 0);
        Event trip = TimelineTest.first(trips);
        TimelineTest.click(trips, 0);
        waitFor(() -> map.getPolylines().size() == 1);
        // Event coordinates keep latitude in y and longitude in x, so the polyline's first point
        // must be at trip.from.y.
        assertEquals(trip.from.y, map.getPolylines().get(0).getPoints().get(0).getLatitude(), 1e-5);
        TimelineTest.dismissPopup();

        ListView fills = TimelineTest.openPopup(timeline, 1);
        Event fill = TimelineTest.first(fills);
        TimelineTest.click(fills, 0);
        // The fill event, from popup 1, appears as a marker at its from point.
        waitFor(() -> !at(map, new LatLng(fill.from.y, fill.from.x)).isEmpty());
        TimelineTest.dismissPopup();
        // Clicking the first trip again unchecks it, and its polyline is removed.
        TimelineTest.click(TimelineTest.openPopup(timeline, 0), 0);
        waitFor(() -> map.getPolylines().isEmpty());
        TimelineTest.dismissPopup();
    }

    // ---- helpers ----

    /** Signs in, opens the drawer's Map row and waits for the markers and the camera to fit them. */
    private MapboxMap openMap(int rows, int markers) {
        mActivity = Launch.startAtUnits(DISPATCHER, rows);
        return mapRow(markers);
    }

    /** Opens the drawer's Map row and waits for the new map's markers and the camera to fit them. */
    private MapboxMap mapRow(int markers) {
        // The old fragment is kept so that the wait below accepts only a newly made map fragment,
        // which matters when the Map row is opened again.
        Fragment before = content(mActivity);
        ((ListView) mActivity.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        waitFor(() -> mapFragment() != null && mapFragment() != before && mapFragment().getView() != null);
        MapboxMap map = map();
        // A negative count waits for any marker, and any other count for exactly that many unit
        // markers. A zoom above the minimum shows the camera has moved to fit.
        waitFor(() -> (markers < 0 ? !map.getMarkers().isEmpty() : units(map).size() == markers)
                && map.getCameraPosition().zoom > map.getMinZoomLevel());
        return map;
    }

    private MapboxFragment mapFragment() {
        return content(mActivity) instanceof MapboxFragment ? (MapboxFragment) content(mActivity) : null;
    }

    private MapboxMap map() {
        waitFor(() -> mapFragment() != null && mapFragment().getView() != null);
        // The one-element array lets the lambda store the map. getMapAsync delivers it later,
        // hence the wait.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) mapFragment().getView().findViewById(R.id.map)).getMapAsync(mapboxMap -> map[0] = mapboxMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Converts the Google LatLng used by the shared helpers (position, near, park) to a Mapbox
     * LatLng.
     */
    private static com.mapbox.mapboxsdk.geometry.LatLng mapbox(LatLng point) {
        return new com.mapbox.mapboxsdk.geometry.LatLng(point.latitude, point.longitude);
    }

    private static LatLng gms(com.mapbox.mapboxsdk.geometry.LatLng point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Collects every marker, labels included, whose position is near the point by GoogleMapTest's
     * near tolerance.
     */
    private static List<Marker> at(MapboxMap map, LatLng point) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (near(gms(marker.getPosition()), point)) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /** Name labels hang below their point (a negative vertical anchor). */
    private static boolean isLabel(Marker marker) {
        return marker instanceof MarkerView && ((MarkerView) marker).getAnchorV() < 0;
    }

    private static List<Marker> labels(MapboxMap map) {
        List<Marker> labels = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (isLabel(marker)) {
                labels.add(marker);
            }
        }
        return labels;
    }

    private static MarkerView label(MapboxMap map, LatLng point) {
        for (Marker marker : at(map, point)) {
            if (isLabel(marker)) {
                return (MarkerView) marker;
            }
        }
        return null;
    }

    /** Markers at the position of a unit of the session (not labels). */
    private static List<Marker> units(MapboxMap map) {
        // Units without a position are skipped. A marker already collected is not added twice,
        // because two units at one point (as with m_gu) can find the same marker.
        List<Marker> markers = new ArrayList<>();
        for (Unit unit : Session.getInstance().getItems(Unit.class)) {
            if (unit.getPosition() != null) {
                for (Marker marker : at(map, position(unit.getId()))) {
                    if (!isLabel(marker) && !markers.contains(marker)) {
                        markers.add(marker);
                    }
                }
            }
        }
        return markers;
    }

    /** The distinct images of the unit markers: one each with icons, one per motion state with shapes. */
    private static Set<Bitmap> icons(MapboxMap map) {
        // The HashSet drops repeated bitmaps, so its size is the number of distinct images.
        Set<Bitmap> icons = new HashSet<>();
        for (Marker marker : units(map)) {
            icons.add(marker.getIcon().getBitmap());
        }
        return icons;
    }

    /**
     * Adds up the points of all polylines, so 0 means no route is drawn.
     */
    private static int points(MapboxMap map) {
        int points = 0;
        for (Polyline line : map.getPolylines()) {
            points += line.getPoints().size();
        }
        return points;
    }

    /** A finger's tap on the map view at the point. */
    private void tap(MapboxMap map, LatLng point) {
        // A tap is sent as a zero-length swipe at the point's screen projection.
        PointF p = map.getProjection().toScreenLocation(mapbox(point));
        swipe(mapFragment().getView().findViewById(R.id.map), p.x, p.y, p.x, p.y);
    }

    private static JsonObject style(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Reads the response as UTF-8 and parses it as one JSON object. The finally block
        // disconnects even when reading or parsing fails.
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
