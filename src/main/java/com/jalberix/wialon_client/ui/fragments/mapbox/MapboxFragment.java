/*
 * Shows the session's units on a Mapbox map and overlays one selected event at a time, either a
 * trip track or a single stay pin. Session and user events become Runnables posted to mHandler, so
 * marker changes run on the main thread. Each unit's UnitMarker lives in mUnitMarkers, and
 * showClustersOnMap puts them on the map wrapped in UnitMarkerCluster lists. Trip points are
 * simplified on a single worker thread, cached per rounded zoom, clipped to the view when large
 * and drawn by mDrawTripsHandler. initMapLayer builds the style URL from the user's "m_ml"
 * property, and a three-state location button follows the device through a GoogleApiClient;
 * nothing is drawn until onMapReady has supplied the map.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalberix.mapbox.MapBoxStyleServer;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.views.CatchTouchFrameLayout;
import com.jalberix.wialon_client.ui.views.ScaleLine;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jalberix.wialon_client.utils.maps.GoogleMapUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.services.android.telemetry.utils.MathUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OnMapReadyCallback so that getMapAsync in setContent hands the map to onMapReady. The
 * permission callback resumes location tracking once the user grants the location request.
 */
public class MapboxFragment extends BaseMapFragment implements OnMapReadyCallback, FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Passing this to initMapLayer means "take the layer from the user's m_ml property" instead of
     * forcing a specific layer id.
     */
    private static final int MAP_LAYER_NONE = -1;
    /**
     * Camera changes regroup markers only when the zoom has moved more than this far from the zoom
     * of the last grouping. From 10.0, a move to 10.15 keeps the clusters and a move to 10.25
     * regroups them.
     */
    private static final float MIN_ZOOM_CHANGE_FOR_RECLUSTERING = 0.2f;
    /**
     * The scale line fades out once more than this many milliseconds have passed since the last
     * touch on the map. mShowScaleLineTimer checks this once per second.
     */
    private static final int SCALE_LINE_SHOW_TIME_MILLIS = 5000;
    private static final int REQUEST_LOCATION_PERMISSIONS_CODE = 1;
    private static final float ZOOM_BUTTONS_ALPHA = 0.3f;
    /**
     * Zoom used when centering on a unit, a stay or the device, and also the cap that
     * changeCameraWithMaxZoom applies to any computed zoom.
     */
    static final float MAX_MAP_CENTER_ZOOM = 16;
    /**
     * A simplified trip with more points than this is clipped to the visible bounds before
     * drawing. Smaller trips are drawn whole as one polyline.
     */
    static final int ACCEPTABLE_POINTS_NUMBER = 2000;
    /**
     * Sent to mDrawTracksQueue by the camera listener with a 100 ms delay. Each camera change
     * cancels the pending one, so only the last change of a burst triggers redrawTrip.
     */
    private static final int MSG_DRAW_TRACK_ADD_TO_QUEUE = 0;
    /**
     * Sent to mDrawTripsHandler by the worker after it fills mTrip. Any pending copy is removed
     * first, so at most one polyline rebuild is queued at a time.
     */
    private static final int MSG_DRAW_TRACK_REQUEST = 1;
    /**
     * With more units than this, initUnitsOnMap switches to RESTRICT mode, which leaves out name
     * labels and downloaded icons.
     */
    private static final int UNITS_NUMBER_ALERT = 300;
    private static final int mMapIconExtraPadding = 16;
    /**
     * Static, so it is shared by all instances. It is set to true only by the background probe in
     * checkExternalServiceUri and is then read by initMapLayer to choose the external style host
     * over the on-device style server.
     */
    private static boolean isExternalStyleServerAvailable = false;
    /**
     * Static time of the last grouping. mServerUpdatedHandler ignores server updates that arrive
     * within 5000 ms of it.
     */
    private static long mLastReclusteringTime;

    private static Logger log = LoggerFactory.getLogger(MapboxFragment.class);

    /**
     * Probes the external style service on a new thread so the caller is not blocked by the
     * network. The flag is set only when the response code is 200 and the body equals the exact
     * expected text. Any other reply, or any exception, leaves the flag as it was, and exceptions
     * are only printed.
     */
    public static void checkExternalServiceUri() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    // The probe asks for the bare service path, with no layer segments appended.
                    final URL url = new URL(getExternalUriBuilder().build().toString());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    int code = urlConnection.getResponseCode();
                    if (code == 200) {
                        final String result = inputStreamToString(urlConnection.getInputStream());
                        if (result != null && result.equals("{\"error\":1}")) {
                            isExternalStyleServerAvailable = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Disconnecting in finally releases the connection whether or not reading
                    // succeeded.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Plain http to the device's loopback host. initMapLayer uses this when the external service
     * has not been confirmed, after starting MapBoxStyleServer.
     */
    private static Uri.Builder getInternalUriBuilder(){
        return new Uri.Builder()
                .scheme("http")
                .encodedAuthority("localhost:4247");
    }

    /**
     * Fixed scheme, host and two path segments. initMapLayer appends the layer-specific path
     * segments and query parameters after these.
     */
    private static Uri.Builder getExternalUriBuilder() {
        return new Uri.Builder()
                .scheme("https")
                .encodedAuthority("styles.example")
                .appendPath("svcs")
                .appendPath("mapbox-style");
    }

    /**
     * Collects the whole stream in 1024-byte chunks until read returns -1, then decodes the
     * collected bytes once as UTF-8. Decoding after collection means a multi-byte character split
     * across two chunks still decodes correctly. The stream is not closed here.
     */
    static String inputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString("UTF-8");
    }

    /**
     * One UnitMarker per unit that had a known position when its marker was created. It is the
     * source for grouping, for fitting the camera to all units and for matching clicked markers
     * back to units.
     */
    private Map<Unit, UnitMarker> mUnitMarkers = new HashMap<>();
    /**
     * The clusters currently placed on the map, each holding one or more UnitMarkers. It is null
     * until the first grouping, and emptied whenever markers are hidden for an event.
     */
    private List<UnitMarkerCluster> mMarkerClusters;
    /**
     * Volatile because the worker in redrawTrip compares its own copy against this field to find
     * out whether the trip was cleared or replaced while it ran.
     */
    private volatile List<LatLng> mCurrentTripCoordinates;
    private Event mEvent;
    private Unit mUnit;
    /**
     * Filled by the worker with one or more point lists (several only after clipping) and read by
     * mDrawTripsHandler on the main thread to build polylines.
     */
    private List<List<LatLng>> mTrip;
    /**
     * Polylines now on the map for the trip. mDrawTripsHandler replaces them 50 ms after the new
     * set is added, and clearTrip removes them.
     */
    private List<Polyline> mPolylineCache = new ArrayList<>(0);
    /**
     * Holds the trip's start and finish markers. Once two are present, later redraws add none.
     */
    private List<Marker> mPolylineMarkers = new ArrayList<>();
    /**
     * Pin for a parking, notification or LLS event, removed by clearStay.
     */
    private Marker mStay;
    /**
     * Zoom at the last grouping. The camera listener compares the new zoom with it to decide
     * whether to regroup.
     */
    private float mPrevReclusteringZoom;
    /**
     * Written from mAlgorithmsWorker and read on the main thread, hence a concurrent map; clearTrip
     * starts a new one for the next trip.
     */
    private Map<Integer, List<LatLng>> mSimplifyCache = new ConcurrentHashMap<>();
    private ExecutorService mAlgorithmsWorker = Executors.newSingleThreadExecutor();
    /**
     * True until setMapPadding has once zoomed to a unit. After that, padding changes that touch
     * only the top or bottom just pan.
     */
    private boolean mFirstMapZooming = true;
    private Handler mHandler, mDrawTracksQueue, mDrawTripsHandler, mShowScaleLineTimer;
    private final Map<Integer, Object> MAP_OBJECTS = new HashMap<>();
    private View mContentView;
    private MapView mMapView;
    private MapboxMap mMap;
    private float mDensity;
    private Bitmap mRawClusterBitmap;
    /**
     * Map paddings in pixels set through setMapPadding. Temporary paddings in the centering
     * helpers are added to these and then reset back to them.
     */
    private int mLeftPadding, mTopPadding, mRightPadding, mBottomPadding;
    private Bitmap mMovementArrow, mUnitMotionBitmap, mUnitStopBitmap, mTrackStartBitmap, mTrackEndBitmap;
    private Drawable mDefaultMapMarker;
    private TextView mLocationButton;
    private ImageView mCompass;
    private ScaleLine mScaleLine;
    private View mBottomControls;
    private View mMenuButton;
    private View topMapControls;
    private View zoomIn, zoomOut;
    /**
     * Height of the zoom-in button, cached the first time setMapPadding sees a nonzero value,
     * because the view measures as 0 before layout.
     */
    private int zoomInHeight;
    /**
     * Time of the last touch on the map frame, in milliseconds. It drives the scale line timer and
     * stays 0 until the first touch.
     */
    private long mLastTouchTime;
    /**
     * Layer id applied by the last initMapLayer run. onResume compares it with the user's m_ml to
     * decide whether the style must be rebuilt.
     */
    private int mMapLayerValue;
    /**
     * Layer ids from resources. Index 0 is the default when m_ml is missing, and index 1 is
     * compared with the layer to select the OSM path.
     */
    private int[] mGoogleMapsLayersEntries;
    private Handler mUpdateCompassHandler;
    private GoogleApiClient mGoogleApiClient;
    private Marker mMyLocation;
    private AlertDialog mTooManyUnitsAlertDialog;
    /**
     * Built in initUnitsOnMap from the font-glyph bitmaps (or from drawable resources if that
     * fails). They are used for units shown without downloaded icons.
     */
    private Icon mapUnitMotionDescriptor;
    private Icon mapUnitStopDescriptor;
    private DiskLruCache mTileCache;
    /**
     * Set from the arguments in onCreateView. When true, setContent forwards onStart and onResume
     * to the new MapView itself.
     */
    private boolean mIsDelayedContentShow = false;
    /**
     * Mode used by the previous initUnitsOnMap run. When it differs from mMapMode, every marker is
     * rebuilt and the too-many-units alert may be shown again.
     */
    private MapMode mInitMapMode;
    private MapMode mMapMode = MapMode.REGULAR;

    /**
     * REGULAR markers may carry name labels and downloaded icons. RESTRICT markers only get the
     * plain motion or stop glyph.
     */
    private enum MapMode {
        REGULAR, RESTRICT
    }

    /**
     * Kept as the location button's tag. DISABLED means no updates. TRACKING_AND_FOLLOWING moves
     * the camera with each fix. TRACKING_AT_BACKGROUND keeps receiving fixes and moving the
     * marker, but leaves the camera where the user put it.
     */
    private enum LocationButtonState {
        DISABLED, TRACKING_AND_FOLLOWING, TRACKING_AT_BACKGROUND
    }

    /**
     * On each server update, schedules a regroup 100 ms later. Updates within 5000 ms of the last
     * grouping are ignored, and the regroup is skipped if an event is shown when it runs.
     */
    private EventHandler mServerUpdatedHandler = new EventHandler() {
        @Override
        public void onEvent(Enum type, Object sender, Object info, Object msg) {
            if (mHandler != null && System.currentTimeMillis() - mLastReclusteringTime > 5000) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvent == null) {
                            showMarkersOrClusters();
                        }
                    }
                }, 100);
            }
        }
    };

    /**
     * Reacts to changes of the current user's custom properties. Only the property names handled
     * below do anything; every other name leaves toPost null and nothing is posted.
     */
    private EventHandler mUserHandler = new EventHandler() {
        @Override
        public void onEvent(Enum type, Object sender, Object info, Object msg) {
            Runnable toPost = null;
            if (type.equals(Item.events.changeCustomProperty)) {
                // "m_ml" and "m_mt" reload the style. "m_gu", "m_ui" and "m_un" redraw markers or
                // icons. Geofence settings rebuild the style once the layer request succeeds when
                // "m_ge" is "1", and at once without geofences otherwise.
                if (sender instanceof String && (sender.equals("m_ml") || sender.equals("m_mt"))) {
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            initMapLayer(MAP_LAYER_NONE);
                        }
                    };
                } else if (sender instanceof String && sender.equals("m_gu")) {
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            if (mEvent == null) {
                                refreshMarkersOrClusters();
                            }
                        }
                    };
                } else if (sender instanceof String && sender.equals("m_ui")) {
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            if (mEvent == null) {
                                boolean showUnitsIcons = false;
                                // The icon setting defaults to "1", so icons are shown when the
                                // property is unset.
                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitsIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
                                }
                                changeUnitIconsVisibilityOnMap(showUnitsIcons);
                            }
                        }
                    };
                } else if (sender instanceof String && sender.equals("m_un")) {
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            // RESTRICT mode never shows names, so a change to the name setting is
                            // ignored there.
                            if (mEvent == null && mMapMode == MapMode.REGULAR) {
                                refreshMarkersOrClusters();
                            }
                        }
                    };
                } else if (sender instanceof String && (sender.equals("m_ge") || sender.equals("znsvlist")
                        || sender.equals("zlst") || sender.equals("znsn") || sender.equals("zlg"))) {
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            boolean gVisibility = Session.getInstance().getCurrUser() != null
                                    && Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0").equals("1");
                            if (gVisibility) {
                                // With geofences on, the geofence layer is prepared first and the
                                // style is rebuilt only from its success callback. That callback
                                // is posted back to mHandler because it may arrive off the main
                                // thread.
                                UnitUtils.createGeofencesLayer(new ResponseHandler() {
                                    @Override
                                    public void onSuccess(String response) {
                                        super.onSuccess(response);
                                        if (mHandler != null) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initMapLayer(MAP_LAYER_NONE);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                initMapLayer(MAP_LAYER_NONE);
                            }
                        }
                    };
                }
            }
            // mHandler is null after onDestroy. Events that arrive after that are dropped instead
            // of being posted.
            if (toPost != null && mHandler != null) {
                mHandler.post(toPost);
            }
        }
    };

    /**
     * Listener attached to each unit by initUnitsOnMap. It handles position, icon, name and
     * deletion events by posting marker work to mHandler.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum type, Object sender, Object info, Object msg) {
            Runnable toPost = null;
            // Moves the unit's marker, creating it first if this unit has none yet. It then
            // updates the icon and direction, and may recenter on the selected unit.
            if (type.equals(Unit.events.changePosition)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (sender instanceof Unit) {
                                Unit unit = (Unit) sender;
                                UnitData.Position pos = unit.getPosition();
                                boolean showUnitsIcons = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitsIcons = Session.getInstance().getCurrUser()
                                            .getCustomProperty("m_ui", "1").equals("1");
                                }
                                if (pos != null) {
                                    LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                                    UnitMarker unitMarker = mUnitMarkers.get(unit);
                                    // A unit with no marker yet gets one here. A refresh is then
                                    // run so the new marker is placed on the map; it is skipped
                                    // while an event is shown, and in that case the marker only
                                    // enters the map later.
                                    if (unitMarker == null) {
                                        MarkerViewOptions markerOptions = new MarkerViewOptions()
                                                .anchor(0.5f, 0.5f)
                                                .flat(pos.getSpeed() > 0)
                                                .position(latLng)
                                                .icon(pos.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        MarkerViewOptions nameMarkerOptions = null;
                                        if (mMapMode == MapMode.REGULAR) {
                                            // An anchor y of -1.5 places the label image 1.5 of
                                            // its own heights below the unit's position, so the
                                            // name sits under the marker.
                                            nameMarkerOptions = new MarkerViewOptions()
                                                    .position(latLng)
                                                    .anchor(0.5f, -1.5f)
                                                    .icon(IconFactory.getInstance(mActivity)
                                                            .fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity,
                                                                    mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                        }
                                        unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);
                                        if (showUnitsIcons && mMapMode == MapMode.REGULAR) {
                                            // Downloads the unit's image at 60 dp and hands it to
                                            // the UnitMarker when it arrives. In RESTRICT mode, or
                                            // with icons switched off, the plain glyph stays.
                                            Picasso.with(getActivity()).load(unit.getIconUrl((int) (60 * mDensity))).into(unitMarker);
                                        }
                                        mUnitMarkers.put(unit, unitMarker);
                                        if (mEvent == null) {
                                            refreshMarkersOrClusters();
                                        }
                                    }
                                    unitMarker.setPosition(latLng);
                                    boolean showDirection = pos.getSpeed() > 0;
                                    if (showUnitsIcons && mMapMode.equals(MapMode.REGULAR)) {
                                        // With img_rot "1", the picture itself turns to the course
                                        // and the direction arrow gets no extra angle. Otherwise
                                        // the picture stays upright and the arrow shows the
                                        // course; the arrow is shown only while speed is above 0.
                                        final boolean rotateIcon = unit.getCustomProperty("img_rot", "0").equals("1");
                                        if (rotateIcon) {
                                            unitMarker.updateDirectionAndVisibility(0, showDirection);
                                            unitMarker.setRotation(pos.getCourse());
                                        } else {
                                            unitMarker.setRotation(0);
                                            unitMarker.updateDirectionAndVisibility(pos.getCourse(), showDirection);
                                        }
                                    } else {
                                        // The glyph changes both in the stored options, used
                                        // whenever the marker is added again, and on the live
                                        // marker if it is on the map. The moving glyph turns with
                                        // the course, and a stopped glyph is reset to 0.
                                        unitMarker.getMarkerOptions(getActivity())
                                                .icon(showDirection ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        if (unitMarker.getMarker() != null) {
                                            unitMarker.getMarker().setIcon(showDirection ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        }
                                        unitMarker.setRotation(showDirection ? pos.getCourse() : 0);
                                    }
                                    // Pans to the selected unit only while no event is shown, the
                                    // scale line is hidden (no touch in the last few seconds) and
                                    // the location button is not following the device. The
                                    // timeline must also be hidden or empty.
                                    if (mEvent == null && mUnit != null && mUnit.equals(unit)
                                            && mScaleLine != null && mScaleLine.getVisibility() != View.VISIBLE
                                            && mLocationButton != null && mLocationButton.getTag() != null
                                            && mLocationButton.getTag() instanceof LocationButtonState
                                            && !mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)
                                            && (!isTimelineVisible || timelineMapHelper.getSize() == 0)) {
                                        centerMap(latLng);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else if (type.equals(ItemIcon.events.changeIcon)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        if (sender instanceof Unit) {
                            Unit unit = (Unit) sender;
                            // The same 60 dp icon size as initUnitsOnMap, converted to pixels.
                            int size = (int) (60 * mDensity);
                            if (mUnitMarkers != null && mUnitMarkers.get(unit) != null) {
                                Picasso.with(getActivity())
                                        .load(unit.getIconUrl(size))
                                        .into(mUnitMarkers.get(unit));
                            }
                            // The cluster menu may list this unit's icon, so it is refreshed as
                            // well.
                            updateClusterMenu();
                        }
                    }
                };
            } else if (type.equals(Item.events.itemDeleted)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        if (sender instanceof Unit) {
                            // Passing true also deletes the unit's entry from mUnitMarkers, so the
                            // refresh that follows no longer places it.
                            removeUnit((Unit) sender, true);
                            if (mEvent == null) {
                                refreshMarkersOrClusters();
                            }
                            updateClusterMenu();
                        }
                    }
                };
            } else if (type.equals(Item.events.changeName)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        if (sender instanceof Unit) {
                            Unit unit = (Unit) sender;
                            UnitData.Position pos = unit.getPosition();
                            if (pos != null) {
                                LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                                // The old label is removed from the map and new label options are
                                // built from the new name. The label returns on the next refresh,
                                // and only when names are enabled.
                                if (mUnitMarkers.containsKey(unit)) {
                                    mUnitMarkers.get(unit).removeName();
                                }
                                MarkerViewOptions nameMarkerOptions = new MarkerViewOptions()
                                        .position(latLng)
                                        .anchor(0.5f, -1.5f)
                                        .icon(IconFactory.getInstance(mActivity).fromBitmap(
                                                BitmapUtils.textAsBitmap(unit.getName(), mDensity,
                                                        mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                if (mUnitMarkers.containsKey(unit)) {
                                    mUnitMarkers.get(unit).setNameMarkerOptions(nameMarkerOptions);
                                }
                                boolean showUnitsNames = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitsNames = Session.getInstance().getCurrUser().getCustomProperty("m_un", "1").equals("1");
                                }
                                if (showUnitsNames) {
                                    if (mEvent == null) {
                                        refreshMarkersOrClusters();
                                    }
                                }
                            }
                            updateClusterMenu();
                        }
                    }
                };
            }

            // Each branch above only builds the work. Posting it makes the marker and camera
            // changes run on the main thread, whatever thread raised the event.
            if (toPost != null) {
                mHandler.post(toPost);
            }
        }
    };

    /**
     * Called once the MapView has its map. The 200 ms delay and the isAdded check keep marker
     * setup from running for a fragment that was detached meanwhile. The timeline helper is
     * created here because it needs the map.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        log.error("onMapReady");
        mMap = mapboxMap;
        if (mScaleLine != null) {
            mScaleLine.registerMap(mMap);
        }
        setUpMap();
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        initUnitsOnMap();
                        updateActiveUnit();
                    }
                }
            }, 200);
        }
        timelineMapHelper = new TimelineMapHelper(MapboxFragment.this, mMap, new PaddingGetter());
    }

    @Override
    public void onNewSession() {
        try {
            log.error("onNewSession");
            // The user listener is attached here only while resumed, because onResume and onPause
            // attach and detach it in the other cases.
            if (isResumed() && Session.getInstance().getCurrUser() != null) {
                Session.getInstance().getCurrUser().addListener(mUserHandler, Item.events.changeCustomProperty);
            }
            // A new session can belong to a different user, so the style is rebuilt and markers
            // are reloaded 200 ms later if the fragment is still visible.
            initMapLayer(MAP_LAYER_NONE);
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            initUnitsOnMap();
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handlers created without a Looper here bind to the main thread, so every message and
     * runnable they run can touch the map. Marker bitmaps are decoded once here and reused for
     * every unit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.error("onCreate");
        mDensity = getResources().getDisplayMetrics().density;
        mHandler = new Handler();
        mGoogleMapsLayersEntries = getResources().getIntArray(R.array.google_maps_layers_entries);
        mDefaultMapMarker = getMarkerDrawableFromFont(35, R.string.icon_map_pin, R.color.map_pin_icon);
        mTileCache = GoogleMapUtils.openDiskCache(getActivity());

        // Any message makes it redraw the current trip. The camera listener feeds it with a
        // debounced message after zoom or drag.
        mDrawTracksQueue = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                redrawTrip();
            }
        };

        // Builds one 1 dp polyline per point list in mTrip and adds them all at once. Removing the
        // previous polylines 50 ms later, and only then, keeps the old track on screen until the
        // new one is in, so the track never blinks out.
        mDrawTripsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                List<PolylineOptions> polylineOptList = new ArrayList<>();
                for (List<LatLng> tripPart: mTrip) {
                    polylineOptList.add(new PolylineOptions()
                            .width(UIUtils.dpToPx(1))
                            .color(getResources().getColor(R.color.map_track_color))
                            .addAll(tripPart));
                }
                final List<Polyline> polylines = mMap.addPolylines(polylineOptList);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Polyline p : mPolylineCache) {
                            p.remove();
                        }
                        mPolylineCache.clear();
                        mPolylineCache.addAll(polylines);
                    }
                }, 50);
            }
        };

        // Runs a once-per-second check while the map was touched recently. For example, a touch
        // schedules a check 200 ms later, which shows the scale line; each later check reschedules
        // itself, until one finds more than 5000 ms since the last touch, fades the line out and
        // stops.
        mShowScaleLineTimer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mScaleLine != null && mLastTouchTime > 0) {
                    long timeDiff = System.currentTimeMillis() - mLastTouchTime;
                    if (timeDiff > SCALE_LINE_SHOW_TIME_MILLIS) {
                        showHideScaleLine(false);
                        mShowScaleLineTimer.removeMessages(0);
                    } else {
                        if (mScaleLine.getVisibility() != View.VISIBLE) {
                            showHideScaleLine(true);
                        }
                        mShowScaleLineTimer.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            }
        };

        mRawClusterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.group);
        mMovementArrow = BitmapFactory.decodeResource(getResources(), R.drawable.movement_arrow);
        mUnitMotionBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_motion, R.color.map_unit_markers, true).getBitmap();
        mUnitStopBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_stop, R.color.map_unit_markers, true).getBitmap();
        mTrackStartBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_start, R.color.map_unit_markers).getBitmap();
        mTrackEndBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_end, R.color.map_unit_markers).getBitmap();
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        // The view is built only once. On later calls the same view is detached from its old
        // parent and returned, so the map and its markers survive view recreation.
        if (mContentView == null) {
            mContentView = (inflater == null ? LayoutInflater.from(getActivity()) : inflater)
                    .inflate(R.layout.fragment_mapbox, container, false);

            ((CatchTouchFrameLayout) mContentView).registerMapFrameLayoutListener(new CatchTouchFrameLayout.CatchTouchFrameLayoutListener() {
                @Override
                public void onTouch(MotionEvent ev) {
                    mLastTouchTime = System.currentTimeMillis();
                    if (mScaleLine != null && mScaleLine.getVisibility() != View.VISIBLE) {
                        mShowScaleLineTimer.sendEmptyMessageDelayed(0, 200);
                    }
                    if (mScaleLine != null && mScaleLine.getVisibility() == View.VISIBLE) {
                        mScaleLine.invalidate();
                    }
                    if (mMap != null && mCompass != null) {
                        CameraPosition currPosition = mMap.getCameraPosition();
                        if (currPosition != null && currPosition.bearing != 0.0) {
                            showCompass(currPosition);
                        }
                    }
                }
            });

            mMapView = (MapView) mContentView.findViewById(R.id.map);
            // Passing null means the MapView does not restore its own saved state here.
            mMapView.onCreate(null);
            mMapView.getMapAsync(this);
            // In delayed mode the fragment's onStart and onResume ran before this view existed, so
            // they are forwarded to the MapView now; otherwise the map would stay stopped.
            if (mIsDelayedContentShow) {
                mIsDelayedContentShow = false;
                mMapView.onStart();
                mMapView.onResume();
            }

            mScaleLine = (ScaleLine) mContentView.findViewById(R.id.scaleLine);
            if (mMap != null) {
                mScaleLine.registerMap(mMap);
            }

            topMapControls = mContentView.findViewById(R.id.topMapControls);

            mCompass = (ImageView) mContentView.findViewById(R.id.compass);
            // Pressing dims the compass. Releasing animates the camera back to north with no tilt,
            // then polls every 10 ms, turning the compass with the bearing until the bearing
            // reaches 0, and finally hides it.
            mCompass.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mCompass.setAlpha(0.6f);
                            break;
                        case MotionEvent.ACTION_UP:
                            mCompass.setAlpha(1f);
                            CameraPosition currPosition = mMap.getCameraPosition();
                            if (currPosition != null) {
                                changeCamera(
                                        CameraUpdateFactory.newCameraPosition(
                                                new CameraPosition.Builder()
                                                        .target(currPosition.target)
                                                        .zoom(currPosition.zoom)
                                                        .bearing(0)
                                                        .tilt(0)
                                                        .build()),
                                        true);
                            }
                            mUpdateCompassHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (mMap != null && mCompass != null) {
                                        CameraPosition currPosition = mMap.getCameraPosition();
                                        if (currPosition != null) {
                                            if (currPosition.bearing != 0.0) {
                                                showCompass(currPosition);
                                                if (mUpdateCompassHandler != null) {
                                                    mUpdateCompassHandler.sendEmptyMessageDelayed(0, 10);
                                                }
                                            } else {
                                                hideCompass();
                                            }
                                        }
                                    }
                                }
                            };
                            mUpdateCompassHandler.sendEmptyMessage(0);
                            break;
                    }
                    return true;
                }
            });

            mLocationButton = (TextView) mContentView.findViewById(R.id.location);
            // The button starts as DISABLED. The camera listener and the click handler read this
            // tag and expect a LocationButtonState in it.
            mLocationButton.setTag(LocationButtonState.DISABLED);

            mBottomControls = mContentView.findViewById(R.id.bottom_controls);

            // Each release moves the button through its states. DISABLED starts location updates;
            // the permission is asked for first if missing. FOLLOWING stops updates and removes
            // the device marker. BACKGROUND goes back to following and zooms to the last device
            // position.
            mLocationButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mLocationButton.setAlpha(0.6f);
                            break;
                        case MotionEvent.ACTION_UP:
                            mLocationButton.setAlpha(1f);
                            if (mShowScaleLineTimer != null) {
                                mShowScaleLineTimer.removeMessages(0);
                            }
                            showHideScaleLine(false);
                            LocationButtonState currentState = (LocationButtonState) view.getTag();
                            if (currentState.equals(LocationButtonState.DISABLED)) {
                                startListeningLocationUpdates();
                            } else if (currentState.equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                                view.setTag(LocationButtonState.DISABLED);
                                ((TextView) view).setText(R.string.icon_units);
                                stopListeningLocationUpdates();
                            } else if (currentState.equals(LocationButtonState.TRACKING_AT_BACKGROUND)) {
                                view.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                                ((TextView) view).setText(R.string.icon_fill_arrow);
                                // The camera listener sets the background state only while
                                // mMyLocation exists, so its position is available here.
                                updateMyLocationMarker(mMyLocation.getPosition(), true);
                            }
                            break;
                    }
                    return true;
                }
            });
            mMenuButton = mContentView.findViewById(R.id.menu_button_container);
        } else {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        // Set on every call because the view may be reused across activities. Clicks go to the
        // current activity's menu toggle.
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).toggleMenu(v);
            }
        });

        // The dot is shown when the current server and user have any unread notifications.
        final User user = Session.getInstance().getCurrUser();
        if (user != null) {
            final int unreadCount = NotificationsDbHelper.getInstance(mActivity)
                    .getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());
            View indicator = mContentView.findViewById(R.id.notifications_indicator);
            if (indicator != null) {
                indicator.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);
            }
        }

        zoomOut = mContentView.findViewById(R.id.zoomOut);
        zoomOut.setOnClickListener(new ZoomOutClickListener());

        zoomIn = mContentView.findViewById(R.id.zoomIn);
        zoomIn.setOnClickListener(new ZoomInClickListener());

        // When zoom buttons are hidden, the scale line moves to the right edge. A rule value of 0
        // removes the alignment when the buttons are visible. The END rule is added only from API
        // 17, where it exists.
        final boolean isVisible = LocalSettings.isVisibleZoomControls(getActivity());
        final ViewGroup.LayoutParams lp = mScaleLine.getLayoutParams();
        if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isVisible ? 0 : RelativeLayout.TRUE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_END, isVisible ? 0 : RelativeLayout.TRUE);
            }
        }
        UIUtils.setVisibility(isVisible, zoomIn, zoomOut);
        return mContentView;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The delayed-show flag is read from the arguments before delegating to the base class.
        mIsDelayedContentShow = getArguments() != null && getArguments().getBoolean("delayed_content_show", false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The MapView needs the fragment's lifecycle calls forwarded to it. The null check covers
        // calls that come before setContent has built it.
        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log.error("onResume");
        if (mMapView != null) {
            mMapView.onResume();
        }
        // A unit id of -1 means the all-units map with the main menu button. A missing id reads as
        // 0, which is treated as unit mode and shows the secondary menu instead.
        if (getArguments().getLong(Constants.UNIT_ID_KEY, 0L) != -1L) {
            setMenuButtonVisibility(false);
            if (mActivity != null) {
                ((MainActivity) mActivity).setSecondaryMenuVisibility(true);
            }
        } else {
            setMenuButtonVisibility(true);
            if (mActivity != null) {
                ((MainActivity) mActivity).setSecondaryMenuVisibility(false);
            }
        }
        if (mActivity != null) {
            ((MainActivity) mActivity).setMenuTouchModeEnabled(false);
        }
        if (Session.getInstance() != null) {
            // The session and user listeners are attached here and detached again in onPause, so
            // events only reach a resumed fragment.
            Session.getInstance().addListener(mServerUpdatedHandler, Session.events.serverUpdated);
        }
        if (Session.getInstance().getCurrUser() != null) {
            Session.getInstance().getCurrUser().addListener(mUserHandler, Item.events.changeCustomProperty);
        }
        if (mActivity != null) {
            ((MainActivity) mActivity).showFrontMapFragment();
        }
        if (mMap != null && mHandler != null) {
            final User user = Session.getInstance().getCurrUser();
            // 11 is the fallback layer when parsing m_ml fails, including when there is no user
            // and the call throws.
            int mapLayerValue = 11;
            try {
                mapLayerValue = Integer.valueOf(user.getCustomProperty(
                        "m_ml",
                        String.valueOf(mGoogleMapsLayersEntries[0])));
            } catch (Exception ignored) {}

            // The style is rebuilt only when the user's layer differs from the one last applied.
            if (user != null && mMapLayerValue != mapLayerValue) {
                initMapLayer(MAP_LAYER_NONE);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        initUnitsOnMap();
                        if (getArguments() != null
                                && getArguments().getLong(Constants.UNIT_ID_KEY, 0L) != -1L
                                && mUnit == null) {
                            updateActiveUnit();
                        }
                    }
                }
            }, 200);
        }
        // A client left over from before the pause means tracking was on, so updates are started
        // again with a fresh client.
        if (mGoogleApiClient != null) {
            startListeningLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.error("onPause");
        if (mMapView != null) {
            try {
                mMapView.onPause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (mActivity != null) {
            ((MainActivity) mActivity).setSecondaryMenuVisibility(false);
            ((MainActivity) mActivity).setMenuTouchModeEnabled(true);
        }
        if (Session.getInstance() != null) {
            Session.getInstance().removeListener(mServerUpdatedHandler, Session.events.serverUpdated);
        }
        if (Session.getInstance().getCurrUser() != null) {
            Session.getInstance().getCurrUser().removeListener(mUserHandler, Item.events.changeCustomProperty);
        }
        hideCompass();
        if (mActivity != null) {
            ((MainActivity) mActivity).hideFrontMapFragment();
        }

        if (mHandler != null) {
            // Drops every pending Runnable on mHandler, including queued marker and camera work.
            // The next onResume rebuilds markers through initUnitsOnMap.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mGoogleApiClient != null) {
            // The client is disconnected but kept, so onResume can tell that tracking should
            // restart.
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected BaseHeaderFragment.HeaderType getHeaderType() {
        return BaseHeaderFragment.HeaderType.EMPTY;
    }


    private TimelineMapHelper timelineMapHelper;
    private boolean isTimelineVisible;

    @Override
    public void setMapPadding(final int left, final int top, final int right, final int bottom, final boolean cameraIsAnimated) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (left != -1) mLeftPadding = left;
                    if (top != -1) mTopPadding = top;
                    if (right != -1) mRightPadding = right;
                    if (bottom != -1) mBottomPadding = bottom;
                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                        if (mBottomControls != null) {
                            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mBottomControls.getLayoutParams();
                            layoutParams.setMargins(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                        }
                        if (getView() != null) {
                            if (zoomInHeight == 0) zoomInHeight = zoomIn.getHeight();
                            // Top controls stay visible only while the bottom value leaves room
                            // for them. For example, with a view height of 1000, a top padding of
                            // 100 and a 40 px zoom button, the limit is 1000 - 100 - 148 = 752:
                            // bottom 700 shows them and 800 hides them.
                            final boolean isVisible = bottom < getView().getHeight() - mTopPadding - zoomInHeight * 3.7;
                            UIUtils.setVisibility(isVisible, topMapControls);
                        }
                    }
                    if (cameraIsAnimated) {
                        if (mEvent != null) {
                            try {
                                // When only the top or bottom changed, the camera pans to the
                                // event's start point. Otherwise it reuses the camera update that
                                // drawEvent stored in the event.
                                if (left == -1 && right == -1) {
                                    LatLng latLng = new LatLng(mEvent.from.y, mEvent.from.x);
                                    changeCamera(CameraUpdateFactory.newLatLng(latLng), true);
                                } else {
                                    changeCamera((CameraUpdate) mEvent.cameraUpdate, true);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (mUnit != null) {
                            UnitData.Position pos = mUnit.getPosition();
                            if (pos != null) {
                                try {
                                    // No camera move while the secondary menu shows the timeline. The
                                    // first move for a unit zooms to 16; later moves only pan when
                                    // just top or bottom changed.
                                    if (((MainActivity) getActivity()).getSecondaryMenuFragment().getCurrentTab() != SecondaryMenuFragment.TAB_TIMELINE_POSITION) {
                                        if (left == -1 && right == -1 && !mFirstMapZooming) {
                                            changeCamera(CameraUpdateFactory.newLatLng(new LatLng(pos.getLatitude(), pos.getLongitude())), true);
                                        } else {
                                            changeCamera(CameraUpdateFactory.newLatLngZoom(
                                                    new LatLng(pos.getLatitude(), pos.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                                            mFirstMapZooming = false;
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            // With neither an event nor a selected unit, the camera is set from
                            // the arguments, either fitting all units or zooming to the one given.
                            updateActiveUnit();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void centerMap(double latitude, double longitude) {
        centerMap(new LatLng(latitude, longitude));
    }

    /**
     * Posting runs the move after work already queued on mHandler. The current zoom is kept; only
     * the target changes, with animation.
     */
    public void centerMap(final LatLng latLng) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeCamera(CameraUpdateFactory.newLatLng(latLng), true);
                }
            });
        }
    }

    @Override
    public void centerMapWithMarkerPadding(final double latitude, final double longitude) {
        centerMapWithMarkerPadding(new LatLng(latitude, longitude));
    }

    @Override
    public void centerMapWithCustomPadding(final double latitude, final double longitude, final int left, final int top, final int right, final int bottom) {
        centerMapWithCustomPadding(new LatLng(latitude, longitude), left, top, right, bottom);
    }


    /**
     * Location fixes may be null, for example when there is no last known location, and such fixes
     * are ignored.
     */
    private void updateMyLocationMarker(Location location, boolean centerCamera) {
        if (location != null) {
            updateMyLocationMarker(new LatLng(location.getLatitude(), location.getLongitude()), centerCamera);
        }
    }

    private void updateMyLocationMarker(LatLng latLng, boolean centerCamera) {
        try {
            if (latLng != null && mMap != null) {
                // The first fix creates the marker, switches to following and zooms in (17, capped
                // at 16). Later fixes move the camera only while following: zoom in when
                // centerCamera is set, otherwise pan.
                if (mMyLocation == null) {
                    mLocationButton.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                    mLocationButton.setText(R.string.icon_fill_arrow);
                    BitmapDrawable markerDrawable = getMarkerDrawableFromFont(15, R.string.icon_fill_circle, R.color.map_unit_markers);
                    mMyLocation = mMap.addMarker(
                            new MarkerOptions()
                                    .position(latLng)
                                    .icon(IconFactory.getInstance(mActivity)
                                            .fromBitmap(markerDrawable.getBitmap())));
                    changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM + 1), false);
                } else {
                    mMyLocation.setPosition(latLng);
                    if (mLocationButton != null && mLocationButton.getTag() != null
                            && mLocationButton.getTag() instanceof LocationButtonState
                            && mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                        if (centerCamera) {
                            changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM + 1), false);
                        } else {
                            centerMap(latLng);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first result is checked. It belongs to fine location, which is the first permission
     * requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSIONS_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListeningLocationUpdates();
            }
        }
    }

    /**
     * Without fine location permission it asks for fine and coarse location, and
     * onRequestPermissionsResult calls back in here when granted. With permission it replaces any
     * existing client, so only one client delivers fixes. On connect, the last known location is
     * shown first, then high-accuracy fixes are requested every 5000 ms.
     */
    private void startListeningLocationUpdates() {
        if (PermissionChecker.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            FragmentCompat.requestPermissions(MapboxFragment.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSIONS_CODE);
        } else {
            if (mGoogleApiClient != null
                    && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            try {
                                updateMyLocationMarker(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient), false);
                                LocationRequest mLocationRequest = new LocationRequest();
                                mLocationRequest.setInterval(5000);
                                mLocationRequest.setFastestInterval(5000);
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        mGoogleApiClient, mLocationRequest, new LocationListener() {
                                            @Override
                                            public void onLocationChanged(Location location) {
                                                updateMyLocationMarker(location, false);
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnecting ends the updates, and nulling the client tells onResume and the camera
     * listener that tracking is off. The device marker is removed so the next start creates it
     * again and zooms in.
     */
    private void stopListeningLocationUpdates() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        if (mMyLocation != null) {
            mMyLocation.remove();
            mMyLocation = null;
        }
    }

    /**
     * Recreates mHandler if it was cleared. The work runs after 200 ms so markers built shortly
     * before are in mUnitMarkers.
     */
    @Override
    public void updateActiveUnit() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long id = getArguments().getLong(Constants.UNIT_ID_KEY, 0L);
                // All-units mode. Unless the map was opened for a notification, it fits all unit
                // markers with 100 px of padding, capped at zoom 16.
                if (id == -1L) {
                    mUnit = null;
                    if (getArguments().getLong(Constants.NOTIFICATION_ID_KEY, -1) == -1) {
                        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                        int count = 0;
                        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                            bounds.include(entry.getValue().getLatLng());
                            count++;
                        }
                        // One marker gives a single-point bounds, so the camera only moves when
                        // there are at least two markers.
                        if (count > 1) {
                            try {
                                changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100), true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (mActivity != null) {
                        ((MainActivity) mActivity).getFrontMapFragment().closeClusterMenu();
                    }
                } else {
                    // Unit mode: the id is looked up in the session, and only a Unit that has a
                    // position moves the camera, to zoom 16.
                    final Item item = Session.getInstance().getItem(id);
                    if (item != null && item instanceof Unit) {
                        mUnit = (Unit) item;
                        UnitData.Position pos = mUnit.getPosition();
                        if (pos != null) {
                            try {
                                changeCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                                new LatLng(pos.getLatitude(), pos.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, 200);
    }

    @Override
    public boolean isCenterOnAllUnitsMode() {
        return getArguments() != null && getArguments().getLong(Constants.UNIT_ID_KEY, 0L) == -1L;
    }

    @Override
    public void centerOnUnit(long unitId) {
        // The item is cast to Unit without a type check. Nothing happens when it has no position.
        Item item = Session.getInstance().getItem(unitId);
        if (item != null) {
            final UnitData.Position pos = ((Unit) item).getPosition();
            if (pos != null) {
                changeCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(pos.getLatitude(), pos.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
            }
        }
    }

    @Override
    public void setMenuButtonVisibility(boolean visible) {
        if (mMenuButton != null) {
            // INVISIBLE keeps the button's layout space, so nearby controls do not shift when it
            // is hidden.
            mMenuButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void centerMapWithMarkerPadding(final LatLng latLng) {
        // Lowering the bottom padding by half the pin height moves the centered point down on
        // screen. With a 100 px pin, the padding drops by 50 and the point sits 25 px lower, half
        // the padding change.
        centerMapWithCustomPadding(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
    }

    public void centerMapWithCustomPadding(final LatLng latLng, final int left, final int top, final int right, final int bottom) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        // The extra padding applies only for this camera call. It is then reset to
                        // the stored paddings so later moves use the normal ones.
                        mMap.setPadding(mLeftPadding + left, mTopPadding + top, mRightPadding + right, mBottomPadding + bottom);
                        changeCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM), true);
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                    }
                }
            });
        }
    }

    public void centerMapWithCustomPaddingWithoutZooming(final LatLng latLng, final int left, final int top, final int right, final int bottom) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding + left, mTopPadding + top, mRightPadding + right, mBottomPadding + bottom);
                        changeCamera(CameraUpdateFactory.newLatLng(latLng), true);
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                    }
                }
            });
        }
    }

    @Override
    public void clearMapResources() {
        try {
            final Collection<Unit> units = Session.getInstance().getItems(Unit.class);
            if (units != null) {
                for (Unit unit : units) {
                    unit.removeListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon
                            , Item.events.itemDeleted, Item.events.changeName);
                }
            }

            if (mUnitMarkers != null) {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    entry.getValue().remove();
                }
                mUnitMarkers.clear();
            }

            if (mMarkerClusters != null) {
                for (UnitMarkerCluster cluster : mMarkerClusters) {
                    cluster.remove();
                }
                mMarkerClusters.clear();
            }
            clearStay(false);
            clearTrip(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addTimelineEvent(PopupEventEntity event, int hash, OnAttachEventListener listener) {
        if (null != timelineMapHelper) {
            timelineMapHelper.addTimelineEvent(event, hash, listener);
        }
    }

    @Override
    public void removeTimelineEvent(boolean all, int entityHash) {
        if (null != timelineMapHelper) {
            timelineMapHelper.removeTimelineEvent(all, entityHash, true);
        }
    }

    @Override
    public void showTimelineEvent() {
        // With timeline items present they are shown. Otherwise the camera falls back to the
        // selected unit at zoom 16.
        if (null != timelineMapHelper && timelineMapHelper.getSize() > 0) {
            timelineMapHelper.showMapItems();
        } else if (null != mUnit) {
            centerOnUnit(mUnit.getId());
        }
    }

    @Override
    public void hideTimelineEvent() {
        if (null != timelineMapHelper) {
            timelineMapHelper.hideMapItems();
        }
    }

    @Override
    public void changeTimelineVisibilityStatus(boolean isVisible) {
        isTimelineVisible = isVisible;
    }

    @Override
    public void centerOnEvent(PopupEventEntity event) {
        if (null != timelineMapHelper) {
            timelineMapHelper.centerOnEvent(event);
        }
    }

    /**
     * Clears map objects first, while the map is still referenced, then closes the tile cache and
     * stops both drawing handlers. shutdown lets the worker finish queued tasks but accepts no new
     * ones. The MapView is destroyed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMapResources();

        if (mTileCache != null) {
            try {
                mTileCache.close();
            } catch (IOException ignore) {
            }
        }

        mDrawTracksQueue.removeCallbacksAndMessages(null);
        mDrawTracksQueue = null;

        mDrawTripsHandler.removeCallbacksAndMessages(null);
        mDrawTripsHandler = null;
        mAlgorithmsWorker.shutdown();

        if (mDefaultMapMarker != null) {
            // The default pin bitmap is recycled only when it is a BitmapDrawable, and then
            // dropped.
            if (mDefaultMapMarker instanceof BitmapDrawable) {
                ((BitmapDrawable) mDefaultMapMarker).getBitmap().recycle();
            }
            mDefaultMapMarker = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mUnitMarkers != null) {
            mUnitMarkers.clear();
        }

        if (mMarkerClusters != null) {
            mMarkerClusters.clear();
        }

        if (mShowScaleLineTimer != null) {
            mShowScaleLineTimer.removeMessages(0);
        }

        if (mMap != null) {
            mMap = null;
        }

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }


    /* Mapbox related code
    --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/

    private void setUpMap() {
        // Paddings set before the map was ready are applied now. All zero means the map's default
        // needs no change.
        if (mLeftPadding != 0 || mTopPadding != 0 || mRightPadding != 0 || mBottomPadding != 0) {
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
        }
        initMapLayer(MAP_LAYER_NONE);
        initMapControls();
        registerMapListener();
    }

    /**
     * The marker is always taken off the map and the unit's listener is detached. The
     * removeFromMap flag decides only whether the mUnitMarkers entry is deleted too;
     * initUnitsOnMap passes false and deletes the entry itself.
     */
    private void removeUnit(Unit unit, boolean removeFromMap) {
        try {
            unit.removeListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon
                    , Item.events.itemDeleted, Item.events.changeName);
            if (mUnitMarkers.containsKey(unit)) {
                mUnitMarkers.get(unit).remove();
            }
            if (removeFromMap) {
                mUnitMarkers.remove(unit);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showTooManyUnitsAlert() {
        // A new alert is built only when none exists or the previous one is no longer showing, so
        // repeated calls never stack dialogs.
        if (mTooManyUnitsAlertDialog == null || (mTooManyUnitsAlertDialog != null && !mTooManyUnitsAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.too_many_units_to_display)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    dialog.dismiss();
                                }
                            }
                    );
            mTooManyUnitsAlertDialog = builder.create();
            mTooManyUnitsAlertDialog.setCancelable(true);
            mTooManyUnitsAlertDialog.show();
        }
    }

    /**
     * Syncs mUnitMarkers with the session's units. It picks the mode from the unit count, removes
     * markers of units no longer present, and creates markers for new units. When the mode
     * changed, it recreates every marker. If the marker map changed, the clusters on the map are
     * dropped so showMarkersOrClusters places fresh ones.
     */
    private void initUnitsOnMap() {
        log.error("initUnitsOnMap " + mUnitMarkers.size());
        Collection<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units == null) {
            units = new ArrayList<>();
        }
        if (units.size() > UNITS_NUMBER_ALERT) {
            mMapMode = MapMode.RESTRICT;
        } else {
            mMapMode = MapMode.REGULAR;
        }
        if (mMapMode == MapMode.RESTRICT) {
            // The alert appears once per process through the MemoryCache flag, and again whenever
            // RESTRICT mode is entered from a different mode.
            if (!MemoryCache.mapRestrictIconsAlertWasShown || (mInitMapMode != null && mInitMapMode != mMapMode)) {
                showTooManyUnitsAlert();
                MemoryCache.mapRestrictIconsAlertWasShown = true;
            }
        }
        // The hash of the map's text form is a cheap fingerprint. If the fingerprint is the same
        // afterwards, the marker set is taken as unchanged and the clusters on the map are kept.
        long oldUnitMarkersHash = mUnitMarkers.toString().hashCode();
        boolean showUnitsIcons = false;
        if (Session.getInstance().getCurrUser() != null) {
            showUnitsIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
        }
        // The icon size is 60 dp in pixels, as the icon change handlers request it.
        final int size = (int) (60 * mDensity);
        // Locks the session's unit collection while it is iterated and markers are built from it.
        synchronized (units) {
            if (mUnitMarkers.size() > 0) {
                final List<Unit> unitsToRemove = new ArrayList<>();
                // Stale units are collected first and removed after the loop, because removing
                // entries while iterating the entry set would break the iteration.
                for (Iterator<Map.Entry<Unit, UnitMarker>> it = mUnitMarkers.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Unit, UnitMarker> entry = it.next();
                    if (!units.contains(entry.getKey())) {
                        unitsToRemove.add(entry.getKey());
                    }
                }
                for (Unit unit : unitsToRemove) {
                    removeUnit(unit, false);
                    mUnitMarkers.remove(unit);
                }
            }
            try {
                // If building icons from the font bitmaps throws, packaged drawable resources are
                // used instead, so the descriptors are never left unset.
                mapUnitMotionDescriptor = IconFactory.getInstance(mActivity).fromBitmap(mUnitMotionBitmap);
                mapUnitStopDescriptor = IconFactory.getInstance(mActivity).fromBitmap(mUnitStopBitmap);
            }catch(Exception e) {
                e.printStackTrace();
                mapUnitMotionDescriptor = IconFactory.getInstance(mActivity).fromResource(R.drawable.unit_motion);
                mapUnitStopDescriptor = IconFactory.getInstance(mActivity).fromResource(R.drawable.unit_stop);
            }
            for (Unit unit : units) {
                // After a mode change every unit is rebuilt, so labels and icons match the new
                // mode. Otherwise only units without a marker are handled. Units without a
                // position get no marker and are tried again on the next run.
                if (mInitMapMode != mMapMode || !mUnitMarkers.containsKey(unit)) {
                    unit.addListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon
                            , Item.events.itemDeleted, Item.events.changeName);
                    UnitData.Position pos = unit.getPosition();
                    if (pos != null) {
                        LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                        MarkerViewOptions markerOptions = new MarkerViewOptions()
                                .position(latLng)
                                .anchor(0.5f, 0.5f)
                                .flat(pos.getSpeed() > 0)
                                .icon(pos.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        MarkerViewOptions nameMarkerOptions = null;
                        boolean showDirection = pos.getSpeed() > 0;
                        if (mMapMode == MapMode.REGULAR) {
                            nameMarkerOptions = new MarkerViewOptions()
                                    .position(latLng)
                                    .anchor(0.5f, -1.5f)
                                    .icon(IconFactory.getInstance(mActivity).fromBitmap(BitmapUtils
                                            .textAsBitmap(unit.getName(), mDensity
                                            , mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                        }
                        UnitMarker unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);
                        if (showUnitsIcons && mMapMode == MapMode.REGULAR) {
                            Picasso.with(getActivity()).load(unit.getIconUrl(size)).into(unitMarker);
                        }
                        if (showUnitsIcons && mMapMode == MapMode.REGULAR) {
                            final boolean rotateIcon = unit.getCustomProperty("img_rot", "0").equals("1");
                            if (rotateIcon) {
                                unitMarker.updateDirectionAndVisibility(0, showDirection);
                                unitMarker.setRotation(pos.getCourse());
                            } else {
                                unitMarker.updateDirectionAndVisibility(pos.getCourse(), showDirection);
                            }
                        } else {
                            unitMarker.setRotation(showDirection ? pos.getCourse() : 0);
                        }
                        mUnitMarkers.put(unit, unitMarker);
                    }
                }
            }
            // Stored so the next run can tell whether the mode changed.
            mInitMapMode = mMapMode;
        }
        if (mUnitMarkers.toString().hashCode() != oldUnitMarkersHash) {
            log.error("remove old markers");
            if (mMarkerClusters != null) {
                for (UnitMarkerCluster cluster : mMarkerClusters) {
                    cluster.remove();
                }
                mMarkerClusters.clear();
            }
        }
        if (mEvent == null) {
            showMarkersOrClusters();
        }
    }

    private void initMapControls() {
        // Zoom is limited to the range 2 to 20. The built-in compass, zoom buttons, logo,
        // attribution and location dot are turned off because this fragment draws its own controls
        // or none.
        mMap.setMinZoomPreference(2);
        mMap.setMaxZoomPreference(20);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setLogoEnabled(false);
        mMap.getUiSettings().setAttributionEnabled(false);
        mMap.setMyLocationEnabled(false);
        mMap.getMarkerViewManager().setOnMarkerViewClickListener(new MapboxMap.OnMarkerViewClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapter) {
                // Deselection is posted so it runs after the map finishes handling the click.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMap.deselectMarkers();
                    }
                });
                if (mMarkerClusters != null) {
                    for (final UnitMarkerCluster cluster : mMarkerClusters) {
                        // A cluster with several units opens the cluster menu with the ids of its
                        // units and pans to the cluster without zooming. Positions are converted
                        // to the Google LatLng type because the activity's menu API takes that
                        // type.
                        if (cluster.getMarker().equals(marker) && !cluster.isSingle()) {
                            List<UnitMarker> clusterMarkers = cluster.getUnitMarkers();
                            List<Long> clusterUnitsIds = new ArrayList<>();
                            for (Map.Entry<Unit, UnitMarker> unitMarkerEntry : mUnitMarkers.entrySet()) {
                                if (clusterMarkers.contains(unitMarkerEntry.getValue())) {
                                    clusterUnitsIds.add(unitMarkerEntry.getKey().getId());
                                }
                            }
                            ((MainActivity) getActivity())
                                    .openClusterMarkersMenu(new com.google.android.gms.maps.model.LatLng(cluster.getLatLng().getLatitude(), cluster.getLatLng().getLongitude()), clusterUnitsIds);
                            centerMapWithCustomPaddingWithoutZooming(cluster.getLatLng(), 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
                            return true;
                        }
                    }
                }
                Unit clickedMarkerUnit = null;
                // A click on either the unit's marker or its name label selects the unit. If
                // several entries matched, the last one found wins.
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    if (entry.getValue().getMarker() != null && entry.getValue().getMarker().equals(marker)
                            || (entry.getValue().getNameMarker() != null && entry.getValue().getNameMarker().equals(marker))) {
                        clickedMarkerUnit = entry.getKey();
                    }
                }
                if (clickedMarkerUnit != null) {
                    // Any event overlay is cleared and the cluster menu closed before switching
                    // the screen to the tapped unit.
                    clearEventsOnMap();
                    ((MainActivity) getActivity()).closeClusterMarkersMenu();
                    centerMapWithMarkerPadding(marker.getPosition());
                    getAnalytics().onDidTapUnitOnMapEvent();
                    ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(clickedMarkerUnit.getId(), null);
                }
                // Returning true consumes every marker click, so the map's default selection
                // handling never runs.
                return true;
            }
        });
    }

    @Override
    public void initMapLayer(int layer) {
        initMapLayer(layer, null);
    }

    /**
     * Builds the style URL from the user's layer and geofence settings and applies it. A null
     * withGeofences means the m_ge property is read; a non-null value overrides it. It needs both
     * a current user and a ready map; otherwise it does nothing.
     */
    public void initMapLayer(final int layer, final Boolean withGeofences) {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final User user = Session.getInstance().getCurrUser();
                if (user != null && mMap != null) {
                    mMapLayerValue = layer;
                    if (mMapLayerValue == MAP_LAYER_NONE) {
                        try {
                            mMapLayerValue = Integer.valueOf(user.getCustomProperty(
                                    "m_ml",
                                    String.valueOf(mGoogleMapsLayersEntries[0])));
                        } catch (NumberFormatException e) {
                            mMapLayerValue = 11;
                        }
                    }
                    Uri.Builder builder;
                    // The external host is used only after the probe has confirmed it. Otherwise
                    // the on-device style server is constructed and the loopback URL is used.
                    if (isExternalStyleServerAvailable) {
                        builder = getExternalUriBuilder();
                    } else {
                        try {
                            new MapBoxStyleServer();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                        builder = getInternalUriBuilder();
                    }
                    // Google layers 1..4 are also indexes of their map type codes
                    if (mMapLayerValue == 1 || mMapLayerValue == 2
                            || mMapLayerValue == 3 || mMapLayerValue == 4) {
                        builder.appendPath("google")
                                .appendPath(new String[]{null, "m", "s", "t", "y"}[mMapLayerValue])
                                .appendPath(Locale.getDefault().getLanguage());
                    } else if (mMapLayerValue == mGoogleMapsLayersEntries[1]) {//Open Street maps
                        builder.appendPath("osm");
                    } else if (mMapLayerValue == 21 || mMapLayerValue == 22 || mMapLayerValue == 23) {
                        String mapType;
                        switch (mMapLayerValue) {
                            case 22:
                                mapType = "satellite-v9";
                                break;
                            case 23:
                                mapType = "satellite-streets-v9";
                                break;
                            default:
                                mapType = "streets-v9";
                                break;
                        }
                        builder = builder.appendPath("mapbox");
                        builder = builder.appendPath(mapType);
                        builder.appendQueryParameter("mat", getString(R.string.mapbox_access_token));
                    } else {
                        // Every other layer id uses the render service path, with a density
                        // constant, the base render URL and the user id. The session id is added
                        // only for the internal render service.
                        builder.appendPath("jalberix")
                                .appendQueryParameter("d",
                                        String.valueOf(MapUtils.getDensityConstant(mDensity)))
                                .appendQueryParameter("bgu",
                                        Session.getInstance().getBaseGisUrl(Session.GisType.RENDER))
                                .appendQueryParameter("uid",
                                        Session.getInstance().getCurrUser().getId().toString());
                        if (Session.getInstance().isInternalGis()) {
                            builder.appendQueryParameter("isid", Session.getInstance().getId());
                        }
                    }

                    // Add geofences
                    final boolean geofencesEnabled;
                    if (withGeofences == null) {
                        geofencesEnabled = Session.getInstance().getCurrUser() != null
                                && Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0").equals("1");
                    } else {
                        geofencesEnabled = withGeofences;
                    }
                    if (geofencesEnabled) {
                        builder.appendQueryParameter("avl_render", "1")
                                .appendQueryParameter("r", String.valueOf(new Random().nextInt()))
                                .appendQueryParameter("bu", Session.getInstance().getBaseUrl())
                                .appendQueryParameter("sid", Session.getInstance().getId());
                    }
                    mMap.setStyleUrl(builder.build().toString());
                }
            }
        });
    }

    public void setTopMapControlsVisibility(boolean visible) {
        UIUtils.setVisibility(visible, topMapControls);
    }

    @Override
    public void changeUnitNamesVisibilityOnMap(boolean namesVisibility) {
        // Ignored in RESTRICT mode, where markers have no label options. When nothing is on the
        // map yet, markers or clusters are placed first so labels have clusters to attach to.
        if (mMapMode != MapMode.RESTRICT) {
            if (mMarkerClusters == null || mMarkerClusters.size() == 0) {
                refreshMarkersOrClusters();
            }
            if (namesVisibility) {
                for (UnitMarkerCluster cluster : mMarkerClusters) {
                    // Labels are added only to single-unit clusters; grouped clusters never show
                    // names.
                    if (cluster.isSingle() && cluster.getUnitMarker().getNameMarkerOptions() != null) {
                        MarkerView nameMarker = mMap.addMarker(cluster.getUnitMarker().getNameMarkerOptions());
                        cluster.getUnitMarker().setNameMarker(nameMarker);
                    }
                }
            } else if (mUnitMarkers != null) {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    entry.getValue().removeName();
                }
            }
        }
    }

    @Override
    public void changeUnitIconsVisibilityOnMap(boolean iconsVisibility) {
        // Showing icons reloads each unit's image and sets rotation as the position handler does.
        // Hiding them goes back to the plain glyph. RESTRICT mode is left unchanged because its
        // markers never carry downloaded icons.
        if (mMapMode != MapMode.RESTRICT) {
            log.error("changeUnitIconsVisibilityOnMap " + iconsVisibility);
            final int size = (int) (60 * mDensity);
            if (iconsVisibility) {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    Unit unit = entry.getKey();
                    UnitMarker unitMarker = entry.getValue();
                    final UnitData.Position pos = unit.getPosition();
                    if (pos != null) {
                        boolean showDirection = pos.getSpeed() > 0;
                        Picasso.with(getActivity()).load(entry.getKey().getIconUrl(size)).into(entry.getValue());
                        final boolean rotateIcon = unit.getCustomProperty("img_rot", "0").equals("1");
                        if (rotateIcon) {
                            unitMarker.updateDirectionAndVisibility(0, showDirection);
                            unitMarker.setRotation(pos.getCourse());
                        } else {
                            unitMarker.setRotation(0);
                            unitMarker.updateDirectionAndVisibility(pos.getCourse(), showDirection);
                        }
                    }
                }
            } else {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    Unit unit = entry.getKey();
                    UnitMarker unitMarker = entry.getValue();
                    final UnitData.Position pos = unit.getPosition();
                    // Units without a position, or a call before the glyph icons exist, are
                    // skipped.
                    if (pos != null && mapUnitMotionDescriptor != null && mapUnitStopDescriptor != null) {
                        unitMarker.removeIcon();
                        if (unitMarker.getMarkerOptions(getActivity()) != null) {
                            unitMarker.getMarkerOptions(getActivity())
                                    .icon(pos.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        }
                        if (unitMarker.getMarker() != null) {
                            unitMarker.getMarker().setIcon(pos.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        }
                        unitMarker.setRotation(pos.getSpeed() > 0 ? pos.getCourse() : 0);
                    }
                }
            }
        }
    }

    @Override
    public void groupUnitsOnMap(boolean markersGrouped) {
        showMarkersOrClusters(markersGrouped);
    }

    @Override
    public void changeGeofencesVisibility(boolean geofencesOn) {
        initMapLayer(MAP_LAYER_NONE, geofencesOn);
    }

    /**
     * When the map is not ready, no target position can be computed and the update is passed
     * through unchanged; changeCamera then skips it as well.
     */
    void changeCameraWithMaxZoom(CameraUpdate cameraUpdate, boolean withAnimation) {
        // An update that would land above MAX_MAP_CENTER_ZOOM goes to the same target at 16.
        CameraPosition position = checkReady() ? cameraUpdate.getCameraPosition(mMap) : null;
        changeCamera(position != null && position.zoom > MAX_MAP_CENTER_ZOOM
                ? CameraUpdateFactory.newLatLngZoom(position.target, MAX_MAP_CENTER_ZOOM) : cameraUpdate, withAnimation);
    }

    /**
     * Set before each programmatic camera move and cleared by the callback on finish or cancel.
     * While it is set, the camera listener skips the follow check, so the app's own moves never
     * switch the location button to background.
     */
    private volatile boolean mIsCameraAnimating = false;
    void changeCamera(CameraUpdate cameraUpdate, boolean withAnimation) {
        if (checkReady()) {
            mIsCameraAnimating = true;

            if (withAnimation) {
                mMap.animateCamera(cameraUpdate, mCameraAnimCallback);
            } else {
                mMap.moveCamera(cameraUpdate, mCameraAnimCallback);
            }
        }
    }

    private MapboxMap.CancelableCallback mCameraAnimCallback = new MapboxMap.CancelableCallback() {
        @Override
        public void onCancel() {
            mIsCameraAnimating = false;
        }

        @Override
        public void onFinish() {
            mIsCameraAnimating = false;
        }
    };

    /**
     * Camera and projection calls need the map, which stays null until onMapReady and again after
     * onDestroy.
     */
    private boolean checkReady() {
        return mMap != null;
    }

    private void registerMapListener() {
        mMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {

            // A single Matrix is reused by every camera change to avoid an allocation per frame.
            Matrix matrix = new Matrix();

            @Override
            public void onCameraChange(CameraPosition position) {
                if (mCurrentTripCoordinates != null && mDrawTracksQueue != null) {
                    mDrawTracksQueue.removeMessages(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                    // Resetup track's drawing (clusterization) number if zoom/drag changes with very fast speed
                    mDrawTracksQueue.sendEmptyMessageDelayed(MSG_DRAW_TRACK_ADD_TO_QUEUE, 100);
                }
                if (mScaleLine != null && mScaleLine.getVisibility() == View.VISIBLE) {
                    mScaleLine.invalidate();
                }
                // Regrouping follows the zoom only while no event is shown, because events keep
                // unit markers hidden.
                if (mEvent == null && Math.abs(mPrevReclusteringZoom - position.zoom) > MIN_ZOOM_CHANGE_FOR_RECLUSTERING) {
                    showMarkersOrClusters();
                }
                // While following the device, a user pan that pushes the device outside the
                // central 30% of the screen switches the button to background. For example, on a
                // 1000x600 px view the inner box is 300x180 px, with 350 px and 210 px margins.
                if (!mIsCameraAnimating && mGoogleApiClient != null && mLocationButton != null && mLocationButton.getTag() != null
                        && mLocationButton.getTag() instanceof LocationButtonState) {
                    LocationButtonState state = (LocationButtonState) mLocationButton.getTag();
                    if (state.equals(LocationButtonState.TRACKING_AND_FOLLOWING) && mMyLocation != null && mMap != null) {
                        PointF location = mMap.getProjection().toScreenLocation(mMyLocation.getPosition());
                        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
                        // The visible region's south-west and north-east corners are projected to
                        // screen points, giving the rectangle of the whole visible map in pixels.
                        PointF bottomLeft = mMap.getProjection().toScreenLocation(new LatLng(vr.latLngBounds.getLatSouth(), vr.latLngBounds.getLonWest()));
                        PointF topRight = mMap.getProjection().toScreenLocation(new LatLng(vr.latLngBounds.getLatNorth(), vr.latLngBounds.getLonEast()));
                        RectF rectF = new RectF(bottomLeft.x, topRight.y, topRight.x, bottomLeft.y);

                        // centered inner part of the visible area, 30% of its size
                        float newWidth = rectF.width() * 0.3f;
                        float newHeight = rectF.height() * 0.3f;
                        float widthDiffernece = (rectF.width() - newWidth) / 2;
                        float heightDiffernece = (rectF.height() - newHeight) / 2;
                        RectF newRectF = new RectF(
                                rectF.left + widthDiffernece
                                , rectF.top + heightDiffernece
                                , rectF.right - widthDiffernece
                                , rectF.bottom - heightDiffernece);

                        // Rotating by the bearing and taking the bounding box of the result allows
                        // for a rotated map. mapRect replaces the box with the axis-aligned bounds
                        // of the rotated rectangle.
                        matrix.setRotate((float) mMap.getCameraPosition().bearing, newRectF.centerX(), newRectF.centerY());
                        matrix.mapRect(newRectF);

                        if (!newRectF.contains(location.x, location.y)) {
                            mLocationButton.setText(R.string.icon_center_location);
                            mLocationButton.setTag(LocationButtonState.TRACKING_AT_BACKGROUND);
                        }
                    }
                }
                // Runs on every camera change, so the zoom buttons are dimmed exactly when the map
                // sits at a zoom limit.
                prepareZoomButtons((float) position.zoom);
            }
        });
    }

    private void prepareZoomButtons(float zoom) {
        // Only exact equality with a limit disables a button, so a zoom just below the maximum
        // still leaves zoom-in enabled.
        setEnabled(zoomIn, zoom != mMap.getMaxZoomLevel());
        setEnabled(zoomOut, zoom != mMap.getMinZoomLevel());
    }

    private void showCompass(CameraPosition currPosition) {
        mCompass.setVisibility(View.VISIBLE);
        Matrix matrix = new Matrix();
        mCompass.setScaleType(ImageView.ScaleType.MATRIX);
        // The image turns opposite to the map bearing around the drawable's center. For example, a
        // bearing of 30 turns it by 330 degrees, so the needle keeps pointing north.
        matrix.postRotate((float) (360 - currPosition.bearing), mCompass.getDrawable().getBounds().width() / 2, mCompass.getDrawable().getBounds().height() / 2);
        mCompass.setImageMatrix(matrix);
    }

    private void hideCompass() {
        if (mCompass != null) mCompass.setVisibility(View.INVISIBLE);
        if (mUpdateCompassHandler != null) {
            mUpdateCompassHandler.removeMessages(0);
        }
    }

    /**
     * Finds the zoom that fits the bounds inside the view. It projects the bound's points at the
     * current camera, measures their pixel span (with y counted from the bottom), and divides the
     * view size, less the map padding plus a 100 px margin per side, by that span. The smaller of
     * the two ratios wins. For example, 880x1720 px available over a 440x430 px span gives 2.0 and
     * 4.0, so 2.0 goes to calculateZoom, and the result is clamped to the map's limits.
     */
    double getBoundsZoomLevel(LatLngBounds bounds) {
        Projection projection = mMap.getProjection();
        UiSettings uiSettings = mMap.getUiSettings();
        int[] mapPadding = mMap.getPadding();
        RectF latLngPadding = new RectF(100, 100, 100, 100);

        RectF mapViewPadding = new RectF(
                latLngPadding.left + mapPadding[0],
                latLngPadding.top + mapPadding[1],
                latLngPadding.right + mapPadding[2],
                latLngPadding.bottom + mapPadding[3]);

        PointF NE = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
        PointF SW = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);

        float viewPortHeight = uiSettings.getHeight();
        // calculate outer bounds (external WSEN bounds of marker positions)
        for (LatLng point : bounds.toLatLngs()) {
            PointF screenPos = projection.toScreenLocation(point);

            SW.x = Math.min(SW.x, screenPos.x);
            NE.x = Math.max(NE.x, screenPos.x);
            SW.y = Math.min(SW.y, viewPortHeight - screenPos.y);
            NE.y = Math.max(NE.y, viewPortHeight - screenPos.y);
        }

        // get padded map dimensions
        float mapWidth = NE.x - SW.x;
        float mapHeight = NE.y - SW.y;
        float widthScaleFactor = (uiSettings.getWidth() - mapViewPadding.left - mapViewPadding.right) / mapWidth;
        float heightScaleFactor = (uiSettings.getHeight() - mapViewPadding.top - mapViewPadding.bottom) / mapHeight;
        float scaleFactor = (widthScaleFactor < heightScaleFactor) ? widthScaleFactor : heightScaleFactor;
        double zoomLevel = projection.calculateZoom(scaleFactor);

        return MathUtils.clamp(zoomLevel, (float) mMap.getMinZoomLevel(),  (float) mMap.getMaxZoomLevel());
    }

    @Override
    public void drawEvent(final Event e) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        clearStay(false);
                        clearTrip(false);
                        if (e.state == Event.STATE_TRIP && e.trackCoordinates != null && e.trackCoordinates.size() > 0) {
                            // A trip's points are fitted by their min/max box. The fitted camera
                            // is stored in the event so setMapPadding can return to it, and it is
                            // applied with the zoom cap. redrawTrip then simplifies and draws the
                            // track and hides the unit markers.
                            mCurrentTripCoordinates = e.trackCoordinates.getMapboxList();
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(new LatLng(e.trackCoordinates.getMinLat(), e.trackCoordinates.getMinLon()));
                            builder.include(new LatLng(e.trackCoordinates.getMaxLat(), e.trackCoordinates.getMaxLon()));
                            LatLngBounds latLngBounds = builder.build();
                            e.cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(), (float) getBoundsZoomLevel(latLngBounds));
                            mEvent = e;
                            changeCameraWithMaxZoom((CameraUpdate) e.cameraUpdate, true);
                            redrawTrip();
                        } else if (e.state == Event.STATE_PARKING || e.state == Event.STATE_NOTIFICATION || e.state == Event.STATE_LLS) {
                            // Event points keep longitude in x and latitude in y, which is why y
                            // is passed first. The stay pin is built fresh at 35 dp, and the unit
                            // markers are hidden.
                            LatLng latLng = new LatLng(e.from.y, e.from.x);
                            e.cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM);
                            changeCamera((CameraUpdate) e.cameraUpdate, true);
                            mEvent = e;
                            mStay = mMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(IconFactory.getInstance(mActivity).fromBitmap(
                                            getMarkerDrawableFromFont(35, R.string.icon_map_pin, R.color.map_pin_icon).getBitmap())));
                            hideShowMarkers(false);
                        }
                    }
                }
            }, 300);
        }
    }

    public void redrawTrip() {
        if (mCurrentTripCoordinates != null && mCurrentTripCoordinates.size() > 0) {
            // The tolerance is measured at the current camera, so each zoom level simplifies with
            // a tolerance of about 5 screen pixels.
            final double tolerance = getTolerance();
            // Get map bounds (without side barriers) to draw track only in this rectangle
            mMap.setPadding(0, 0, 0, 0);
            // The visible bounds are read with zero padding so clipping covers the whole map view,
            // including the area under side panels. The normal padding is applied again straight
            // after.
            final LatLngBounds visibleRegionBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
            // The zoom is read here on the main thread, and the worker keys the cache with this
            // captured value.
            final float mCurrentZoom = (float) mMap.getCameraPosition().zoom;
            // The worker keeps this trip's points and cache: clearTrip drops them rather than
            // emptying them, and a worker whose trip was cleared meanwhile draws nothing.
            final List<LatLng> tripCoordinates = mCurrentTripCoordinates;
            final Map<Integer, List<LatLng>> simplifyCache = mSimplifyCache;
            mAlgorithmsWorker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<LatLng> drawPoints;
                        // Simplified tracks are cached per rounded zoom level. 12.4 and 11.6 both
                        // use key 12, so the tolerance of whichever zoom filled the slot first is
                        // reused for the whole key. Each trip has its own cache, so a new trip
                        // never sees points from the previous one.
                        if (simplifyCache.get(Math.round(mCurrentZoom)) == null) {
                            try {
                                drawPoints = Algorithms.simplify(tripCoordinates, tolerance);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                                return;
                            } catch (StackOverflowError e) {
                                e.printStackTrace();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                                return;
                            }
                            simplifyCache.put(Math.round(mCurrentZoom), drawPoints);
                        } else {
                            drawPoints = simplifyCache.get(Math.round(mCurrentZoom));
                        }
                        if (tripCoordinates != mCurrentTripCoordinates) {
                            return;
                        }
                        // Large tracks are cut to the visible bounds, which can split them into
                        // several point lists. For example, 5000 points go through clipBounds,
                        // while 1500 points are copied whole into one list.
                        if (drawPoints.size() > ACCEPTABLE_POINTS_NUMBER) {
                            mTrip = Algorithms.clipBounds(visibleRegionBounds, drawPoints);
                        } else {
                            mTrip = new ArrayList<>();
                            mTrip.add(new ArrayList<>(drawPoints));
                        }
                        // The start and finish pins use the first and last points of the
                        // simplified list.
                        final LatLng startPoint = drawPoints.get(0);
                        final LatLng finishPoint = drawPoints.get(drawPoints.size() - 1);

                        // Start and finish markers are added only while the list is empty. They
                        // are posted to the main thread because the map may only be changed there;
                        // it checks again, as two quick redraws both see the list empty here, and
                        // checks that the trip is still shown.
                        // clearTrip empties the list for the next trip.
                        if (mPolylineMarkers.size() == 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPolylineMarkers.size() > 0 || tripCoordinates != mCurrentTripCoordinates) {
                                        return;
                                    }
                                    Marker start, finish;
                                    try {
                                        start = mMap.addMarker(
                                                new MarkerViewOptions()
                                                        .anchor(0, 1)
                                                        .position(startPoint)
                                                        .icon(IconFactory.getInstance(mActivity).fromBitmap(mTrackStartBitmap)));
                                        finish = mMap.addMarker(
                                                new MarkerViewOptions()
                                                        .anchor(0, 1)
                                                        .position(finishPoint)
                                                        .icon(IconFactory.getInstance(mActivity).fromBitmap(mTrackEndBitmap)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        start = mMap.addMarker(
                                                new MarkerViewOptions()
                                                        .position(startPoint)
                                                        .icon(IconFactory.getInstance(mActivity).fromResource(R.drawable.track_start)));
                                        finish = mMap.addMarker(
                                                new MarkerViewOptions()
                                                        .position(finishPoint)
                                                        .icon(IconFactory.getInstance(mActivity).fromResource(R.drawable.track_end)));
                                    }
                                    mPolylineMarkers.add(start);
                                    mPolylineMarkers.add(finish);
                                }
                            });
                        }

                        // Only the latest polyline request is kept, and the polylines themselves
                        // are built on the main thread by mDrawTripsHandler.
                        if (mDrawTripsHandler != null) {
                            mDrawTripsHandler.removeMessages(MSG_DRAW_TRACK_REQUEST);
                            mDrawTripsHandler.sendEmptyMessage(MSG_DRAW_TRACK_REQUEST);
                        }
                        // Posts the removal of the unit clusters, so units stay hidden while a
                        // trip is shown.
                        hideShowMarkers(false);
                    } catch (Exception e) {
                        // Any other failure while preparing the track shows the same drawing error
                        // on the main thread and ends this run.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                            }
                        });
                        return;
                    }
                }
            });
        }
    }

    /**
     * Removes the polylines and start/finish pins, drops the current trip's points and starts a
     * fresh simplify cache. Passing true also shows the unit markers again through
     * showMarkersOrClusters.
     */
    private void clearTrip(boolean needUnhideMarkers) {
        try {
            if (mPolylineCache != null) {
                for (Polyline p : mPolylineCache) {
                    p.remove();
                }
                mPolylineCache.clear();
            }
            // Nulling the points also stops the camera listener from queuing redraws for this
            // trip.
            mCurrentTripCoordinates = null;
            mSimplifyCache = new ConcurrentHashMap<>();
            if (mPolylineMarkers != null) {
                for (Marker m : mPolylineMarkers) {
                    m.remove();
                }
                mPolylineMarkers.clear();
            }
            if (needUnhideMarkers) {
                hideShowMarkers(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the stay pin if present. Passing true shows the unit markers again.
     */
    private void clearStay(boolean needUnhideMarkers) {
        try {
            if (mStay != null) {
                mStay.remove();
                mStay = null;
            }
            if (needUnhideMarkers) {
                hideShowMarkers(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void clearEventsOnMap() {
        // Clears whichever overlay matches the shown event's state and shows the units again.
        // mEvent is reset afterwards so regrouping and position handlers resume.
        if (mMap != null && mEvent != null) {
            if (mEvent.state == Event.STATE_PARKING || mEvent.state == Event.STATE_NOTIFICATION || mEvent.state == Event.STATE_LLS) {
                clearStay(true);
            } else if (mEvent.state == Event.STATE_TRIP) {//trips
                clearTrip(true);
            }
            mEvent = null;
        }
    }

    @Override
    public void centerOnUnit(com.google.android.gms.maps.model.LatLng coordinates, boolean withZooming) {
        clearEventsOnMap();
        if (withZooming) {
            centerMapWithCustomPadding(new LatLng(coordinates.latitude, coordinates.longitude),
                    0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        } else {
            centerMapWithCustomPaddingWithoutZooming(new LatLng(coordinates.latitude, coordinates.longitude),
                    0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        }

    }

    /**
     * Converts a 5 px diagonal step from the screen's top-left corner into degrees and returns the
     * larger of the latitude and longitude differences. For example, a difference of 0.001 in
     * latitude and 0.0012 in longitude gives 0.0012.
     */
    double getTolerance() {
        Projection projection = mMap.getProjection();
        LatLng first = projection.fromScreenLocation(new PointF(0, 0));
        LatLng second = projection.fromScreenLocation(new PointF(5f, 5f));

        return Math.max(Math.abs(second.getLatitude() - first.getLatitude()), Math.abs(second.getLongitude() - first.getLongitude()));
    }

    /**
     * Both branches are posted to mHandler so they may be called from the worker thread. Hiding
     * removes every cluster from the map and empties the list; showing goes through
     * showMarkersOrClusters.
     */
    private void hideShowMarkers(final boolean showClusters) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (showClusters) {
                        showMarkersOrClusters();
                    } else {
                        if (mMarkerClusters != null) {
                            for (UnitMarkerCluster cluster : mMarkerClusters) {
                                cluster.remove();
                            }
                            mMarkerClusters.clear();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fades the alpha over 700 ms and sets the visibility only when the animation ends. Until
     * then, visibility checks elsewhere still see the old state.
     */
    private void showHideScaleLine(final boolean show) {
        if (mScaleLine != null) {
            int time = 700;
            mScaleLine.animate().setDuration(time).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mScaleLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    private void showMarkersOrClusters() {
        showMarkersOrClusters(null);
    }

    /**
     * A null argument reads the user's m_gu setting, and a non-null value overrides it. When
     * grouping, clusters are recomputed; an equal set keeps the markers already on the map, and a
     * different set replaces them. When not grouping, markers are placed only if nothing is shown,
     * so existing markers are not duplicated.
     */
    private void showMarkersOrClusters(final Boolean groupUnitsLocal) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log.error("showMarkersOrClusters");
                boolean groupUnits;
                if (groupUnitsLocal == null) {
                    groupUnits = Session.getInstance().getCurrUser() != null
                            && Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0").equals("1");
                } else {
                    groupUnits = groupUnitsLocal;
                }
                if (groupUnits) {
                    List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;
                    groupMarkersIntoClusters();
                    if (MapboxUtils.clustersAreEqual(oldMarkerClusters, mMarkerClusters)) {
                        mMarkerClusters = oldMarkerClusters;
                    } else {
                        try {
                            log.error(oldMarkerClusters != null ? "remove old markers " + oldMarkerClusters.size() : "");
                            if (oldMarkerClusters != null) {
                                for (UnitMarkerCluster oldCluster : oldMarkerClusters) {
                                    oldCluster.remove();
                                }
                                oldMarkerClusters.clear();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        showClustersOnMap();
                    }
                } else if (mMarkerClusters == null || mMarkerClusters.size() == 0) {
                    showMarkersOnMap();
                }
            }
        });
    }

    /**
     * Always removes whatever is shown and places markers again, grouped or not according to m_gu.
     * It runs at once rather than being posted, and the callers in this class run it from
     * main-thread Runnables.
     */
    public void refreshMarkersOrClusters() {
        boolean groupUnits = Session.getInstance().getCurrUser() != null
                && Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0").equals("1");
        if (groupUnits) {
            List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;
            groupMarkersIntoClusters();
            if (oldMarkerClusters != null) {
                for (UnitMarkerCluster oldCluster : oldMarkerClusters) {
                    oldCluster.remove();
                }
                oldMarkerClusters.clear();
            }
            showClustersOnMap();
        } else {
            List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;
            if (oldMarkerClusters != null) {
                for (UnitMarkerCluster oldCluster : oldMarkerClusters) {
                    oldCluster.remove();
                }
                oldMarkerClusters.clear();
            }
            showMarkersOnMap();
        }
    }

    /**
     * Records the grouping time and zoom that the throttles read. At zoom 15 or more every unit
     * gets its own cluster; below that, Algorithms groups markers by the current zoom. Without a
     * map or camera position, the existing clusters are left as they are.
     */
    private void groupMarkersIntoClusters() {
        if (mMap != null && mMap.getCameraPosition() != null) {
            mLastReclusteringTime = System.currentTimeMillis();
            mPrevReclusteringZoom = (float) mMap.getCameraPosition().zoom;
            mMarkerClusters = new ArrayList<>();
            if (mPrevReclusteringZoom >= 15) {// close zoom: every marker is its own cluster
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
                }
            } else {
                mMarkerClusters = Algorithms.groupMarkersIntoClusters(
                        mUnitMarkers.values(), mMap.getCameraPosition().zoom, mRawClusterBitmap, mDensity);
            }
        }
    }

    private void showMarkersOnMap() {
        // Wraps each unit marker in a single-unit cluster, so ungrouped display uses the same
        // placing path as grouped display.
        mMarkerClusters = new ArrayList<>();
        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
            mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
        }
        showClustersOnMap();
    }

    /**
     * Adds each cluster's marker to the map. For single-unit clusters it also adds the name label,
     * when names are enabled (default "1") and the marker has label options, which RESTRICT mode
     * leaves null.
     */
    private void showClustersOnMap() {
        if (mMarkerClusters != null && mMap != null) {
            log.error("add new markers " + mMarkerClusters.size());
            boolean showNamesEnabled = Session.getInstance().getCurrUser() != null
                    && Session.getInstance().getCurrUser().getCustomProperty("m_un", "1").equals("1");
            for (UnitMarkerCluster cluster : mMarkerClusters) {
                MarkerViewOptions markerOptions = cluster.getMarkerOptions(getActivity());
                MarkerView clusterMarker = mMap.addMarker(markerOptions);
                cluster.setClusterMarker(clusterMarker);
                if (showNamesEnabled && cluster.isSingle() && cluster.getUnitMarker().getNameMarkerOptions() != null) {
                    MarkerView nameMarker = mMap.addMarker(cluster.getUnitMarker().getNameMarkerOptions());
                    cluster.getUnitMarker().setNameMarker(nameMarker);
                }
            }
        }
    }

    public void updateClusterMenu() {
        // Refreshes the cluster menu only while the front map fragment exists and is visible.
        if (((MainActivity) getActivity()).getFrontMapFragment() != null
                && ((MainActivity) getActivity()).getFrontMapFragment().isVisible()) {
            ((MainActivity) getActivity()).getFrontMapFragment().update();
        }
    }

    private BitmapDrawable getMarkerDrawableFromFont(int heightDp, int iconSymbolId, int iconColorId) {
        return getMarkerDrawableFromFont(heightDp, iconSymbolId, iconColorId, false);
    }

    /**
     * Draws the icon-font glyph at the given height in dp and the given color. strokeEnabled is
     * passed on to MapboxUtils for the unit glyphs.
     */
    private BitmapDrawable getMarkerDrawableFromFont(int heightDp, int iconSymbolId, int iconColorId, boolean strokeEnabled) {
        return MapboxUtils.getMarkerDrawable(getActivity(), heightDp, iconSymbolId, getResources().getColor(iconColorId), strokeEnabled);
    }

    private class ZoomInClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mMap != null) {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                // Zooms one level around the current target, keeping bearing and tilt.
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(cameraPosition.target)
                                .zoom(cameraPosition.zoom + 1)
                                .bearing(cameraPosition.bearing)
                                .tilt(cameraPosition.tilt)
                                .build()));
            }
        }
    }

    private class ZoomOutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mMap != null) {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(cameraPosition.target)
                                .zoom(cameraPosition.zoom - 1)
                                .bearing(cameraPosition.bearing)
                                .tilt(cameraPosition.tilt)
                                .build()));
            }
        }
    }

    /**
     * A disabled button is shown at 30% opacity and also stops taking clicks.
     */
    private void setEnabled(View view, boolean enabled) {
        view.setAlpha(enabled ? 1.0f : ZOOM_BUTTONS_ALPHA);
        view.setEnabled(enabled);
    }

    /**
     * Returns a new array of the current paddings on each call, so the timeline helper always sees
     * the latest values.
     */
    private class PaddingGetter implements TimelineMapHelper.PaddingsGetter {
        @Override
        public int[] getPaddings() {
            return new int[]{ mLeftPadding, mTopPadding, mRightPadding, mBottomPadding };
        }
    }
}
