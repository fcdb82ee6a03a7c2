/*
 * Shows the session's units as markers or clusters on a Google map, draws one selected event (a
 * trip track or a single pinned point), follows the device's own location, and picks the base tile
 * layer and the geofence overlay from the current user's custom properties. Session, user and unit
 * events arrive on listener threads; each handler builds a Runnable and posts it to mHandler, so
 * mUnitMarkers, mMarkerClusters and the map objects are only changed on the main thread. Trip
 * drawing is split: redrawTrip reads the camera on the main thread, simplifies and clips the track
 * on the single mAlgorithmsWorker thread, and hands the segments through mTrip to
 * mDrawTripsHandler, which sets them on reused polylines. While mEvent is set, most unit redraws
 * are skipped so the event stays alone on the map. onCreate must run first to create the handlers
 * and bitmaps; setContent then requests the map asynchronously, and onMapReady sets up layers and
 * controls before loading units 200 ms later.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.map.UnitMarker;
import com.jalberix.wialon_client.model.map.UnitMarkerCluster;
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
import com.jalberix.wialon_client.utils.maps.CachedTileProvider;
import com.jalberix.wialon_client.utils.maps.CohenSutherlandClipper;
import com.jalberix.wialon_client.utils.maps.DouglasPeuckerReducer;
import com.jalberix.wialon_client.utils.maps.GoogleMapUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.jalberix.wialon_client.utils.maps.clustering.DistanceBasedAlgorithm;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleMapFragment extends BaseMapFragment implements OnMapReadyCallback, FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * The scale line stays shown until this many milliseconds pass without a touch;
     * mShowScaleLineTimer checks once a second, so it hides between 5 and 6 seconds after the last
     * touch.
     */
    private final static int SCALE_LINE_SHOW_TIME_MILLIS = 5000;
    /**
     * The handlers ignore msg.what; these codes only let removeMessages drop a pending message
     * before a new one is sent, so a burst of camera changes leaves one redraw request queued.
     */
    private final static int MSG_DRAW_TRACK_ADD_TO_QUEUE = 0;
    private final static int MSG_DRAW_TRACK_REQUEST = 1;
    /**
     * More than this many units in the session switches mMapMode to RESTRICT in initUnitsOnMap and
     * may show the too-many-units alert; exactly 300 still keeps REGULAR mode.
     */
    private static final int UNITS_NUMBER_ALERT = 300;
    /**
     * The camera listener reclusters only when the zoom differs from the zoom of the last grouping
     * by more than this; from 12.0, a move to 12.15 keeps the clusters and a move to 12.25
     * rebuilds them.
     */
    private static final float MIN_ZOOM_CHANGE_FOR_RECLUSTERING = .2f;
    /**
     * Zoom used when centering on a unit, an event point or a cluster, and the upper limit that
     * changeCameraWithMaxZoom applies to fitted bounds and location jumps.
     */
    static final float MAX_MAP_CENTER_ZOOM = 16f;
    /**
     * A simplified track with more points than this is clipped to the visible region before
     * drawing; at or below it the whole track becomes one polyline.
     */
    static final int ACCEPTABLE_POINTS_NUMBER = 2000;
    private static final int mMapIconExtraPadding = 16;
    /**
     * Alpha given to a zoom button once the camera sits exactly at the map's maximum or minimum
     * zoom and the button is disabled.
     */
    private static final float ZOOM_BUTTONS_ALPHA = .3f;
    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS_CODE = 1;
    private static Logger log = LoggerFactory.getLogger(GoogleMapFragment.class);
    private AlertDialog mTooManyUnitsAlertDialog;
    private GoogleMap mMap;
    /**
     * Marker of each unit, keyed by the Unit object itself, so Unit equality decides whether a
     * unit already has a marker. Filled by initUnitsOnMap and by the changePosition handler;
     * cluster building reads its values.
     */
    private Map<Unit, UnitMarker> mUnitMarkers = new HashMap<>();
    /**
     * What is on the map right now: each cluster owns the map marker added in showClustersOnMap.
     * Without grouping every unit is wrapped in its own single cluster. Null until the first
     * build; empty after markers are hidden.
     */
    private List<UnitMarkerCluster> mMarkerClusters;
    /**
     * Created anew on each compass tap; it re-sends itself every 10 ms while the camera bearing is
     * not zero, so the compass follows the reset animation and hides when it ends.
     */
    private Handler mUpdateCompassHandler;
    private View mContentView;
    private ScaleLine mScaleLine;
    private ImageView mCompass;
    private float mDensity;
    /**
     * Full point list of the trip being drawn, or null when none. Volatile because the worker
     * thread compares its captured list with this field to notice that the trip was cleared or
     * replaced.
     */
    private volatile List<LatLng> mCurrentTripCoordinates;
    /**
     * Polylines reused across redraws: getPolylines only adds to it, surplus entries get empty
     * point lists, and clearTrip removes them all from the map.
     */
    private List<Polyline> mPolylineCache = new ArrayList<>(0);
    /**
     * Start and finish markers of the current trip; a non-empty list tells redrawTrip these
     * markers are already placed for this trip.
     */
    private List<Marker> mPolylineMarkers = new ArrayList<>();
    /**
     * The shown trip's simplified tracks: the worker thread writes it and the main thread reads
     * it, hence a concurrent map; clearTrip starts a new one for the next trip.
     */
    private Map<Integer, List<LatLng>> mSimplifyCache = new ConcurrentHashMap<>(); //<zoom, simple track>
    /**
     * Any message here calls redrawTrip; the camera listener replaces a pending message instead of
     * queueing more.
     */
    private Handler mDrawTracksQueue;
    /**
     * Copies mTrip onto polylines on the main thread once the worker has finished a redraw.
     */
    private Handler mDrawTripsHandler;
    /**
     * Track segments made by the worker thread in redrawTrip and read by mDrawTripsHandler; each
     * segment is drawn as one polyline.
     */
    private List<List<LatLng>> mTrip;
    /**
     * One thread, so track simplifications run one at a time in the order redrawTrip submits them.
     */
    private ExecutorService mAlgorithmsWorker = Executors.newSingleThreadExecutor();
    private Handler mShowScaleLineTimer;
    /**
     * Time of the last touch on the map frame; 0 means no touch yet, and the scale line timer then
     * does nothing.
     */
    private long mLastTouchTime;
    /**
     * Pin marker of a parking, notification or LLS event; null when no such event is drawn.
     */
    private Marker mStay;
    private View mMenuButton;
    /**
     * Event currently drawn; while non-null the handlers that rebuild unit markers skip their
     * redraw, and setMapPadding moves the camera to the event instead of a unit.
     */
    private Event mEvent;
    /**
     * Base map padding in pixels. setMapPadding keeps a side when given -1, and the
     * centerMapWithCustom methods add their offsets on top of these values only for one camera
     * call.
     */
    private int mLeftPadding, mTopPadding, mRightPadding, mBottomPadding;
    /**
     * The first camera move to the active unit from setMapPadding zooms to MAX_MAP_CENTER_ZOOM;
     * after that a call with left and right both -1 only pans.
     */
    private boolean mFirstMapZooming = true;
    private final Map<Integer, Object> MAP_OBJECTS = new HashMap<>();
    /**
     * Descriptors for moving and stopped unit shapes, built in initUnitsOnMap from the font
     * bitmaps, or from drawable resources if that fails; null before the first load.
     */
    private BitmapDescriptor mapUnitMotionDescriptor;
    private BitmapDescriptor mapUnitStopDescriptor;
    /**
     * Pin drawable; half its intrinsic height, negated, is the bottom padding offset used when
     * centering on a unit or cluster.
     */
    private Drawable mDefaultMapMarker;
    /**
     * Tag holds the current LocationButtonState and the text shows the matching icon glyph; the
     * touch listener reads the tag to decide the next state.
     */
    private TextView mLocationButton;
    /**
     * Device location marker; created by the first location fix and removed by
     * stopListeningLocationUpdates.
     */
    private Marker mMyLocation;
    /**
     * Location client; non-null once tracking was started, and onPause only disconnects it, so
     * onResume restarts tracking when it is set.
     */
    private GoogleApiClient mGoogleApiClient;
    private View mBottomControls;
    /**
     * Static, so one value serves every instance; the server-update handler reclusters only when
     * more than 5000 ms have passed since it was set.
     */
    private static long mLastReclusteringTime;
    /**
     * Zoom at the last grouping, compared against each camera change with
     * MIN_ZOOM_CHANGE_FOR_RECLUSTERING.
     */
    private float mPrevReclusteringZoom;
    /**
     * Created in onMapReady; the timeline methods check it for null because they can be called
     * before the map exists.
     */
    private TimelineMapHelper timelineMapHelper;
    private View zoomIn;
    private View zoomOut;
    private TileOverlay mTileOverlay;
    /**
     * Layer value applied by the last initMapLayer run; onResume compares it with the user's
     * stored layer to avoid rebuilding an unchanged layer.
     */
    private int mMapLayerValue;
    /**
     * Disk cache opened in onCreate and closed in onDestroy; when it is null the tile providers
     * are used without the caching wrapper.
     */
    private DiskLruCache mTileCache;
    private Bitmap mRawClusterBitmap;
    private MapMode mMapMode = MapMode.REGULAR;
    /**
     * Mode in force when markers were last built; when it differs from mMapMode, initUnitsOnMap
     * rebuilds every marker instead of skipping known units.
     */
    private MapMode mInitMapMode;
    /**
     * Zoom-in button height, read the first time setMapPadding runs with a view; it is read again
     * while it is still 0.
     */
    private int zoomInHeight;
    private boolean isTimelineVisible;
    private View topMapControls;
    private Bitmap mMovementArrow, mUnitMotionBitmap, mUnitStopBitmap, mTrackStartBitmap, mTrackEndBitmap;

    /**
     * Map modes for Unit Markers
     */
    private enum MapMode {
        REGULAR,        //text under Unit + Unit Icon + arrow with rotation
        RESTRICT        //only shapes, without names and icons
    }

    /**
     * DISABLED means no tracking; TRACKING_AND_FOLLOWING moves the camera with each fix;
     * TRACKING_AT_BACKGROUND keeps moving the marker but not the camera, and the camera listener
     * sets it once the location leaves the central part of the screen.
     */
    private enum LocationButtonState {
        DISABLED,  TRACKING_AND_FOLLOWING, TRACKING_AT_BACKGROUND
    };
    /**
     * Main-thread handler created in onCreate; every map change from listeners goes through it.
     * onPause drops its pending posts and onDestroy sets it to null, which the posting code
     * checks.
     */
    private Handler mHandler;

    private TileOverlay mGeofencesTileOverlay;
    
    /**
     * Passed to initMapLayer to mean "read the layer from the user's m_ml property".
     */
    private static final int MAP_LAYER_NONE = -1;

    /**
     * Layer values from resources: index 0 is the default when m_ml is missing and index 1 selects
     * the OpenStreetMapsTileProvider layer.
     */
    private int[] mGoogleMapsLayersEntries;
    private TileOverlay mPreloadTileOverlay;

    /**
     * On each server update, reclusters at most once per 5000 ms since the last grouping, 100 ms
     * later and only if no event is drawn; showMarkersOrClusters then keeps the old clusters when
     * their membership is unchanged.
     */
    private EventHandler mServerUpdatedHandler = new EventHandler() {
        @Override
        public void onEvent(Enum e, Object sender, Object info, Object result) {
            if (mHandler != null && (System.currentTimeMillis() - mLastReclusteringTime) > 5000){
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
     * Reacts to changes of the current user's custom properties; the sender is the property name,
     * and each name maps to the redraw it needs.
     */
    private EventHandler mUserHandler = new EventHandler() {
        @Override
        public void onEvent(Enum event, Object sender, Object info, Object result) {

            Runnable toPost = null;

            if(event.equals(Item.events.changeCustomProperty)) {
                // A change of m_ml or m_mt rebuilds the base layer from the stored value and
                // re-creates the geofence overlay.
                if(sender instanceof String && (sender.equals("m_ml") || sender.equals("m_mt"))) {
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            initMapLayer(MAP_LAYER_NONE);
                            initGeofencesOnMap();
                        }
                    };
                } else if(sender instanceof String && sender.equals("m_gu")) {
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            if(mEvent == null) {
                                refreshMarkersOrClusters();
                            }
                        }
                    };
                } else if(sender instanceof String && sender.equals("m_ui")){
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            if(mEvent == null) {
                                boolean showUnitsIcons = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitsIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
                                }
                                GoogleMapFragment.this.changeUnitIconsVisibilityOnMap(showUnitsIcons);
                            }
                        }
                    };
                } else if(sender instanceof String && sender.equals("m_un")){
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            if(mEvent == null && mMapMode == MapMode.REGULAR) {
                                refreshMarkersOrClusters();
                            }
                        }
                    };
                } else if(sender instanceof String && (sender.equals("m_ge") || sender.equals("znsvlist") || sender.equals("zlst") || sender.equals("znsn") || sender.equals("zlg"))){
                    toPost = new Runnable() {
                        @Override
                        public void run() {
                            boolean showGeofences = false;
                            if (Session.getInstance().getCurrUser() != null) {
                                showGeofences = Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0").equals("1");
                            }
                            if(showGeofences){
                                UnitUtils.createGeofencesLayer(new ResponseHandler() {
                                    @Override
                                    public void onSuccess(String responseBody) {
                                        super.onSuccess(responseBody);
                                        if(mHandler != null){
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initGeofencesOnMap();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                removeGeofencesOnMap();
                            }
                        }
                    };
                }
            }

            // Posting moves all map work onto the main thread; events arriving after onDestroy
            // find mHandler null and are dropped.
            if(toPost != null && mHandler != null){
                mHandler.post(toPost);
            }
        }
    };
    
    /**
     * Per-unit listener, registered in initUnitsOnMap for position, icon, deletion and name events
     * and detached in removeUnit and clearMapResources.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum event, final Object sender, Object info, Object result) {

            Runnable toPost = null;

            // A position change creates a marker for a unit that has none yet, then moves it and
            // sets its icon and rotation from speed and course.
            if (event.equals(Unit.events.changePosition)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (sender instanceof Unit) {
                                Unit unit = (Unit) sender;

                                UnitData.Position position = unit.getPosition();
                                boolean showUnitsIcons = false;
                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitsIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
                                }
                                
                                if (position != null) {
                                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());

                                    UnitMarker unitMarker = mUnitMarkers.get(unit);
                                    if (unitMarker == null) {
                                        // Flat only while moving, so the motion shape lies on the
                                        // map and turns with it; a stopped unit stays upright.
                                        MarkerOptions markerOptions = new MarkerOptions()
                                                .anchor(.5f, .5f)
                                                .flat(position.getSpeed() > 0)
                                                .position(latLng)
                                                .icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);

                                        MarkerOptions nameMarkerOptions = null;
                                        if(mMapMode == MapMode.REGULAR) {
                                            // The negative vertical anchor puts the name label
                                            // below the unit point, its top 1.5 label heights
                                            // under the position.
                                            nameMarkerOptions = new MarkerOptions().position(latLng).anchor(0.5f, -1.5f).
                                                    icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity, mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                        }
                                        unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);

                                        if(showUnitsIcons && mMapMode == MapMode.REGULAR) {
                                            Picasso.with(getActivity())
                                                    .load(unit.getIconUrl((int) (60 * mDensity)))
                                                    .into(unitMarker);
                                        }
                                        
                                        // The marker is stored before redrawing so that
                                        // refreshMarkersOrClusters includes the new unit.
                                        mUnitMarkers.put(unit, unitMarker);

                                        if (mEvent == null) {
                                            refreshMarkersOrClusters();
                                        }
                                    }

                                    unitMarker.setPosition(latLng);
                                    boolean showDirection = position.getSpeed() > 0;
                                    // With images shown, img_rot "1" turns the whole image by the
                                    // course and passes 0 as direction; otherwise the image stays
                                    // upright and the course goes to updateDirectionAndVisibility
                                    // instead.
                                    if(showUnitsIcons && mMapMode.equals(MapMode.REGULAR)) {
                                        if(unit.getCustomProperty("img_rot", "0").equals("1")){
                                            unitMarker.updateDirectionAndVisibility(0, showDirection);
                                            unitMarker.setRotation(position.getCourse());
                                        } else {
                                            unitMarker.setRotation(0);
                                            unitMarker.updateDirectionAndVisibility(position.getCourse(), showDirection);
                                        }
                                    } else {
                                        // Without images, the descriptor is set both on the
                                        // options, used when the marker is added again, and on the
                                        // live marker if one exists; the shape is turned by the
                                        // course only while moving.
                                        unitMarker.getMarkerOptions(getActivity()).icon(showDirection ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        if(unitMarker.getMarker() != null){
                                            unitMarker.getMarker().setIcon(showDirection ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                                        }
                                        unitMarker.setRotation(showDirection ? position.getCourse() : 0);
                                    }

                                    if (mEvent == null){
                                        // The camera follows the active unit only when the scale
                                        // line is hidden (no touch in the last seconds), the
                                        // location button is not following the device, and the
                                        // timeline is not showing items.
                                        boolean shouldMoveCamera = mUnit != null && mUnit.equals(unit) && mScaleLine != null
                                                                    && mScaleLine.getVisibility() != View.VISIBLE
                                                                    && mLocationButton != null
                                                                    && mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState
                                                                    && !((LocationButtonState) mLocationButton.getTag()).equals(LocationButtonState.TRACKING_AND_FOLLOWING)
                                                                    && !(isTimelineVisible && timelineMapHelper.getSize() != 0);
                                        if(shouldMoveCamera) {
                                            centerMap(latLng);
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Any failure in this update is printed and the update dropped; the
                            // next position event tries again.
                            e.printStackTrace();
                        }
                    }
                };
            } else if (event.equals(ItemIcon.events.changeIcon)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        if (sender instanceof Unit) {
                            Unit unit = (Unit) sender;
                            int imageSize = (int) (60 * mDensity);
                            if(mUnitMarkers != null && mUnitMarkers.get(unit) != null) {
                                Picasso.with(getActivity()).load(unit.getIconUrl(imageSize)).into(mUnitMarkers.get(unit));
                            }

                            updateClusterMenu();
                        }
                    }
                };
            } else if (event.equals(Item.events.itemDeleted)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        if (sender instanceof Unit) {
                            removeUnit((Unit) sender, true);

                            if (mEvent == null) {
                                refreshMarkersOrClusters();
                            }

                            updateClusterMenu();
                        }
                    }
                };
            } else if (event.equals(Item.events.changeName)) {
                toPost = new Runnable() {
                    @Override
                    public void run() {
                        if (sender instanceof Unit) {
                            final Unit unit = (Unit) sender;
                            UnitData.Position position = unit.getPosition();
                            if (position != null) {
                                LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                                if (mUnitMarkers.containsKey(unit)) {
                                    mUnitMarkers.get(unit).removeName();
                                }
                                MarkerOptions nameMarkerOptions = new MarkerOptions().position(latLng).anchor(0.5f, -1.5f).
                                        icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity, mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                                if (mUnitMarkers.containsKey(unit)) {
                                    mUnitMarkers.get(unit).setNameMarkerOptions(nameMarkerOptions);
                                }

                                boolean showUnitNames = false;

                                if (Session.getInstance().getCurrUser() != null) {
                                    showUnitNames = Session.getInstance().getCurrUser().getCustomProperty("m_un", "1").equals("1");
                                }

                                if (showUnitNames) {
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
            if(toPost != null) mHandler.post(toPost);
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        log.error("onMapReady");
        mMap = googleMap;
        if(mScaleLine != null) {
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
        timelineMapHelper = new TimelineMapHelper(this, mMap, new PaddingGetter());
    }

    @Override
    public void onNewSession() {
        try {
            log.error("onNewSession");
            if (isResumed() && Session.getInstance().getCurrUser() != null) {
                Session.getInstance().getCurrUser().addListener(mUserHandler, Item.events.changeCustomProperty);
            }
            initMapLayer(MAP_LAYER_NONE);
            initGeofencesOnMap();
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
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init google maps
        MapsInitializer.initialize(getActivity().getApplicationContext());

        log.error("onCreate");
        mDensity = getResources().getDisplayMetrics().density;
        mHandler = new Handler();

        mGoogleMapsLayersEntries = getResources().getIntArray(R.array.google_maps_layers_entries);
        mDefaultMapMarker = getMarkerDrawableFromFont(35, R.string.icon_map_pin, R.color.map_pin_icon);
        
        mTileCache = GoogleMapUtils.openDiskCache(getActivity());
        
        // Messages are collapsed by the camera listener, so each camera change burst leads to one
        // redrawTrip call.
        mDrawTracksQueue = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                redrawTrip();
            }
        };

        // Makes sure at least mTrip.size() polylines exist, puts segment i on polyline i and
        // empties the rest; with 5 cached polylines and 3 segments, polylines 3 and 4 get empty
        // point lists but stay on the map.
        mDrawTripsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                List<Polyline> pLines = getPolylines(mTrip.size());
                if (pLines.size() >= mTrip.size()) {
                    for (int i = 0; i < mTrip.size(); i++) {
                        List<LatLng> line = mTrip.get(i);
                        pLines.get(i).setPoints(line);
                    }
                    if (pLines.size() > mTrip.size()) {
                        List<Polyline> trashPLines = pLines.subList(mTrip.size(), pLines.size());
                        clearUnusedPolylines(trashPLines);
                    }
                }
            }
        };

        // Runs once a second after a touch: shows the scale line if hidden, and once 5000 ms pass
        // with no touch fades it out and stops re-sending itself.
        mShowScaleLineTimer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mScaleLine == null || mLastTouchTime <= 0) return;
                if (System.currentTimeMillis() - mLastTouchTime > SCALE_LINE_SHOW_TIME_MILLIS) {
                    showHideScaleLine(false);
                    mShowScaleLineTimer.removeMessages(0);
                } else {
                    if (mScaleLine.getVisibility() != View.VISIBLE) {
                        showHideScaleLine(true);
                    }
                    mShowScaleLineTimer.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        mRawClusterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.group);
        mMovementArrow = BitmapFactory.decodeResource(getResources(), R.drawable.movement_arrow);

        // The unit shape bitmaps get a white border so they stay visible on any map background;
        // the track end bitmaps have none.
        mUnitMotionBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_motion, R.color.map_unit_markers, true).getBitmap();
        mUnitStopBitmap = getMarkerDrawableFromFont(20, R.string.icon_unit_stop, R.color.map_unit_markers, true).getBitmap();
        mTrackStartBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_start, R.color.map_unit_markers).getBitmap();
        mTrackEndBitmap = getMarkerDrawableFromFont(25, R.string.icon_track_end, R.color.map_unit_markers).getBitmap();

    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        if(mContentView == null) {
            mContentView = (inflater == null ? LayoutInflater.from(getActivity()) : inflater).inflate(R.layout.fragment_google_map, container, false);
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
                    if(mMap != null && mCompass != null) {
                        CameraPosition cameraPosition = mMap.getCameraPosition();
                        if (cameraPosition != null && cameraPosition.bearing != 0.0f) {
                            showCompass(cameraPosition);
                        }
                    }
                }
            });

            MapFragment mapFragment;
            // Below API 21 the map fragment is looked up in the activity's fragment manager, from
            // 21 on in the child fragment manager; getMapAsync later calls onMapReady.
            if(android.os.Build.VERSION.SDK_INT < 21) {
                mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
            } else {
                mapFragment = (MapFragment)getChildFragmentManager().findFragmentById(R.id.map);
            }
            mapFragment.getMapAsync(this);
            mScaleLine = (ScaleLine) mContentView.findViewById(R.id.scaleLine);
            if (mMap != null) {
                mScaleLine.registerMap(mMap);
            }

            
            topMapControls = mContentView.findViewById(R.id.topMapControls);
            
            mCompass = (ImageView) mContentView.findViewById(R.id.compass);
            // Dims on press; on release animates bearing and tilt to 0 at the current target and
            // zoom, then polls the bearing every 10 ms through a new handler until it reaches 0
            // and hides the compass.
            mCompass.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mCompass.setAlpha(.6f);
                            break;
                        case MotionEvent.ACTION_UP:
                            mCompass.setAlpha(1f);
                            CameraPosition cameraPosition = mMap.getCameraPosition();
                            if (cameraPosition != null) {
                                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                        .target(cameraPosition.target)
                                        .zoom(cameraPosition.zoom)
                                        .bearing(0f)
                                        .tilt(0.0f)
                                        .build()), true);

                            }
                            mUpdateCompassHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (mMap != null && mCompass != null) {
                                        CameraPosition cameraPosition = mMap.getCameraPosition();
                                        if (cameraPosition != null) {
                                            if (cameraPosition.bearing != 0.0f) {
                                                showCompass(cameraPosition);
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
            mLocationButton.setTag(LocationButtonState.DISABLED);
            mBottomControls = mContentView.findViewById(R.id.bottom_controls);
            // On release the button hides the scale line, then cycles states: DISABLED starts
            // tracking, and the first fix switches to following; following stops tracking and
            // removes the marker; background tracking returns to following and zooms to the last
            // known position.
            mLocationButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mLocationButton.setAlpha(.6f);
                            break;
                        case MotionEvent.ACTION_UP:
                            mLocationButton.setAlpha(1f);

                            if (mShowScaleLineTimer != null) {
                                mShowScaleLineTimer.removeMessages(0);
                            }
                            showHideScaleLine(false);

                            LocationButtonState currentState = (LocationButtonState) v.getTag();
                            if (currentState.equals(LocationButtonState.DISABLED)) {
                                startListeningLocationUpdates();
                            } else if (currentState.equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                                v.setTag(LocationButtonState.DISABLED);
                                ((TextView) v).setText(R.string.icon_units);
                                stopListeningLocationUpdates();
                            } else if (currentState.equals(LocationButtonState.TRACKING_AT_BACKGROUND)) {
                                v.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                                ((TextView) v).setText(R.string.icon_fill_arrow);
                                // mMyLocation is set here because the camera listener only sets
                                // TRACKING_AT_BACKGROUND while the location marker exists.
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
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).toggleMenu(v);
            }
        });
        
        // The unread-notification indicator is shown only when the count for this server and user
        // is above zero.
        User user = Session.getInstance().getCurrUser();
        if(user != null) {
            int unreadNotificationsCount = NotificationsDbHelper.getInstance(mActivity).getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());
            View notificationsIndicator = mContentView.findViewById(R.id.notifications_indicator);
            if(notificationsIndicator != null) {
                notificationsIndicator.setVisibility(unreadNotificationsCount == 0 ? View.GONE: View.VISIBLE);
            }
        }
        
        zoomOut = mContentView.findViewById(R.id.zoomOut);
        zoomOut.setOnClickListener(new ZoomOutClickListener());
        zoomIn = mContentView.findViewById(R.id.zoomIn);
        zoomIn.setOnClickListener(new ZoomInClickListener());

        // When zoom controls are hidden, the scale line is aligned to the parent's right and end
        // edges; a rule value of 0 removes the alignment when they are shown.
        boolean isVisible = LocalSettings.isVisibleZoomControls(getActivity());
        ViewGroup.LayoutParams lp = mScaleLine.getLayoutParams();

        if(lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isVisible ? 0 : RelativeLayout.TRUE);
            if(android.os.Build.VERSION.SDK_INT >= 17) {
                ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_END, isVisible ? 0 : RelativeLayout.TRUE);
            }
        }

        UIUtils.setVisibility(isVisible, zoomIn, zoomOut);

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        log.error("onResume");

        // A unit id of -1 means all-units mode and shows the menu button; any other value,
        // including the default 0 when no id is stored, hides it and shows the secondary menu.
        if (getArguments().getLong(Constants.UNIT_ID_KEY, 0) != -1) {
            setMenuButtonVisibility(false);

            if(mActivity != null) {
                ((MainActivity) mActivity).setSecondaryMenuVisibility(true);
            }
        } else {
            setMenuButtonVisibility(true);

            if(mActivity != null) {
                ((MainActivity) mActivity).setSecondaryMenuVisibility(false);
            }
        }

        if(mActivity != null) {
            ((MainActivity) mActivity).setMenuTouchModeEnabled(false);
        }

        // Listeners added here are removed in onPause, so events are handled only while the
        // fragment is resumed.
        if (Session.getInstance() != null) {
            Session.getInstance().addListener(mServerUpdatedHandler, Session.events.serverUpdated);
        }

        if (Session.getInstance().getCurrUser() != null) {
            Session.getInstance().getCurrUser().addListener(mUserHandler, Item.events.changeCustomProperty);
        }

        if (mActivity != null) {
            ((MainActivity) mActivity).showFrontMapFragment();
        }

        if(mMap != null){
            if (mHandler != null) {
                final User user = Session.getInstance().getCurrUser();

                // Any failure while reading m_ml, including a missing user, leaves 11; the layer
                // is rebuilt only when a user exists and the value differs from the applied one.
                int mapLayer =  11;
                try {
                    mapLayer = Integer.valueOf(user.getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0])));
                } catch (Exception e) {}

                if(user != null && mMapLayerValue != mapLayer){
                    initMapLayer(MAP_LAYER_NONE);
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isVisible()) {
                            initUnitsOnMap();
                            // In single-unit mode the camera moves to the unit only if no active
                            // unit is set yet, so returning to the map keeps the user's view.
                            if(getArguments() != null && getArguments().getLong(Constants.UNIT_ID_KEY, 0) != -1 && mUnit == null) {
                                updateActiveUnit();
                            }
                        }
                    }
                }, 200);
            }
        }

        // A set client means tracking was on before pausing, so it is started again with a new
        // client.
        if(mGoogleApiClient != null) {
            startListeningLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.error("onPause");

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
        
        if(mActivity != null) {
            ((MainActivity) mActivity).hideFrontMapFragment();
        }
        
        if (mHandler != null) {
            // Drops every pending post on mHandler, including the delayed unit loads, while
            // keeping the handler usable after resume.
            mHandler.removeCallbacksAndMessages(null);
        }

        if(mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected BaseHeaderFragment.HeaderType getHeaderType() {
        return BaseHeaderFragment.HeaderType.EMPTY;
    }

    @Override
    public void setMapPadding(final int left, final int top, final int right, final int bottom, final boolean updateCamera) {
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
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mBottomControls.getLayoutParams();
                            layoutParams.setMargins(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                        }

                        if(getView() != null) {
                            if(zoomInHeight == 0) {
                                zoomInHeight = zoomIn.getHeight();
                            }
                            // Top controls stay visible while the bottom argument leaves room for
                            // 3.7 zoom button heights: view 1000, top 100, button 80 gives a limit
                            // of 704, so 700 shows them and 710 hides them; a bottom of -1 always
                            // passes.
                            UIUtils.setVisibility(bottom < getView().getHeight() - mTopPadding - zoomInHeight * 3.7, topMapControls);
                        }
                        
                    }
                    if (updateCamera) {
                        // With both side paddings -1 the camera pans to the event's start point (y
                        // latitude, x longitude); otherwise it replays the camera update stored by
                        // drawEvent.
                        if (mEvent != null) {
                            try {
                                if(left == -1 && right == -1){
                                    LatLng latLng = new LatLng(mEvent.from.y, mEvent.from.x);
                                    changeCamera(CameraUpdateFactory.newLatLng(latLng), true);
                                } else {
                                    changeCamera((CameraUpdate) mEvent.cameraUpdate, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (mUnit != null) {
                            UnitData.Position position = mUnit.getPosition();
                            if (position != null) {
                                try {
                                    // The camera is not moved while the secondary menu shows the
                                    // timeline tab.
                                    if ( ((MainActivity) getActivity()).getSecondaryMenuFragment().getCurrentTab() != SecondaryMenuFragment.TAB_TIMELINE_POSITION) {
                                        // Only the first move, or a call that sets side paddings,
                                        // zooms to MAX_MAP_CENTER_ZOOM; later bottom-only changes
                                        // pan so the user's zoom is kept.
                                        if (left == -1 && right == -1 && !mFirstMapZooming) {
                                            changeCamera(CameraUpdateFactory.newLatLng(new LatLng(position.getLatitude(), position.getLongitude())), true);
                                        } else {
                                            changeCamera(CameraUpdateFactory.newLatLngZoom(
                                                    new LatLng(position.getLatitude(), position.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                                            mFirstMapZooming = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateActiveUnit();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void centerMap(final double latitude, final double longitude) {
        centerMap(new LatLng(latitude, longitude));
    }

    /**
     * Posted so it can be called from any thread; the move is animated and keeps the current zoom.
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

    private void updateMyLocationMarker(final Location location, final boolean changeZoom){
        // A null location, as the last known location can be, is ignored.
        if(location != null) {
            updateMyLocationMarker(new LatLng(location.getLatitude(), location.getLongitude()), changeZoom);
        }
    }         
    
    private void updateMyLocationMarker(final LatLng latLng, final boolean changeZoom){
        // The first fix creates the marker, switches the button to following and zooms to 18,
        // which changeCameraWithMaxZoom caps at MAX_MAP_CENTER_ZOOM, so the camera lands at 16.
        // Later fixes move the marker, and the camera follows only in the following state.
        try {
            if (latLng != null && mMap != null) {
                if(mMyLocation == null) {
                    mLocationButton.setTag(LocationButtonState.TRACKING_AND_FOLLOWING);
                    mLocationButton.setText(R.string.icon_fill_arrow);
                    BitmapDrawable markerDrawable = getMarkerDrawableFromFont(15, R.string.icon_fill_circle, R.color.map_unit_markers);
                    mMyLocation = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(markerDrawable.getBitmap())));
                    changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, 18f), false);
                } else {
                    mMyLocation.setPosition(latLng);
                    if (mLocationButton != null && mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState
                            && mLocationButton.getTag().equals(LocationButtonState.TRACKING_AND_FOLLOWING)) {
                        if (changeZoom) {
                            changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngZoom(latLng, 18f), false);
                        } else {
                            centerMap(latLng);
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startListeningLocationUpdates();
                }
                return;
            default:
                return;
        }
    }
    
    private void startListeningLocationUpdates() {
        // Without fine location permission, permission is requested and onRequestPermissionsResult
        // re-enters this method. Otherwise any connected or connecting client is disconnected
        // before a new one replaces it.
        if (PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSIONS_CODE);
        } else {
            if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            try {
                                // On connect the last known location is shown first, then updates
                                // are requested every 5000 ms at high accuracy; each update goes
                                // through updateMyLocationMarker without zooming.
                                updateMyLocationMarker(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient), false);

                                LocationRequest mLocationRequest = new LocationRequest();
                                mLocationRequest.setInterval(5000);
                                mLocationRequest.setFastestInterval(5000);
                                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        updateMyLocationMarker(location, false);
                                    }
                                });
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {}
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {}
                    })
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    private void stopListeningLocationUpdates() {
        // Nulling the client, unlike onPause, stops onResume from restarting tracking.
        if(mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        if (mMyLocation != null) {
            mMyLocation.remove();
            mMyLocation = null;
        }
    }
    
    @Override
    public void updateActiveUnit() {

        if (mHandler == null) {
            mHandler = new Handler();
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final long unitId = getArguments().getLong(Constants.UNIT_ID_KEY, 0);
                if (unitId == -1) {
                    mUnit = null;
                    long notificationId = getArguments().getLong(Constants.NOTIFICATION_ID_KEY, -1);
                    if (notificationId == -1) {
                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                            builder.include(entry.getValue().getLatLng());
                        }
                        // With no unit markers the bounds builder has no points and build() throws
                        // IllegalStateException, so the camera stays where it is.
                        try {
                            changeCameraWithMaxZoom(CameraUpdateFactory.newLatLngBounds(builder.build(), getActivity().getResources().getDisplayMetrics().widthPixels,
                                                        getActivity().getResources().getDisplayMetrics().heightPixels, 150), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mActivity != null) {
                        ((MainActivity) mActivity).getFrontMapFragment().closeClusterMenu();
                    }
                } else {
                    Item item = Session.getInstance().getItem(unitId);
                    // An id that does not resolve to a Unit returns without touching mUnit or the
                    // camera.
                    if (item == null || !(item instanceof Unit)) {
                        return;
                    }
                    mUnit = (Unit)item;

                    UnitData.Position position = mUnit.getPosition();
                    if (position != null) {
                        try {
                            changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(), position.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 200);
    }

    @Override
    public boolean isCenterOnAllUnitsMode() {
        return getArguments() != null && getArguments().getLong(Constants.UNIT_ID_KEY, 0) == -1;
    }

    @Override
    public void centerOnUnit(long unitId) {
        Item item = Session.getInstance().getItem(unitId);
        if (item != null) {
            UnitData.Position position = ((Unit)item).getPosition();
            if (position != null) {
                changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(), position.getLongitude()), MAX_MAP_CENTER_ZOOM), true);
                return;
            }
        }
    }

    @Override
    public void setMenuButtonVisibility(final boolean visible) {
        if (mMenuButton != null) {
            mMenuButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void centerMapWithMarkerPadding(LatLng latLng) {
        // The negative bottom offset is half the pin height; with an 80 px pin, bottom padding
        // shrinks by 40 px and the target lands 20 px lower on screen than with the base padding.
        centerMapWithCustomPadding(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
    }

    /**
     * The padding is widened only around the camera call and restored right after, so later camera
     * moves and the map controls use the base padding again.
     */
    public void centerMapWithCustomPadding(final LatLng latLng, final int left, final int top, final int right, final int bottom) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null) {
                        mMap.setPadding(mLeftPadding + left, mTopPadding + top, mRightPadding + right, mBottomPadding + bottom);
                        changeCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM), true);
                        mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
                    }
                }
            });
        }
    }

    /**
     * Same padding handling as centerMapWithCustomPadding, but keeps the current zoom.
     */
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
            Collection<Unit> units = Session.getInstance().getItems(Unit.class);
            if (units != null) {
                for (Unit unit : units) {
                    unit.removeListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon, Item.events.itemDeleted, Item.events.changeName);
                }
            }
            if(mUnitMarkers != null) {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addTimelineEvent(PopupEventEntity entity, int identifier, OnAttachEventListener attachEventListener) {
        if(timelineMapHelper != null) {
            timelineMapHelper.addTimelineEvent(entity, identifier, attachEventListener);
        }
    }

    @Override
    public void removeTimelineEvent(boolean removeAll, int entityHash) {
        if(timelineMapHelper != null) {
            timelineMapHelper.removeTimelineEvent(removeAll, entityHash, true);
        }
    }

    @Override
    public void showTimelineEvent() {
        if(timelineMapHelper != null && timelineMapHelper.getSize() > 0) {
            timelineMapHelper.showMapItems();
        } else if(mUnit != null) {
            centerOnUnit(mUnit.getId());
        }
    }

    @Override
    public void hideTimelineEvent() {
        if(timelineMapHelper != null) {
            timelineMapHelper.hideMapItems();
        }
    }

    @Override
    public void changeTimelineVisibilityStatus(boolean visibilityStatus) {
        isTimelineVisible = visibilityStatus;
    }

    @Override
    public void centerOnEvent(PopupEventEntity entity) {
        if(timelineMapHelper != null) {
            timelineMapHelper.centerOnEvent(entity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMapResources();
        
        if(mTileCache != null){
            try {
                mTileCache.close();
            } catch (IOException e) {}
        }
        
        mDrawTracksQueue.removeCallbacksAndMessages(null);
        mDrawTracksQueue = null;
        mDrawTripsHandler.removeCallbacksAndMessages(null);
        mDrawTripsHandler = null;
        mAlgorithmsWorker.shutdown();
        
        if(mDefaultMapMarker != null){
            if(mDefaultMapMarker instanceof BitmapDrawable){
                ((BitmapDrawable) mDefaultMapMarker).getBitmap().recycle();
            }
            mDefaultMapMarker = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        
        if(mUnitMarkers != null) {
            mUnitMarkers.clear();
        }

        if (mMarkerClusters != null) {
            mMarkerClusters.clear();
        }

        if (mShowScaleLineTimer != null) {
            mShowScaleLineTimer.removeMessages(0);
        }

        if (mMap != null) {
            mMap.clear();
            mMap = null;
        }
    }

    private void setUpMap() {
        // Padding set before the map was ready is applied here; all zeros is the map's default, so
        // it is skipped.
        if (mLeftPadding != 0 || mTopPadding != 0 || mRightPadding != 0 || mBottomPadding != 0) {
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
        }
        initMapLayer(MAP_LAYER_NONE);
        initGeofencesOnMap();
        initMapControls();
        registerMapListener();
    }

    /**
     * With removeFromMap false the entry stays in mUnitMarkers, for callers that remove it
     * themselves.
     */
    private void removeUnit(Unit unit, boolean removeFromMap) {
        try {
            unit.removeListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon, Item.events.itemDeleted, Item.events.changeName);
            if (mUnitMarkers.containsKey(unit)) {
                mUnitMarkers.get(unit).remove();
            }
            
            if (removeFromMap) {
                mUnitMarkers.remove(unit);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A new dialog is built only when none exists or the last one is no longer showing, so
     * repeated calls do not stack dialogs.
     */
    private void showTooManyUnitsAlert() {
        //TODO: dialog manager
        if(mTooManyUnitsAlertDialog == null || (mTooManyUnitsAlertDialog != null && !mTooManyUnitsAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.too_many_units_to_display)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            mTooManyUnitsAlertDialog = builder.create();
            mTooManyUnitsAlertDialog.setCancelable(true);
            mTooManyUnitsAlertDialog.show();
        }
    }

    /**
     * Syncs mUnitMarkers with the session's units: sets the mode from the unit count, drops
     * markers of units no longer present, builds markers for new units, and removes old clusters
     * when the marker map changed, so the markers are drawn again.
     */
    private void initUnitsOnMap() {
        log.error("initUnitsOnMap " + mUnitMarkers.size());

        Collection<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units == null) {
            units = new ArrayList<>();
        }

        //check mode
        if(units.size() > UNITS_NUMBER_ALERT){
            mMapMode = MapMode.RESTRICT;
        } else {
            mMapMode = MapMode.REGULAR;
        }

        // The alert shows once per process through the MemoryCache flag, or again when RESTRICT
        // replaces a mode used earlier.
        if(mMapMode == MapMode.RESTRICT && (!MemoryCache.mapRestrictIconsAlertWasShown || (mInitMapMode != null && mInitMapMode != mMapMode))) {
            showTooManyUnitsAlert();
            MemoryCache.mapRestrictIconsAlertWasShown = true;
        }

        // The hash of the map's string form, built from each entry's toString, is taken before and
        // after the update to decide whether the clusters must be rebuilt.
        final long oldUnitMarkersHash = mUnitMarkers.toString().hashCode();
        boolean showUnitsIcons = false;
        if (Session.getInstance().getCurrUser() != null) {
            showUnitsIcons = Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1").equals("1");
        }

        // The icon size is 60 dp in pixels, as icon change events request it.
        int imageSize = (int) (60 * mDensity);
        synchronized (units) {
            if (mUnitMarkers.size() > 0) {
                // Stale units are collected first and removed after the loop, because removing
                // from the map while iterating its entry set would break the iterator.
                List<Unit> unitsToRemove = new ArrayList<>();
                Iterator<Map.Entry<Unit, UnitMarker>> it = mUnitMarkers.entrySet().iterator();
                Map.Entry<Unit, UnitMarker> entry;
                while (it.hasNext()) {
                    entry = it.next();
                    if (!units.contains(entry.getKey())) {
                        unitsToRemove.add(entry.getKey());
                    }
                    
                }

                //TODO: synchronize?
                for (Unit unit : unitsToRemove) {
                    removeUnit(unit, false);
                    mUnitMarkers.remove(unit);
                }
            }

            // Descriptors are rebuilt on every load from the font bitmaps; if that throws, fixed
            // drawable resources are used instead.
            try {
                mapUnitMotionDescriptor = BitmapDescriptorFactory.fromBitmap(mUnitMotionBitmap);
                mapUnitStopDescriptor = BitmapDescriptorFactory.fromBitmap(mUnitStopBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                mapUnitMotionDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.unit_motion);
                mapUnitStopDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.unit_stop);
            }
            
            for (Unit unit : units) {

                // A unit that already has a marker is skipped only while the mode is unchanged;
                // after a mode switch every unit gets a new marker in the new mode.
                if (mInitMapMode == mMapMode && mUnitMarkers.containsKey(unit)) {
                    continue;
                }
                // The listener is registered even for units without a position, so their first
                // position event creates the marker through the changePosition handler.
                unit.addListener(mUnitEventHandler, Unit.events.changePosition, ItemIcon.events.changeIcon, Item.events.itemDeleted, Item.events.changeName);
                UnitData.Position position = unit.getPosition();
                if (position != null) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());

                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .anchor(.5f, .5f)
                            .flat(position.getSpeed() > 0)
                            .icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);

                    MarkerOptions nameMarkerOptions = null;
                    boolean showDirection = position.getSpeed() > 0;

                    if (mMapMode == MapMode.REGULAR) {
                        nameMarkerOptions = new MarkerOptions().position(latLng).anchor(0.5f, -1.5f).
                                icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.textAsBitmap(unit.getName(), mDensity, mActivity.getResources().getColor(R.color.map_unit_marker_text))));
                    }

                    UnitMarker unitMarker = new UnitMarker(getActivity(), markerOptions, mMovementArrow, nameMarkerOptions);

                    if (showUnitsIcons && mMapMode == MapMode.REGULAR) {
                        Picasso.with(getActivity()).load(unit.getIconUrl(imageSize)).into(unitMarker);
                    }

                    if (showUnitsIcons && mMapMode == MapMode.REGULAR) {
                        if (unit.getCustomProperty("img_rot", "0").equals("1")) {
                            unitMarker.updateDirectionAndVisibility(0, showDirection);
                            unitMarker.setRotation(position.getCourse());
                        } else {
                            unitMarker.updateDirectionAndVisibility(position.getCourse(), showDirection);
                        }
                    } else {
                        unitMarker.setRotation(showDirection ? position.getCourse() : 0);
                    }

                    mUnitMarkers.put(unit, unitMarker);
                }
            }

            // Recorded after the loop, so the next call skips known units unless the mode changes
            // again.
            mInitMapMode = mMapMode;
        }

        // Clearing the clusters matters in ungrouped mode too: showMarkersOrClusters draws markers
        // only when the cluster list is empty.
        if(mUnitMarkers.toString().hashCode() != oldUnitMarkersHash){
            log.error("remove old markers");
            if(mMarkerClusters != null) {
                for (UnitMarkerCluster cluster : mMarkerClusters) {
                    cluster.remove();
                }
                mMarkerClusters.clear();
            }
        }

        if(mEvent == null) {
            showMarkersOrClusters();
        }
    }

    private void initMapControls() {
        // The map's own compass, zoom buttons and location layer are turned off because this
        // fragment draws its own compass, zoom buttons and location marker.
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setMyLocationEnabled(false);
        
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // A cluster of several units opens the cluster menu with their ids and pans to it;
            // otherwise the unit is found by its marker or name label, the drawn event is cleared
            // and the app switches to that unit. Returning true keeps the map's default click
            // behavior from running.
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (mMarkerClusters != null) {
                    for (UnitMarkerCluster cluster : mMarkerClusters) {
                        if (cluster.getMarker().equals(marker) && !cluster.isSingle()) {
                            List<UnitMarker> clusterMarkers = cluster.getUnitMarkers();
                            List<Long> clusterUnitsIds = new ArrayList<>();
                            for (Map.Entry<Unit, UnitMarker> unitMarkerEntry : mUnitMarkers.entrySet()) {
                                if (clusterMarkers.contains(unitMarkerEntry.getValue())) {
                                    clusterUnitsIds.add(unitMarkerEntry.getKey().getId());
                                }
                            }

                            ((MainActivity) getActivity()).openClusterMarkersMenu(cluster.getLatLng(), clusterUnitsIds);
                            centerMapWithCustomPaddingWithoutZooming(cluster.getLatLng(), 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
                            return true;
                        }
                    }
                }

                Unit selectedUnit = null;
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    if ((entry.getValue().getMarker() != null && entry.getValue().getMarker().equals(marker))
                            || (entry.getValue().getNameMarker() != null && entry.getValue().getNameMarker().equals(marker))) {
                        selectedUnit = entry.getKey();
                    }
                }
                if (selectedUnit != null) {
                    clearEventsOnMap();
                    ((MainActivity)getActivity()).closeClusterMarkersMenu();

                    centerMapWithMarkerPadding(marker.getPosition());
                    ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(selectedUnit.getId(), null);
                }

                return true;
            }
        });
    }

    @Override
    public void initMapLayer(final int mapLayer) {

        if(mHandler == null){
            mHandler = new Handler();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                //remove old layer
                if(mTileOverlay != null){
                    mTileOverlay.remove();
                    mTileOverlay = null;
                }

                //remove pre-load layer
                if(mPreloadTileOverlay != null){
                    mPreloadTileOverlay.remove();
                    mPreloadTileOverlay = null;
                }

                //get user
                User user = Session.getInstance().getCurrUser();
                if(user == null || mMap == null){
                    return;
                }

                mMapLayerValue = mapLayer;
                if(mMapLayerValue == MAP_LAYER_NONE){
                    try {
                        // A non-numeric m_ml falls back to 11; a missing one gives the first entry
                        // of mGoogleMapsLayersEntries.
                        mMapLayerValue = Integer.valueOf(user.getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0])));
                    } catch (NumberFormatException e){
                        mMapLayerValue = 11;
                    }
                }


                //build layers
                if(mMapLayerValue == 1 || mMapLayerValue == 4 || mMapLayerValue == 3 || mMapLayerValue == 2){

                    mMap.setMapType(mMapLayerValue);
                    int traffic = Integer.valueOf(user.getCustomProperty("m_mt", "0"));
                    mMap.setTrafficEnabled(traffic != 0);
                } else {
                    mMap.setTrafficEnabled(false);
                    // Tiles are requested at 256 px times the density, so density 2 gives 512 px
                    // tiles; the cache wrapper gets a name per provider.
                    int tileSize = (int) (256 * mDensity);

                    mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                    if(mMapLayerValue == mGoogleMapsLayersEntries[1]){
                        TileProvider tileProvider = new GoogleMapUtils.OpenStreetMapsTileProvider(tileSize);
                        if(mTileCache != null){
                            tileProvider = new CachedTileProvider("openstreet", tileProvider, mTileCache);
                        }
                        mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                    } else if(mMapLayerValue == 21 || mMapLayerValue == 22 || mMapLayerValue == 23){
                        String mapType;
                        switch(mMapLayerValue) {
                            case 22:
                                mapType = "mapbox.satellite";
                                break;
                            case 23:
                                mapType = "mapbox.streets-satellite";
                                break;
                            default:
                                mapType = "mapbox.streets";
                        }
                        TileProvider tileProvider = new GoogleMapUtils.MapBoxTileProvider(mapType, getString(R.string.mapbox_access_token));
                        if(mTileCache != null){
                            tileProvider = new CachedTileProvider(mapType, tileProvider, mTileCache);
                        }
                        mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                    } else {
                        {
                            //low resolution layer to preload tiles
                            TileProvider preloadTileProvider = new GoogleMapUtils.JalberixMapsTileProvider(256, 1);
                            if(mTileCache != null) {
                                preloadTileProvider = new CachedTileProvider("preload_jalberix", preloadTileProvider, mTileCache);
                            }
                            mPreloadTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(preloadTileProvider));
                        }

                        TileProvider tileProvider = new GoogleMapUtils.JalberixMapsTileProvider(tileSize, MapUtils.getDensityConstant(mDensity));
                        if(mTileCache != null) {
                            tileProvider = new CachedTileProvider("jalberix", tileProvider, mTileCache);
                        }
                        mTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                    }
                }
            }
        });
    }
    
    /**
     * Always removes the old overlay first, then adds a new one only when m_ge is "1".
     */
    private void initGeofencesOnMap(){
        removeGeofencesOnMap();

        boolean m_ge = false;
        if (Session.getInstance().getCurrUser() != null) {
            m_ge = Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0").equals("1");
        }

        if(m_ge) {
            showGeofencesOnMap();
        }
    }

    private void removeGeofencesOnMap(){
        if(mGeofencesTileOverlay != null){
            mGeofencesTileOverlay.remove();
        }
    }

    private void showGeofencesOnMap(){
        removeGeofencesOnMap();
        if(mMap != null){
            float density = getResources().getDisplayMetrics().density;
            int tileSize = (int) (256 * density);
            // zIndex 100 keeps geofence tiles above the base layer overlays, which use the default
            // z-index of 0.
            mGeofencesTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().zIndex(100).tileProvider(new GoogleMapUtils.GeofencesTileProvider(tileSize)));
        }
    }
    
    public void setTopMapControlsVisibility(boolean visible) {
        UIUtils.setVisibility(visible, topMapControls);
    }

    @Override
    public void changeUnitNamesVisibilityOnMap(boolean isNeedToShowUnitNames) {
        if(mMapMode == MapMode.RESTRICT) return;
        if(mMarkerClusters == null || mMarkerClusters.size() == 0){
            refreshMarkersOrClusters();
        }

        if(isNeedToShowUnitNames) {
            for (UnitMarkerCluster cluster : mMarkerClusters) {
                if (cluster.isSingle() && cluster.getUnitMarker().getNameMarkerOptions() != null) {
                    Marker nameMarker = mMap.addMarker(cluster.getUnitMarker().getNameMarkerOptions());
                    cluster.getUnitMarker().setNameMarker(nameMarker);
                }
            }
        } else {
            if (mUnitMarkers != null) {
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    entry.getValue().removeName();
                }
            }
        }
    }

    @Override
    public void changeUnitIconsVisibilityOnMap(final boolean isNeedToShowUnitIcons) {
        if(mMapMode == MapMode.RESTRICT) return;
        log.error("changeUnitIconsVisibilityOnMap " + isNeedToShowUnitIcons);


        int imageSize = (int) (60 * mDensity);
        if (isNeedToShowUnitIcons) {
            for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                Unit unit = entry.getKey();
                UnitMarker unitMarker = entry.getValue();
                UnitData.Position position = unit.getPosition();
                if (position != null) {
                    final boolean showDirection = position.getSpeed() > 0;
                    
                    Picasso.with(getActivity())
                            .load(entry.getKey().getIconUrl(imageSize))
                            .into(entry.getValue());
                    
                    if (unit.getCustomProperty("img_rot", "0").equals("1")) {
                        unitMarker.updateDirectionAndVisibility(0, showDirection);
                        unitMarker.setRotation(position.getCourse());
                    } else {
                        unitMarker.setRotation(0);
                        unitMarker.updateDirectionAndVisibility(position.getCourse(), showDirection);
                    }
                }
            }
        } else {
            for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                Unit unit = entry.getKey();
                UnitMarker unitMarker = entry.getValue();
                UnitData.Position position = unit.getPosition();
                if (position != null) {
                    if(mapUnitMotionDescriptor != null && mapUnitStopDescriptor != null) {
                        unitMarker.removeIcon();
                        if(unitMarker.getMarkerOptions(getActivity()) != null) {
                            unitMarker.getMarkerOptions(getActivity()).icon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        }
                        if (unitMarker.getMarker() != null) {
                            unitMarker.getMarker().setIcon(position.getSpeed() > 0 ? mapUnitMotionDescriptor : mapUnitStopDescriptor);
                        }
                        unitMarker.setRotation(position.getSpeed() > 0 ? position.getCourse() : 0);
                    }
                }
            }
        }
    }

    @Override
    public void groupUnitsOnMap(boolean isNeedToGroupUnits) {

        // The old list is kept because groupMarkersIntoClusters assigns a new list to
        // mMarkerClusters; its markers are removed only after the new clusters are built.
        List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;

        if (isNeedToGroupUnits) {
            groupMarkersIntoClusters();

            if (oldMarkerClusters != null) {
                for (UnitMarkerCluster cluster : oldMarkerClusters) {
                    cluster.remove();
                }
                oldMarkerClusters.clear();
            }

            showClustersOnMap();
        } else {
            if (oldMarkerClusters != null) {
                for (UnitMarkerCluster cluster : oldMarkerClusters) {
                    cluster.remove();
                }
                oldMarkerClusters.clear();
            }

            showMarkersOnMap();
        }
    }

    @Override
    public void changeGeofencesVisibility(boolean needToShowGeofences) {
        if(needToShowGeofences){
            showGeofencesOnMap();
        } else {
            removeGeofencesOnMap();
        }
    }

    /**
     * Finds the zoom the update would give by applying it instantly, reading the camera and moving
     * back; above MAX_MAP_CENTER_ZOOM the camera goes to that target at 16 instead. Bounds giving
     * zoom 18.3 end at 16; bounds giving 12 apply unchanged.
     */
    void changeCameraWithMaxZoom(CameraUpdate update, boolean animate) {
        if(checkReady()) {
            CameraPosition initialCameraPosition = mMap.getCameraPosition();
            mMap.moveCamera(update);
            CameraPosition newCameraPosition = mMap.getCameraPosition();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialCameraPosition.target, initialCameraPosition.zoom));
            changeCamera(newCameraPosition.zoom > MAX_MAP_CENTER_ZOOM ?
                    CameraUpdateFactory.newLatLngZoom(newCameraPosition.target, MAX_MAP_CENTER_ZOOM) : update, animate);
        }
    }

    /**
     * Applies the update without the zoom cap.
     */
    void changeCameraWithMaxZoomTest(CameraUpdate update, boolean animate){
        if(checkReady()) {
            changeCamera(update, animate);
        }
    }
    
    /**
     * Every camera move goes through here; before onMapReady the call does nothing.
     */
    void changeCamera(CameraUpdate update, boolean animate){
        if(checkReady()) {
            if(animate){
                mMap.animateCamera(update);
            } else {
                mMap.moveCamera(update);
            }
        }
    }

    private boolean checkReady() {
        return mMap != null;
    }

    private void registerMapListener() {
        // On each camera change: queues a trip redraw if a trip is drawn, redraws the scale line,
        // reclusters after enough zoom change, checks whether the device location left the central
        // area, and updates the zoom buttons.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            // One Matrix kept by the listener and reset by setRotate on each use.
            Matrix matrix = new Matrix();

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                if (mCurrentTripCoordinates != null && mDrawTracksQueue != null) {
                    mDrawTracksQueue.removeMessages(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                    mDrawTracksQueue.sendEmptyMessage(MSG_DRAW_TRACK_ADD_TO_QUEUE);
                }
                if (mScaleLine != null && mScaleLine.getVisibility() == View.VISIBLE) {
                    mScaleLine.invalidate();
                }

                if (mEvent == null && Math.abs(mPrevReclusteringZoom - cameraPosition.zoom) > MIN_ZOOM_CHANGE_FOR_RECLUSTERING) {
                    showMarkersOrClusters();
                }

                if (mGoogleApiClient != null && mLocationButton != null && mLocationButton.getTag() != null && mLocationButton.getTag() instanceof LocationButtonState) {
                    LocationButtonState state = (LocationButtonState) mLocationButton.getTag();
                    if (state.equals(LocationButtonState.TRACKING_AND_FOLLOWING) && mMyLocation != null && mMap != null) {
                        // The screen rectangle from the visible corners is shrunk to its central
                        // 30% per side and rotated by the bearing; mapRect keeps the bounding box
                        // of the rotated rectangle. On a 1000 by 1600 screen the inner box is 300
                        // by 480, so leaving it stops following.
                        Point locationPoint = mMap.getProjection().toScreenLocation(mMyLocation.getPosition());
                        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
                        Point bottomLeft = mMap.getProjection().toScreenLocation(visibleRegion.latLngBounds.southwest);
                        Point topRight = mMap.getProjection().toScreenLocation(visibleRegion.latLngBounds.northeast);

                        RectF screenRect = new RectF(bottomLeft.x, topRight.y, topRight.x, bottomLeft.y);
                        float newWidth = screenRect.width() * .3f;
                        float newHeight = screenRect.height() * .3f;

                        float diffWidthHalf = (screenRect.width() - newWidth) / 2;
                        float diffHeightHalf = (screenRect.height() - newHeight) / 2;

                        RectF innerRect = new RectF(
                                screenRect.left + diffWidthHalf,
                                screenRect.top + diffHeightHalf,
                                screenRect.right - diffWidthHalf,
                                screenRect.bottom - diffHeightHalf);

                        matrix.setRotate(mMap.getCameraPosition().bearing, innerRect.centerX(), innerRect.centerY());
                        matrix.mapRect(innerRect);

                        if (!innerRect.contains(locationPoint.x, locationPoint.y)) {
                            mLocationButton.setText(R.string.icon_center_location);
                            mLocationButton.setTag(LocationButtonState.TRACKING_AT_BACKGROUND);
                        }
                    }
                }

                prepareZoomButtons(cameraPosition.zoom);
            }

        });
    }

    private void prepareZoomButtons(float zoom){
        // Buttons are disabled only at exactly the maximum or minimum zoom level.
        setEnabled(zoomIn, zoom != mMap.getMaxZoomLevel());
        setEnabled(zoomOut, zoom != mMap.getMinZoomLevel());
    }
    
    /**
     * The image turns by 360 minus the bearing around the drawable's center, so a bearing of 90
     * turns it by 270; the MATRIX scale type is what makes the image matrix take effect.
     */
    private void showCompass(CameraPosition cameraPosition) {
        mCompass.setVisibility(View.VISIBLE);
        Matrix matrix = new Matrix();
        mCompass.setScaleType(ImageView.ScaleType.MATRIX);   //required!
        matrix.postRotate((360 - cameraPosition.bearing), mCompass.getDrawable().getBounds().width()/2, mCompass.getDrawable().getBounds().height()/2);
        mCompass.setImageMatrix(matrix);        
    }

    /**
     * Also stops the 10 ms compass polling started by a compass tap.
     */
    private void hideCompass() {
        if(mCompass != null) {
            mCompass.setVisibility(View.INVISIBLE);
        }
        if (mUpdateCompassHandler != null) {
            mUpdateCompassHandler.removeMessages(0);
        }
    }

    @Override
    public void drawEvent(final Event event) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mMap == null){
                        return;
                    }
                    
                    clearStay(false);
                    clearTrip(false);

                    if (event.state == Event.STATE_TRIP && event.trackCoordinates != null && event.trackCoordinates.size() > 0) {
                        mCurrentTripCoordinates = event.trackCoordinates.getGoogleList();
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(new LatLng(event.trackCoordinates.getMinLat(), event.trackCoordinates.getMinLon()));
                        builder.include(new LatLng(event.trackCoordinates.getMaxLat(), event.trackCoordinates.getMaxLon()));
                        // The camera update is stored in the event so setMapPadding can replay it
                        // after the padding changes.
                        event.cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), getActivity().getResources().getDisplayMetrics().widthPixels,
                                                        getActivity().getResources().getDisplayMetrics().heightPixels, 100);

                        mEvent = event;

                        changeCameraWithMaxZoom((CameraUpdate) event.cameraUpdate, true);

                        redrawTrip();
                    } else if (event.state == Event.STATE_PARKING || event.state == Event.STATE_NOTIFICATION || event.state == Event.STATE_LLS) {
                        // Event points store latitude in y and longitude in x.
                        LatLng latLng = new LatLng(event.from.y, event.from.x);
                        event.cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, MAX_MAP_CENTER_ZOOM);

                        changeCamera((CameraUpdate) event.cameraUpdate, true);

                        mEvent = event;

                        mStay = mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(getMarkerDrawableFromFont(35, R.string.icon_map_pin, R.color.map_pin_icon).getBitmap())));

                        hideShowMarkers(false);
                    }
                }
            }, 300);
        }
    }

    /**
     * The main thread reads the tolerance, zoom and visible bounds, then the worker simplifies or
     * takes the cached result, clips long tracks, places start and finish markers once, and asks
     * mDrawTripsHandler to draw.
     */
    public void redrawTrip() {
        if (mCurrentTripCoordinates != null && mCurrentTripCoordinates.size() > 0) {
            final double tolerance = getTolerance();

            // Padding is set to zero only while reading the visible region, so clipping covers the
            // whole screen rather than the padded part.
            mMap.setPadding(0, 0, 0, 0);
            final LatLngBounds visibleRegionBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
            final float mCurrentZoom = mMap.getCameraPosition().zoom;
            // The worker keeps this trip's points and cache: clearTrip drops them rather than
            // emptying them, and a worker whose trip was cleared meanwhile draws nothing.
            final List<LatLng> tripCoordinates = mCurrentTripCoordinates;
            final Map<Integer, List<LatLng>> simplifyCache = mSimplifyCache;
            mAlgorithmsWorker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<LatLng> drawPoints;
                        // Simplified tracks are cached per rounded zoom, so zoom 11.6 and 12.4
                        // share key 12. Each trip has its own cache, so a new trip never reuses
                        // an old entry.
                        if (simplifyCache.get(Math.round(mCurrentZoom)) == null) {
                            try{
                                drawPoints = DouglasPeuckerReducer.simplify(tripCoordinates, tolerance);
                            }catch(Exception e){
                                e.printStackTrace();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                                return;
                            } catch(StackOverflowError e){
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
                        // If the trip was cleared or replaced while simplifying, this result is
                        // dropped so it cannot overwrite the new trip.
                        if (tripCoordinates != mCurrentTripCoordinates) {
                            return;
                        }

                        // Clipping uses the bounds read for this redraw, so a pan alone re-clips a
                        // cached simplified track.
                        if (drawPoints.size() > ACCEPTABLE_POINTS_NUMBER) {
                            mTrip = CohenSutherlandClipper.clipBounds(visibleRegionBounds, drawPoints);
                        } else {
                            mTrip = new ArrayList<>();
                            mTrip.add(new ArrayList<>(drawPoints));
                        }

                        // Start and finish come from the simplified list, which is not empty here
                        // since the trip had at least one point.
                        final LatLng startPoint = drawPoints.get(0);
                        final LatLng finishPoint = drawPoints.get(drawPoints.size() - 1);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Markers are added once per trip; the trip check on the main
                                // thread drops a result whose trip was cleared after the worker
                                // finished.
                                if (mPolylineMarkers.size() > 0 || tripCoordinates != mCurrentTripCoordinates) {
                                    return;
                                }
                                Marker startPointMarker, finishPointMarker;
                                    try {
                                        startPointMarker = mMap.addMarker(new MarkerOptions()
                                                .anchor(0.0f, 1.0f)
                                                .position(startPoint)
                                                .icon(BitmapDescriptorFactory.fromBitmap(mTrackStartBitmap)));
                                        finishPointMarker = mMap.addMarker(new MarkerOptions()
                                                .anchor(0.0f, 1.0f)
                                                .position(finishPoint)
                                                .icon(BitmapDescriptorFactory.fromBitmap(mTrackEndBitmap)));
                                    } catch(Exception e){
                                        e.printStackTrace();
                                        startPointMarker = mMap.addMarker(new MarkerOptions().position(startPoint)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_start)));
                                        finishPointMarker = mMap.addMarker(new MarkerOptions().position(finishPoint)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_end)));
                                    }
                                mPolylineMarkers.add(startPointMarker);
                                mPolylineMarkers.add(finishPointMarker);
                            }
                        });

                        if (mDrawTripsHandler != null) {
                            mDrawTripsHandler.removeMessages(MSG_DRAW_TRACK_REQUEST);
                            mDrawTripsHandler.sendEmptyMessage(MSG_DRAW_TRACK_REQUEST);
                        }

                        // Posts removal of the unit clusters, so only the trip stays on the map.
                        hideShowMarkers(false);
                    }catch(Exception e){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * showMarkers true redraws the unit markers after the trip is gone; clearMapResources and
     * drawEvent pass false.
     */
    private void clearTrip(boolean showMarkers) {
        try {
            if (mPolylineCache != null) {
                for (Polyline p : mPolylineCache) {
                    p.remove();
                }
                mPolylineCache.clear();
            }

            mCurrentTripCoordinates = null;
            mSimplifyCache = new ConcurrentHashMap<>();

            if (mPolylineMarkers != null) {
                for (Marker marker : mPolylineMarkers) {
                    marker.remove();
                }
                mPolylineMarkers.clear();
            }

            if (showMarkers) {
                hideShowMarkers(true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes only the pin; mEvent is reset by clearEventsOnMap.
     */
    private void clearStay(boolean showMarkers) {
        try {
            if (mStay != null) {
                mStay.remove();
                mStay = null;
            }
            if (showMarkers) {
                hideShowMarkers(true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void clearEventsOnMap() {
        if (mMap != null && mEvent != null) {
            if (mEvent.state == Event.STATE_PARKING || mEvent.state == Event.STATE_NOTIFICATION || mEvent.state == Event.STATE_LLS) {
                clearStay(true);
            } else if (mEvent.state == Event.STATE_TRIP) {
                clearTrip(true);
            }

            mEvent = null;
        }
    }

    @Override
    public void centerOnUnit(LatLng latLng, boolean needZoomMap) {
        clearEventsOnMap();
        if(needZoomMap) {
            centerMapWithCustomPadding(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        } else {
            centerMapWithCustomPaddingWithoutZooming(latLng, 0, 0, 0, -mDefaultMapMarker.getIntrinsicHeight() / 2);
        }
    }

    /**
     * Adds empty polylines until the cache holds at least size entries and returns the whole
     * cache, which can be longer; callers use the first size entries.
     */
    private List<Polyline> getPolylines(int size) {
        if (size > mPolylineCache.size()) {
            int s = size - mPolylineCache.size();
            for (int i = 0; i < s; i++) {
                Polyline p = mMap.addPolyline(new PolylineOptions()
                                .zIndex(107)
                                .color(getResources().getColor(R.color.map_track_color))
                                .addAll(new ArrayList<LatLng>())
                );
                mPolylineCache.add(p);
            }
        }

        return mPolylineCache;
    }

    /**
     * Surplus polylines are emptied rather than removed so a later redraw with more segments can
     * reuse them.
     */
    private void clearUnusedPolylines(List<Polyline> trashPolylines) {
        for (Polyline p : trashPolylines) {
            p.setPoints(new ArrayList<LatLng>());
        }
    }

    @SuppressWarnings("deprecation")
    double getTolerance() {
        Projection projection = mMap.getProjection();
        LatLng first = projection.fromScreenLocation(new Point(0, 0));
        LatLng second = projection.fromScreenLocation(new Point(5, 5));
        return Math.max(Math.abs(second.latitude - first.latitude), Math.abs(second.longitude - first.longitude));
    }

    /**
     * Posted because redrawTrip calls it from the worker thread. Hiding removes and empties the
     * clusters, which also lets showMarkersOrClusters draw them again later in ungrouped mode.
     */
    private void hideShowMarkers(final boolean show) {
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (show) {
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
     * Fades the alpha over 700 ms and sets the visibility only when the fade ends; each call
     * replaces the previous end listener.
     */
    private void showHideScaleLine(final boolean show){
        if(mScaleLine != null) {
            int animTime = 700;
            mScaleLine.animate().setDuration(animTime).alpha(show?1:0).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mScaleLine.setVisibility(show?View.VISIBLE:View.INVISIBLE);
                        }
                    }
            );
        }
    }

    private void showMarkersOrClusters(){

        log.error("showMarkersOrClusters");

        boolean groupUnitsIntoClusters = false;
        if (Session.getInstance().getCurrUser() != null) {
            groupUnitsIntoClusters = Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0").equals("1");
        }

        if (groupUnitsIntoClusters) {

            List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;
            //create clusters
            groupMarkersIntoClusters();

            //compare with old clusters
            if (clustersAreEqual(oldMarkerClusters, mMarkerClusters)) {
                mMarkerClusters = oldMarkerClusters;
            } else {
                //remove old clusters
                try {
                    log.error(oldMarkerClusters != null ? ("remove old markers " + oldMarkerClusters.size()): "");
                    if (oldMarkerClusters != null) {
                        for (UnitMarkerCluster oldCluster : oldMarkerClusters) {
                            oldCluster.remove();
                        }
                        oldMarkerClusters.clear();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                //display new clusters
                showClustersOnMap();

            }

        } else {
            if(mMarkerClusters == null || mMarkerClusters.size() == 0) {
                showMarkersOnMap();
            }
        }
    }

    /**
     * Unlike showMarkersOrClusters, always removes what is shown and draws it again, so changed
     * icons, names and new units appear.
     */
    public void refreshMarkersOrClusters(){

        boolean groupUnitsIntoClusters = false;
        if (Session.getInstance().getCurrUser() != null) {
            groupUnitsIntoClusters = Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0").equals("1");
        }

        if(groupUnitsIntoClusters){

            List<UnitMarkerCluster> oldMarkerClusters = mMarkerClusters;
            //create clusters
            groupMarkersIntoClusters();

            if (oldMarkerClusters != null) {
                for (UnitMarkerCluster oldCluster : oldMarkerClusters) {
                    oldCluster.remove();
                }
                oldMarkerClusters.clear();
            }

            //display new clusters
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

    private boolean clustersAreEqual(List<UnitMarkerCluster> oldClusters, List<UnitMarkerCluster> newClusters) {
        // Null lists or different sizes count as unequal. Both lists are sorted in place, then the
        // unit marker lists are compared pair by pair, which also depends on the order inside each
        // cluster.
        if(oldClusters != null && newClusters != null && oldClusters.size() == newClusters.size()) {

            Collections.sort(oldClusters, mClustersComparator);
            Collections.sort(newClusters, mClustersComparator);

            for(int i = 0; i < oldClusters.size(); i++) {
                if(!oldClusters.get(i).getUnitMarkers().equals(newClusters.get(i).getUnitMarkers())) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Orders clusters by the case-insensitive string of their first unit marker; each cluster must
     * hold at least one marker.
     */
    private Comparator mClustersComparator = new Comparator<UnitMarkerCluster>() {
        @Override
        public int compare(UnitMarkerCluster lhs, UnitMarkerCluster rhs) {
            return String.CASE_INSENSITIVE_ORDER.compare(lhs.getUnitMarkers().get(0).toString(), rhs.getUnitMarkers().get(0).toString());
        }
    };

    private void groupMarkersIntoClusters() {
        // Without a map or camera nothing changes and mMarkerClusters keeps its old list. At zoom
        // 15 or more every unit gets its own cluster; below that DistanceBasedAlgorithm groups
        // them for the current zoom.
        if (mMap != null && mMap.getCameraPosition() != null) {
            mLastReclusteringTime = System.currentTimeMillis();
            mPrevReclusteringZoom = mMap.getCameraPosition().zoom;
            mMarkerClusters = new ArrayList<>();

            if(mPrevReclusteringZoom >= 15){
                for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
                    mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
                }
            } else {
                mMarkerClusters = DistanceBasedAlgorithm.groupMarkersIntoClusters(mUnitMarkers.values(), mMap.getCameraPosition().zoom, mRawClusterBitmap, mDensity);
            }
        }
    }

    /**
     * Ungrouped display: one single cluster per unit marker, then added to the map.
     */
    private void showMarkersOnMap() {
        mMarkerClusters = new ArrayList<>();
        for (Map.Entry<Unit, UnitMarker> entry : mUnitMarkers.entrySet()) {
            mMarkerClusters.add(new UnitMarkerCluster(entry.getValue(), mRawClusterBitmap, mDensity));
        }
        showClustersOnMap();
    }

    private void showClustersOnMap() {
        // Adds a map marker for each cluster; name labels are added only for single clusters, only
        // when m_un is "1" and only when the unit has label options, which RESTRICT mode never
        // builds.
        if (mMarkerClusters != null) {
            log.error("add new markers " + mMarkerClusters.size());
            boolean showUnitNames = false;

            if (Session.getInstance().getCurrUser() != null) {
                showUnitNames = Session.getInstance().getCurrUser().getCustomProperty("m_un", "1").equals("1");
            }

            for (UnitMarkerCluster cluster : mMarkerClusters) {
                MarkerOptions markerOptions = cluster.getMarkerOptions(getActivity());
                Marker marker = mMap.addMarker(markerOptions);
                cluster.setClusterMarker(marker);

                if (showUnitNames && cluster.isSingle() && cluster.getUnitMarker().getNameMarkerOptions() != null) {
                    Marker nameMarker = mMap.addMarker(cluster.getUnitMarker().getNameMarkerOptions());
                    cluster.getUnitMarker().setNameMarker(nameMarker);
                }
            }
        }
    }

    public void updateClusterMenu() {
        // Refreshes the cluster menu only while the front map fragment is visible.
        if (((MainActivity) getActivity()).getFrontMapFragment() != null && ((MainActivity) getActivity()).getFrontMapFragment().isVisible()) {
            ((MainActivity) getActivity()).getFrontMapFragment().update();
        }
    }

    private BitmapDrawable getMarkerDrawableFromFont(int heightDp, int iconSymbolRes, int colorRes) {
        return getMarkerDrawableFromFont(heightDp, iconSymbolRes, colorRes, false);
    }

    /**
     * Draws one glyph of the icon font centered into a bitmap 10% larger than its text bounds;
     * bounds of 40 by 50 give 44 by 55, and the baseline sits at 55 - (55 - 50) / 2 - descent,
     * with integer division. The border is a 4 px white stroke drawn first, with the fill drawn
     * over it.
     */
    private BitmapDrawable getMarkerDrawableFromFont(int heightDp, int iconSymbolRes, int colorRes, boolean drawBorder) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(colorRes));
        paint.setTextSize(UIUtils.dpToPx(heightDp));
        paint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/wialon_icons_font.ttf"));
        paint.setTextAlign(Paint.Align.CENTER);

        String iconSymbol = getString(iconSymbolRes);

        Rect rect = new Rect();
        paint.getTextBounds(iconSymbol, 0, iconSymbol.length(), rect);

        Bitmap bm = Bitmap.createBitmap((int)(rect.width() * 1.1f), (int)(rect.height() * 1.1f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        
        if(drawBorder){
            Paint borderPaint = new Paint();
            borderPaint.setTextSize(UIUtils.dpToPx(heightDp));
            
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(4f);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setAntiAlias(true);
            
            borderPaint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/wialon_icons_font.ttf"));
            borderPaint.setTextAlign(Paint.Align.CENTER);
            
            canvas.drawText(iconSymbol, bm.getWidth()/2, bm.getHeight() - (bm.getHeight() - rect.height())/2 - paint.descent(), borderPaint);
        } 
        
        canvas.drawText(iconSymbol, bm.getWidth()/2, bm.getHeight() - (bm.getHeight() - rect.height())/2 - paint.descent(), paint);

        return new BitmapDrawable(getResources(), bm);
    }

    /**
     * Same glyph drawing with a color value instead of a color resource, and without a border.
     */
    private BitmapDrawable getMarkerDrawableFromFontColor(int heightDp, int iconSymbolRes, int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(UIUtils.dpToPx(heightDp));
        paint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/wialon_icons_font.ttf"));
        paint.setTextAlign(Paint.Align.CENTER);

        String iconSymbol = getString(iconSymbolRes);

        Rect rect = new Rect();
        paint.getTextBounds(iconSymbol, 0, iconSymbol.length(), rect);

        Bitmap bm = Bitmap.createBitmap((int)(rect.width() * 1.1f), (int)(rect.height() * 1.1f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        canvas.drawText(iconSymbol, bm.getWidth()/2, bm.getHeight() - (bm.getHeight() - rect.height())/2 - paint.descent(), paint); //paint.descent() to make central alignment

        return new BitmapDrawable(getResources(), bm);
    }

    /**
     * Dims and disables together, so a disabled button also looks faded.
     */
    private void setEnabled(View view, boolean enabled){
        view.setAlpha(enabled ? 1.0f : ZOOM_BUTTONS_ALPHA);
        view.setEnabled(enabled);
    }
    
    /**
     * Animates one zoom level in; the camera listener then updates the enabled state of both
     * buttons.
     */
    private class ZoomInClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        }
    }

    /**
     * Animates one zoom level out; the camera listener then updates the enabled state of both
     * buttons.
     */
    private class ZoomOutClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        }
    }

    /**
     * Builds a new array from the current paddings on each call, so the timeline helper sees
     * values changed later by setMapPadding.
     */
    private class PaddingGetter implements TimelineMapHelper.PaddingsGetter{

        @Override
        public int[] getPaddings() {
            return new int[]{mLeftPadding, mTopPadding, mRightPadding, mBottomPadding};
        }
    }
}
