package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.Launch.DISPATCHER;
import static com.jalberix.wialon_client.Launch.content;
import static com.jalberix.wialon_client.Launch.googleMap;
import static com.jalberix.wialon_client.Launch.names;
import static com.jalberix.wialon_client.Launch.position;
import static com.jalberix.wialon_client.Launch.swipe;
import static com.jalberix.wialon_client.Launch.tap;
import static com.jalberix.wialon_client.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class GoogleMapTest {
    /**
     * One server shared by all tests; it is reset before each test so every test starts from the
     * same users, units and properties.
     */
    private static final StandInServer SERVER = StandInServer.getInstance();
    /**
     * Replaced on each openMap call; the second openMap in the 300-unit test starts a fresh
     * activity.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        SERVER.reset();
        // The shown-once flag of the too-many-units alert is static, so it is cleared here;
        // otherwise the 301-unit case would depend on which test ran before it.
        MemoryCache.mapRestrictIconsAlertWasShown = false;
    }

    @Test
    public void theMapRowShowsEveryUnitWithNameAndIconInView() {
        // Five rows in the units list and five unit markers, one per unit with a position.
        GoogleMap map = openMap(5, 5);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (Unit unit : Session.getInstance().getItems(Unit.class)) {
            assertTrue(visible.contains(position(unit.getId())));
        }
        // With names and icons on, each of the five units has one label and its own icon image.
        assertEquals(5, labels(map).size());
        assertEquals(5, icons(map).size());

        // With icons off the units are drawn as shapes, one image per motion state, so the five
        // markers share two distinct bitmaps.
        SERVER.setUserProperty(1, "m_ui", "0");
        waitFor(() -> icons(map).size() == 2);
        SERVER.setUserProperty(1, "m_un", "0");
        // With names off the labels go, but all five unit markers stay.
        waitFor(() -> labels(map).isEmpty() && units(map).size() == 5);
    }

    /** A unit without position (106) is renamed unseen and drawn with its first message. */
    @Test
    public void aNewMessageMovesOrFirstShowsTheMarkerARenameRelabelsItADeletionRemovesIt() {
        SERVER.setUserProperty(1, "m_monu", "[101,102,103,104,105,106]");
        // Six units are monitored, but 106 has no position yet, so only five markers are awaited.
        GoogleMap map = openMap(6, 5);
        SERVER.renameUnit(106, "Trailer 06 renamed");
        waitFor(() -> "Trailer 06 renamed".equals(Session.getInstance().getItem(106).getName()));
        SERVER.feedMessage(106, 57.6, 12.2, 0, 0);
        // The first message gives 106 both a unit marker and a label at its point, so two markers
        // lie there and six unit markers in all.
        waitFor(() -> at(map, new LatLng(57.6, 12.2)).size() == 2 && units(map).size() == 6);
        SERVER.feedMessage(103, 57.75, 12.1, 40, 90);
        LatLng moved = new LatLng(57.75, 12.1);
        waitFor(() -> at(map, moved).size() == 2);

        // The label's bitmap is sized by the name, so a longer name must give a wider image.
        int width = label(map, moved).getIcon().getBitmap().getWidth();
        SERVER.renameUnit(103, "Van 03 of the night shift");
        waitFor(() -> label(map, moved) != null && label(map, moved).getIcon().getBitmap().getWidth() > width);
        assertEquals(0.5f, label(map, moved).getAnchorU(), 0);
        // A vertical anchor of -1.5 places the label one and a half image heights below the unit's
        // point.
        assertEquals(-1.5f, label(map, moved).getAnchorV(), 0);

        LatLng truck = position(104);
        SERVER.deleteUnit(104);
        // Both the marker and the label at the deleted unit's last position must go.
        waitFor(() -> at(map, truck).isEmpty() && units(map).size() == 5);
    }

    /** Units group below zoom 15 only. */
    @Test
    public void clustersOpenTheirMenuWhoseUnitOpensWithThePanel() {
        SERVER.setUserProperty(1, "m_gu", "1");
        // Clustering merges an unknown number of units, so -1 makes mapRow wait for any marker
        // instead of an exact count.
        GoogleMap map = openMap(5, -1);
        LatLng shared = park(103, 104);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(shared, 15f));
        // At zoom 15 nothing groups: two unit markers and two labels give four markers at the
        // shared place.
        waitFor(() -> at(map, shared).size() == 4);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(shared, 14.75f));
        // Just below zoom 15 the two units merge into a single cluster marker, and their labels
        // go.
        waitFor(() -> at(map, shared).size() == 1);

        tap(mActivity, map, shared);
        ListView menu = (ListView) mActivity.getFrontMapFragment().getView().findViewById(R.id.list);
        // The cluster's menu lists exactly its two units. The names are compared as sets because
        // the row order is not fixed.
        waitFor(() -> menu.getCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Van 03", "Truck 04")), new HashSet<>(names(menu)));
        long id = ((Unit) menu.getAdapter().getItem(0)).getId();

        menu.performItemClick(null, 0, 0);
        // The chosen row opens the map for that unit (its id in the fragment's arguments) together
        // with the side panel, and the cluster menu closes.
        waitFor(() -> mapFragment() != null && mapFragment().getArguments().getLong(Constants.UNIT_ID_KEY) == id
                && mActivity.getSecondaryMenuFragment().isVisible());
        assertEquals(View.GONE, mActivity.getFrontMapFragment().getView().findViewById(R.id.cluster_menu).getVisibility());
    }

    /** The layer by m_ml: the platform's own tiles (the default) and OSM and Mapbox through the tile cache, or a Google type. */
    @Test
    public void userPropertiesSwitchTheLayerTrafficAndGeofences() throws Exception {
        // Opens the app's tile cache directory with app version 1, two values per entry (tile
        // bytes and the "256 256" size string) and 1 MiB. Keys are prefix_zoom_x_y, so "_3_1_2" is
        // the tile that tiles() asks for.
        DiskLruCache cache = DiskLruCache.open(new File(RuntimeEnvironment.getApplication().getCacheDir(), "map_tiles"), 1, 2, 1 << 20);
        for (String prefix : new String[]{"openstreet", "mapbox_satellite", "jalberix", "preload_jalberix"}) {
            DiskLruCache.Editor editor = cache.edit(prefix + "_3_1_2");
            try (OutputStream out = editor.newOutputStream(0)) {
                // Each tile's bytes are its own prefix, so tiles() reads back which source each
                // overlay uses.
                out.write(prefix.getBytes());
            }
            editor.set(1, "256 256");
            editor.commit();
        }
        cache.close();
        GoogleMap map = openMap(5, 5);
        // By default there are two overlays, the preload layer under the platform's own layer, and
        // the Google base map is switched off.
        assertEquals(Arrays.asList("preload_jalberix", "jalberix"), tiles(map));
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        SERVER.setUserProperty(1, "m_ml", "12");
        waitFor(() -> tiles(map).equals(Arrays.asList("openstreet")));
        SERVER.setUserProperty(1, "m_ml", "22");
        waitFor(() -> tiles(map).equals(Arrays.asList("mapbox_satellite")));
        SERVER.setUserProperty(1, "m_ml", "2");
        SERVER.setUserProperty(1, "m_mt", "1");
        // Google map type 2 is the satellite type. With m_mt set to 1 traffic is shown, and no
        // tile overlay remains.
        waitFor(() -> map.getMapType() == 2 && map.isTrafficEnabled() && map.getTileOverlays().isEmpty());

        SERVER.setUserProperty(1, "m_ge", "1");
        // Geofences come as one overlay with z-index 100, so they draw above other layers.
        waitFor(() -> map.getTileOverlays().size() == 1 && map.getTileOverlays().get(0).getZIndex() == 100);
        SERVER.setUserProperty(1, "m_ge", "0");
        waitFor(() -> map.getTileOverlays().isEmpty());
    }

    @Test
    public void theLocationButtonAsksForThePermissionThenShowsAndFollowsTheDevice() {
        GoogleMap map = openMap(5, 5);
        TextView button = (TextView) mapFragment().getView().findViewById(R.id.location);
        press(button);
        // Without the permission, pressing the button starts the system's permission request,
        // which Robolectric records as an activity started for a result.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertTrue(Arrays.asList(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(57.60, 12.10));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result grants fine location and denies coarse location, so the app must go on with
        // fine location alone.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        LatLng here = new LatLng(57.60, 12.10);
        // A marker appears at the device's fix and the camera centres on it.
        waitFor(() -> at(map, here).size() == 1 && near(map.getCameraPosition().target, here));
        // While the camera follows the device, the button shows the filled-arrow glyph.
        assertEquals(mActivity.getString(R.string.icon_fill_arrow), button.getText().toString());

        shadowOf(manager).simulateLocation(fix(57.71, 11.98));
        LatLng there = new LatLng(57.71, 11.98);
        waitFor(() -> at(map, there).size() == 1 && near(map.getCameraPosition().target, there));

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(57.5, 11.5)));
        // Moving the camera by hand stops following, and the button switches to the
        // centre-on-location glyph.
        waitFor(() -> mActivity.getString(R.string.icon_center_location).equals(button.getText().toString()));
        idle(5000);
        shadowOf(manager).simulateLocation(fix(57.72, 11.99));
        LatLng later = new LatLng(57.72, 11.99);
        waitFor(() -> at(map, later).size() == 1);
        // Five seconds later a new fix still moves the device marker, but the camera stays where
        // it was moved.
        assertTrue(near(map.getCameraPosition().target, new LatLng(57.5, 11.5)));
    }

    @Test
    public void zoomButtonsCompassScaleLineMenuButtonAndUnreadDot() {
        // The notification is stored before the map opens, so the unread dot must show from the
        // start.
        Launch.addNotification(102, "Truck 02", "Speeding");
        GoogleMap map = openMap(5, 5);
        View view = mapFragment().getView();
        float zoom = map.getCameraPosition().zoom;
        view.findViewById(R.id.zoomIn).performClick();
        // Each zoom button changes the zoom by exactly one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        view.findViewById(R.id.zoomOut).performClick();
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);

        CameraPosition camera = map.getCameraPosition();
        // A bearing of 90 degrees keeps the compass visible until it is reset.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(camera.target).zoom(zoom).bearing(90).build()));
        View scaleLine = view.findViewById(R.id.scaleLine);
        View compass = view.findViewById(R.id.compass);
        // The drag is sent to the map view's parent, which receives the touches; the scale line
        // appears during the gesture.
        swipe((View) view.findViewById(R.id.map).getParent(), 100, 100, 200, 150);
        waitFor(() -> compass.getVisibility() == View.VISIBLE && scaleLine.getVisibility() == View.VISIBLE);
        press(compass);
        waitFor(() -> map.getCameraPosition().bearing == 0 && compass.getVisibility() != View.VISIBLE);
        // The scale line hides again after the gesture, which can happen later than the compass
        // hides.
        waitFor(() -> scaleLine.getVisibility() != View.VISIBLE);

        assertEquals(View.VISIBLE, view.findViewById(R.id.notifications_indicator).getVisibility());
        view.findViewById(R.id.menu_button_container).performClick();
        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
    }

    /** 300 units still show names and icons. */
    @Test
    public void above300UnitsTheMapShowsShapesOnlyAndSaysWhy() {
        // Adds 296 copies of unit 106 to user 1 and returns their ids.
        List<Long> ids = SERVER.copyUnit(1, 106, 296);
        // Strips brackets and spaces, so "[7, 8]" becomes "7,8". The substring after the first
        // comma drops one copy: 5 + 295 = 300 units.
        String copies = ids.toString().replaceAll("[\\[\\] ]", "");
        SERVER.setUserProperty(1, "m_monu", "[101,102,103,104,105," + copies.substring(copies.indexOf(',') + 1) + "]");
        // Only five markers are expected: like 106, the copies have no position.
        GoogleMap map = openMap(300, 5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, labels(map).size());

        SERVER.setUserProperty(1, "m_monu", "[101,102,103,104,105," + copies + "]");
        // All 296 copies make 301 units, one over the limit, so the app is relaunched to trigger
        // the alert.
        map = openMap(301, 5);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(mActivity.getString(R.string.too_many_units_to_display), shadowOf(alert).getMessage().toString());
        assertTrue(labels(map).isEmpty());
        // Above the limit the labels go and the units are drawn as shapes, two distinct images as
        // in the first test.
        assertEquals(2, icons(map).size());

        // once a run: not at the Map row again
        alert.dismiss();
        mapRow(5);
        // No new dialog appears when the Map row opens again in the same run.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- helpers ----

    /** Signs in and opens the drawer's Map row. */
    private GoogleMap openMap(int rows, int markers) {
        mActivity = Launch.startAtUnits(DISPATCHER, rows);
        return mapRow(markers);
    }

    /** Opens the drawer's Map row and waits for the new map's markers and the camera to fit them. */
    private GoogleMap mapRow(int markers) {
        // The current fragment is kept so that the wait below only ends on a new map fragment, not
        // the one already shown.
        Fragment before = content(mActivity);
        ((ListView) mActivity.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        waitFor(() -> mapFragment() != null && mapFragment() != before && mapFragment().getView() != null);
        GoogleMap map = googleMap(mActivity);
        // A zoom above the minimum shows that the camera has moved to fit the markers.
        waitFor(() -> (markers < 0 ? !map.getMarkers().isEmpty() : units(map).size() == markers)
                && map.getCameraPosition().zoom > map.getMinZoomLevel());
        return map;
    }

    private GoogleMapFragment mapFragment() {
        Fragment content = content(mActivity);
        // Returns null while the content is some other screen, so wait conditions can test for it.
        return content instanceof GoogleMapFragment ? (GoogleMapFragment) content : null;
    }

    /** The two units' devices report them parked at one place, away from the others. */
    static LatLng park(long unit, long other) {
        LatLng place = new LatLng(57.66, 12.02);
        // Both units report the same point at zero speed and course.
        SERVER.feedMessage(unit, place.latitude, place.longitude, 0, 0);
        SERVER.feedMessage(other, place.latitude, place.longitude, 0, 0);
        waitFor(() -> near(position(unit), place) && near(position(other), place));
        return place;
    }

    static boolean near(LatLng a, LatLng b) {
        // The tolerance is 1e-6 degrees, about 0.1 m in latitude, enough to absorb rounding of the
        // same coordinates.
        return Math.abs(a.latitude - b.latitude) < 1e-6 && Math.abs(a.longitude - b.longitude) < 1e-6;
    }

    private static List<Marker> at(GoogleMap map, LatLng point) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Collects labels and unit markers alike; callers count both.
            if (near(marker.getPosition(), point)) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /** Name labels hang below their point (a negative vertical anchor). */
    private static List<Marker> labels(GoogleMap map) {
        List<Marker> labels = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getAnchorV() < 0) {
                labels.add(marker);
            }
        }
        return labels;
    }

    private static Marker label(GoogleMap map, LatLng point) {
        for (Marker marker : at(map, point)) {
            if (marker.getAnchorV() < 0) {
                return marker;
            }
        }
        return null;
    }

    /** Markers at the position of a unit of the session (not labels). */
    static List<Marker> units(GoogleMap map) {
        List<Marker> markers = new ArrayList<>();
        // Every unit with a position is checked, so a cluster or label elsewhere is not counted.
        for (Unit unit : Session.getInstance().getItems(Unit.class)) {
            if (unit.getPosition() != null) {
                for (Marker marker : at(map, position(unit.getId()))) {
                    // Units parked at one point match the same markers, so duplicates are skipped;
                    // labels are excluded by their anchor.
                    if (marker.getAnchorV() >= 0 && !markers.contains(marker)) {
                        markers.add(marker);
                    }
                }
            }
        }
        return markers;
    }

    /** The distinct images of the unit markers: one each with icons, one per motion state with shapes. */
    private static Set<Bitmap> icons(GoogleMap map) {
        Set<Bitmap> icons = new HashSet<>();
        for (Marker marker : units(map)) {
            icons.add(marker.getIcon().getBitmap());
        }
        return icons;
    }

    /** What each tile overlay gives for tile 1,2 at zoom 3 (the test put a tile per cache key). */
    private static List<String> tiles(GoogleMap map) {
        List<String> tiles = new ArrayList<>();
        for (TileOverlay overlay : map.getTileOverlays()) {
            // getTile takes x, y and zoom, so this reads tile 1,2 at zoom 3. Its data is the cache
            // value the test wrote.
            tiles.add(new String(overlay.getTileProvider().getTile(1, 2, 3).data));
        }
        return tiles;
    }

    static int points(GoogleMap map) {
        int points = 0;
        for (Polyline line : map.getPolylines()) {
            // Sum of the points over all polylines on the map.
            points += line.getPoints().size();
        }
        return points;
    }

    /** A finger's press and release in the middle of the view. */
    static void press(View view) {
        // Start and end are the same point, so the swipe becomes a press: down, four moves on the
        // spot and up over 100 ms.
        swipe(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    static void idle(long millis) {
        // waitFor idles the main looper 50 ms per pass and moves the uptime clock with it, so 5000
        // ms takes about a hundred passes.
        long end = SystemClock.uptimeMillis() + millis;
        waitFor(() -> SystemClock.uptimeMillis() >= end);
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Time and elapsed-realtime are set to now so the fix counts as current; the accuracy is 5
        // m.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        return location;
    }
}
