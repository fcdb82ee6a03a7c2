package com.jalberix.wialon_client.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.adapters.SlidingMenuAdapter;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.ui.fragments.ClusterMenuFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxFragment;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.MonitoringUnitsUtils;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.List;

/**
 * The launcher: signs in with the auth hash handed in the intent, else with the one kept on the
 * active account, subscribes the monitored units and shows them. A drawer leads to the screens.
 */
public class MainActivity extends AppCompatActivity {
    private final EventsService mEventsService = new EventsService();
    private DrawerLayout mDrawerLayout;
    private SlidingMenuAdapter mMenuAdapter;
    private ClusterMenuFragment mFrontMapFragment;
    /** The drawer's badge follows the unread notifications. */
    private final NotificationsDbHelper.NotificationsObserver mNotificationsObserver = new NotificationsDbHelper.NotificationsObserver() {
        @Override
        public void onChange() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMenuAdapter.refreshNotificationCount();
                }
            });
        }
    };
    /** Log out: ends the session (which stops the polling), stops the events service, closes the app. */
    private final Runnable mSignOut = new Runnable() {
        @Override
        public void run() {
            mEventsService.stopUpdatingUnitsStates();
            Session.getInstance().logout(new ResponseHandler());
            finish();
        }
    };
    /** The map engine, BuildConfig.MAPS_API ("Google", else Mapbox); a test may choose the other. */
    public static String mapsApi = BuildConfig.MAPS_API;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView menuList = (ListView) findViewById(R.id.menu_list);
        mMenuAdapter = new SlidingMenuAdapter(this);
        menuList.setAdapter(mMenuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onMenuItemClick(position);
            }
        });
        mFrontMapFragment = (ClusterMenuFragment) getFragmentManager().findFragmentById(R.id.front_map_container);
        if (mFrontMapFragment == null) {
            mFrontMapFragment = new ClusterMenuFragment();
            getFragmentManager().beginTransaction().add(R.id.front_map_container, mFrontMapFragment).hide(mFrontMapFragment).commit();
        }
        NotificationsDbHelper.getInstance(this).addObserver(mNotificationsObserver);
        if (!"Google".equals(mapsApi)) {
            MapboxFragment.checkExternalServiceUri();
        }
        Session.getInstance().initSession(BuildConfig.SDK_URL);
        signIn();
    }

    @Override
    protected void onDestroy() {
        NotificationsDbHelper.getInstance(this).removeObserver(mNotificationsObserver);
        super.onDestroy();
    }

    /** A tapped push notification reaches the running activity: shown once it has resumed. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (Session.getInstance().getCurrUser() != null) {
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    showPushedNotification();
                }
            });
        }
    }

    private void signIn() {
        String authHash = getIntent().getStringExtra(Constants.WIALON_AUTH_HASH_KEY);
        if (authHash == null) {
            Account account = WialonAccountGeneral.getAppActiveAccount(this, getString(R.string.wialon_account_type));
            authHash = account != null ? AccountManager.get(this).getUserData(account, Constants.WIALON_AUTH_HASH_KEY) : null;
        }
        if (TextUtils.isEmpty(authHash)) {
            UIUtils.showErrorDialog(this, R.string.login_error);
            return;
        }
        Session.getInstance().loginAuthHash(authHash, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                subscribeMonitoringUnits();
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                showLoginError();
            }
        });
    }

    /**
     * Adds the units kept in the user's m_monu to the session, then starts the updates.
     */
    private void subscribeMonitoringUnits() {
        UpdateSpec spec = new UpdateSpec();
        spec.setMode(1);
        spec.setType("col");
        spec.setData(MonitoringUnitsUtils.getMonitoringUnits(Session.getInstance().getCurrUser()));
        spec.setFlags(MemoryCache.unitsUpdateDataFlags);
        Session.getInstance().updateDataFlags(new UpdateSpec[]{spec}, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Session.getInstance().startPolling();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNewSession();
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                showLoginError();
            }
        });
    }

    private void showLoginError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.showErrorDialog(MainActivity.this, R.string.login_error);
            }
        });
    }

    private void onNewSession() {
        mEventsService.setUpdateUnits();
        mMenuAdapter.refreshNotificationCount();
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof SessionHandler) {
                ((SessionHandler) fragment).onNewSession();
            }
        }
        if (getFragmentManager().findFragmentById(R.id.content) == null) {
            switchContent(new UnitsFragment(), false);
        }
        registerForPush();
        showPushedNotification();
    }

    /**
     * With Play services, this device's push registration id (a new one when none is kept or the
     * app was updated) goes to the user's mobile apps: the entry of the kept id takes a new id, else
     * the device's entry is added (or updated when the user has it).
     */
    private void registerForPush() {
        if (!PushUtils.checkPlayServices(this)) {
            return;
        }
        final Context context = getApplicationContext();
        final String keptId = PushUtils.getRegistrationId(context);
        ResponseHandler addPushApp = new ResponseHandler() {
            @Override
            public void onSuccess(String id) {
                User user = Session.getInstance().getCurrUser();
                if (!id.equals(keptId) && user != null && PushUtils.getUserApp(user, keptId) != null) {
                    PushUtils.updateUserPushAppIfNeeded(keptId, id);
                } else {
                    PushUtils.addPushAppToWialonUser(context, id);
                }
            }
        };
        if (keptId.isEmpty() || !PushUtils.isRegistrationIdValid(context)) {
            PushUtils.registerInBackground(context, addPushApp);
        } else {
            addPushApp.onSuccess(keptId);
        }
    }

    /**
     * A tapped push notification (notification_id_key, unit_id_key in the intent): the unit's map
     * with its panel and, over them, the notification; once.
     */
    private void showPushedNotification() {
        long notificationId = getIntent().getLongExtra(Constants.NOTIFICATION_ID_KEY, -1);
        if (notificationId == -1) {
            return;
        }
        getIntent().removeExtra(Constants.NOTIFICATION_ID_KEY);
        switchToUnitAtMapAndSecondaryMenu(getIntent().getLongExtra(Constants.UNIT_ID_KEY, -1), BaseHeaderFragment.HeaderType.BACK_TITLE_MAP);
        // the map shows the panel as it resumes, and the panel drops any preview as it shows
        getFragmentManager().executePendingTransactions();
        Fragment preview = new NotificationPreviewFragment();
        Bundle args = new Bundle();
        args.putLong(Constants.NOTIFICATION_ID_KEY, notificationId);
        preview.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.notification_preview, preview, NotificationPreviewFragment.class.getName()).commitAllowingStateLoss();
    }

    private void onMenuItemClick(int position) {
        if (position == 0) {
            switchContent(new UnitsFragment(), false);
        } else if (position == 1) {
            switchToMap();
        } else if (position == 2) {
            switchContent(new NotificationsFragment(), false);
        } else if (position == 3) {
            UIUtils.showSameRemoteAppsDialog(this, mSignOut, true);
        } else if (position == mMenuAdapter.getFeedBackIndex()) {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + BuildConfig.FEEDBACK_EMAIL));
            mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            startActivity(Intent.createChooser(mail, getString(R.string.feedback)));
        } else if (position == mMenuAdapter.getHelpIndex()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.HELP_URL)));
        }
        mDrawerLayout.closeDrawers();
    }

    /**
     * Map row: the map of all units, GoogleMapFragment or MapboxFragment per BuildConfig.MAPS_API.
     */
    private void switchToMap() {
        switchContent(createMapFragment(-1), false);
    }

    public ClusterMenuFragment getFrontMapFragment() {
        return mFrontMapFragment;
    }

    public void showFrontMapFragment() {
        getFragmentManager().beginTransaction().show(mFrontMapFragment).commitAllowingStateLoss();
    }

    /** Not when a map has taken over (in a replace the new map resumes before the old one pauses). */
    public void hideFrontMapFragment() {
        BaseMapFragment map = getMapFragment();
        if (map == null || !map.isResumed()) {
            getFragmentManager().beginTransaction().hide(mFrontMapFragment).commitAllowingStateLoss();
        }
    }

    /** The units of a tapped cluster, over the map (the map pans to the cluster itself). */
    public void openClusterMarkersMenu(LatLng position, List<Long> unitIds) {
        mFrontMapFragment.openClusterMenu(unitIds);
    }

    public void closeClusterMarkersMenu() {
        mFrontMapFragment.closeClusterMenu();
    }

    /** Whether a swipe from the edge opens the drawer (off on the map, which takes the swipes). */
    public void setMenuTouchModeEnabled(boolean enabled) {
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Shows the unit on the map with its panel: the panel (created once, hidden while no map of a
     * unit shows) takes the unit id and header type (null keeps the panel's), and a map of that
     * unit comes in over the current screen, which back returns to. The map shows the panel when
     * it resumes.
     */
    public void switchToUnitAtMapAndSecondaryMenu(long unitId, BaseHeaderFragment.HeaderType headerType) {
        SecondaryMenuFragment menu = getSecondaryMenuFragment();
        Bundle args = menu != null ? menu.getArguments() : new Bundle();
        args.putLong(Constants.UNIT_ID_KEY, unitId);
        if (headerType != null) {
            args.putString("key_header_type", headerType.name());
        }
        if (menu == null) {
            menu = new SecondaryMenuFragment();
            menu.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.secondary_menu, menu).hide(menu).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
        menu.updateActiveUnit();
        switchContent(createMapFragment(unitId), true);
    }

    /** The map of a unit, or of all units (-1): GoogleMapFragment or MapboxFragment per BuildConfig.MAPS_API. */
    private BaseMapFragment createMapFragment(long unitId) {
        BaseMapFragment map = "Google".equals(mapsApi) ? new GoogleMapFragment() : new MapboxFragment();
        Bundle args = new Bundle();
        args.putLong(Constants.UNIT_ID_KEY, unitId);
        map.setArguments(args);
        return map;
    }

    public SecondaryMenuFragment getSecondaryMenuFragment() {
        return (SecondaryMenuFragment) getFragmentManager().findFragmentById(R.id.secondary_menu);
    }

    public void setSecondaryMenuVisibility(boolean visible) {
        SecondaryMenuFragment menu = getSecondaryMenuFragment();
        BaseMapFragment map = getMapFragment();
        // a unit's map that shows again (back) brings the panel back to its unit
        long unitId = map != null ? map.getArguments().getLong(Constants.UNIT_ID_KEY, -1) : -1;
        if (menu != null && visible && unitId != -1 && unitId != menu.getArguments().getLong(Constants.UNIT_ID_KEY)) {
            menu.getArguments().putLong(Constants.UNIT_ID_KEY, unitId);
            menu.updateActiveUnit();
        }
        // a unit's map that has taken over keeps the panel (it resumed before the old map paused)
        if (menu != null && visible && menu.isVisible()) {
            // the panel stays for a unit's map that takes over from another: the new map takes its paddings
            menu.forceUpdateMapPaddings();
        } else if (menu != null && (visible || map == null || !map.isResumed() || map.isCenterOnAllUnitsMode())) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            (visible ? transaction.show(menu) : transaction.hide(menu)).commitAllowingStateLoss();
        }
    }

    /** The map that shows, if the screen is one. */
    private BaseMapFragment getMapFragment() {
        Fragment content = getFragmentManager().findFragmentById(R.id.content);
        return content instanceof BaseMapFragment ? (BaseMapFragment) content : null;
    }

    /** The map's paddings around the panel and its header; -1 keeps a side. */
    public void setMapPadding(int left, int top, int right, int bottom, boolean updateCamera) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.setMapPadding(left, top, right, bottom, updateCamera);
        }
    }

    public void centerOnUnit(LatLng latLng, boolean needZoomMap) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.centerOnUnit(latLng, needZoomMap);
        }
    }

    public void centerOnUnit(long unitId) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.centerOnUnit(unitId);
        }
    }

    /** A fully opened panel goes back to Opened, so that the map shows. */
    public void collapseBottomMenu() {
        SecondaryMenuFragment menu = getSecondaryMenuFragment();
        if (menu != null) {
            menu.collapseBottomMenu();
        }
    }

    public void changeTimelineVisibility(boolean visible) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.changeTimelineVisibilityStatus(visible);
        }
    }

    public void drawEvent(Event event) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.drawEvent(event);
        }
    }

    public void clearEventsOnMap() {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.clearEventsOnMap();
        }
    }

    /** The listener hears whether the event was drawn; with no map it hears at once that it was not. */
    public void addTimelineEvent(PopupEventEntity entity, int identifier, OnAttachEventListener listener) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.addTimelineEvent(entity, identifier, listener);
        } else {
            listener.onEventAttached(false);
        }
    }

    public void removeTimelineEvent(boolean removeAll, int entityHash) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.removeTimelineEvent(removeAll, entityHash);
        }
    }

    public void showTimelineEvents() {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.showTimelineEvent();
        }
    }

    public void hideTimelineEvent() {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.hideTimelineEvent();
        }
    }

    public void centerOnEvent(PopupEventEntity entity) {
        BaseMapFragment map = getMapFragment();
        if (map != null) {
            map.centerOnEvent(entity);
        }
    }

    public void switchContent(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public void switchToUnitNotifications(TabListAdapter.TabListItem unit, BaseHeaderFragment.HeaderType headerType) {
        switchContent(NotificationsFragment.create(unit, headerType), true);
    }

    public void toggleMenu(View view) {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public EventsService getEventsService() {
        return mEventsService;
    }

    /**
     * Closes the drawer, else goes back to the previous screen, else leaves.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
