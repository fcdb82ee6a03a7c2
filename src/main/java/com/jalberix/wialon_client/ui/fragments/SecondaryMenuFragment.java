/*
 * Shows the selected unit as a sliding panel over the map: a swipeable header with name, icon,
 * address and status badges, and a tabbed pager of unit pages (info, events and, when the
 * session's version allows, a timeline). setContent builds the views and tabs, and
 * updateActiveUnit binds the unit named by the fragment arguments. Unit, session-server,
 * command-change and notification-database callbacks all funnel into updateUnitInfoAtUi or
 * updateUnitInfoExtraAtUi on the UI thread. onHiddenChanged registers these listeners when the
 * fragment is shown and removes them when it is hidden, and the panel and header heights are
 * pushed to MainActivity as map padding.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.services.EventServiceHandler;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitEventsFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.ui.views.SlidingUpLayout;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData.Position;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Being a SessionHandler means onNewSession is called when a session starts; it rebinds the unit,
 * restarts unit-state polling and adds or drops the timeline tab to match the session's version.
 */
public class SecondaryMenuFragment extends BaseHeaderFragment implements SessionHandler {
    /**
     * Argument flag: when true, the header's swipe menu is opened once the panel content has been
     * laid out for the first time.
     */
    public static final String KEY_KEEP_SWIPE_MENU_OPEN = "KEY_KEEP_SWIPE_MENU_OPEN";
    /**
     * Argument key for the saved SlidingUpLayout state ordinal; it is written into the fragment
     * arguments, not the saved-state bundle, so it survives for as long as the arguments do.
     */
    private final static String KEY_SLIDING_PANEL_STATE = "key_sliding_panel_state";
    /**
     * Pager and tab indexes; they match the order in which setContent adds the tabs, and the
     * timeline index exists only when that third tab was added.
     */
    public static final int TAB_INFO_POSITION = 0;
    public static final int TAB_EVENTS_POSITION = 1;
    public static final int TAB_TIMELINE_POSITION = 2;

    /**
     * True until the first layout pass of the back view; the first pass opens the panel to Opened
     * instead of restoring a saved state.
     */
    private boolean mIsFirstTimeLoaded = true;
    /**
     * Set once the panel content has been laid out; updateActiveUnit closes the swipe menu only
     * after this, so it never toggles a header that has not been measured.
     */
    private boolean mSwipeMenuInitialized;


    /**
     * Icon size in pixels requested from the unit's icon URL.
     */
    private int mImageSize;
    private SlidingUpLayout mSlidingUpLayout;
    private ViewGroup mSlidingUpPanelHeader;
    private ViewGroup mSlidingUpPanel;
    private Unit mUnit;
    private ViewGroup mBackView;
    private TextView mLocatorButton;
    private TextView mNotificationsButton;
    private TextView mCommandButton;
    private DateFormat mTimeFormat;
    /**
     * Static, so every instance shares the values last loaded by setContent; they are read when
     * formatting durations, start times and distances.
     */
    private static int mMetricColor;
    private static String[] intervalPhrases;
    private ViewGroup mPanelContent;
    private int mSlidingPanelHeaderHeight;
    private Bitmap mListMotion;
    private Bitmap mListParking;
    private TextView mReportButton;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;


    /**
     * Unit events that trigger a full header refresh through mUnitEventHandler; the same array is
     * used to add and to remove the listener, so both calls cover the same events.
     */
    private static Enum[] handlingUnitsEvents = new Enum[]{
            (Unit.events.changePosition),
            (Item.events.changeName),
            (ItemIcon.events.changeIcon),
    };

    /**
     * Callback for the events service's unit-state polling; any exception from the refresh is
     * printed and swallowed so one failed update does not stop later callbacks.
     */
    private EventServiceHandler mEventServiceHandler = new EventServiceHandler() {
        @Override
        public void onUnitStatesChanged() {
            try {
                updateUnitInfoAtUi();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Delay passed each time unit-state polling is started, both in onNewSession and when the
     * fragment becomes visible.
     */
    private static final int EVENT_SERVICE_DELAY = 10000;
    /**
     * Recounts stored notifications for the current server, user and unit and enables the
     * notifications button only when the count is above zero; with no user or no unit the button
     * is left as it is. The UI change is posted with runOnUiThread since the count is taken on
     * whatever thread calls onChange.
     */
    private NotificationsDbHelper.NotificationsObserver mNotificationsObserver = new NotificationsDbHelper.NotificationsObserver() {
        @Override
        public void onChange() {
            User currentUser = Session.getInstance().getCurrUser();
            if (currentUser != null && mUnit != null) {
                final int count = NotificationsDbHelper.getInstance(mActivity)
                        .getNotificationsCount(PushUtils.getCurrentServerHashCode(),
                                currentUser.getId(), mUnit.getId());
                runOnUiThread(new Runnable() {
                    public void run() {
                        mNotificationsButton.setEnabled(count > 0);
                    }
                });
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final Resources res = mActivity.getResources();
        // Converts 60 dp to pixels, for example density 2.0 gives 120 and density 1.5 gives 90;
        // the cast truncates any fraction.
        mImageSize = (int) (60 * res.getDisplayMetrics().density);
        mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(activity);
    }

    @Override
    protected HeaderType getHeaderType() {
        // The header type comes from the "key_header_type" argument; a null, empty or unknown
        // name, the last of which makes valueOf throw and is printed, falls back to
        // MENU_TITLE_MAP. getArguments() must not be null here.
        String headerTypeName = getArguments().getString("key_header_type");
        if (headerTypeName != null && !headerTypeName.isEmpty()) {
            try {
                return HeaderType.valueOf(headerTypeName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return HeaderType.MENU_TITLE_MAP;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        setHeaderBackgroundColor(getResources().getColor(R.color.main_white));

        Resources res = getResources();
        // Loads shared formatting resources and the motion and parking bitmaps used when drawing
        // the unit state badge with its speed.
        intervalPhrases = res.getStringArray(R.array.time_intervals_short);
        mMetricColor = res.getColor(R.color.metric_color);
        mListMotion = BitmapFactory.decodeResource(res, R.drawable.list_motion);
        mListParking = BitmapFactory.decodeResource(res, R.drawable.list_parking);

        // All view lookups below hang off this inflated layout, which is also the view returned to
        // the base class.
        mSlidingUpLayout = (SlidingUpLayout) inflater.inflate(R.layout.fragment_secondary_menu, container, false);
        mSlidingUpPanel = (ViewGroup) mSlidingUpLayout.findViewById(R.id.sliding_up_panel);
        mBackView = (ViewGroup) mSlidingUpLayout.findViewById(R.id.back_view);
        mSlidingUpPanelHeader = (ViewGroup) mSlidingUpLayout.findViewById(R.id.sliding_up_panel_header);
        mPanelContent = (ViewGroup) mSlidingUpLayout.findViewById(R.id.panel_content);
        mSlidingPanelHeaderHeight = getResources().getDimensionPixelSize(R.dimen.secondary_menu_header_height);

        // Back hides the event cache view and the timeline before delegating to the activity's
        // back handling, so neither stays on screen after the panel closes.
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    UIUtils.setVisibility(false, getActivity().findViewById(R.id.eventCache));
                    ((MainActivity) getActivity()).changeTimelineVisibility(false);
                    getActivity().onBackPressed();
                }
            }
        });

        // When a unit is already bound, for example when the view is recreated, the header is
        // filled before the tabs are built.
        if (mUnit != null) {
            updateUnitInfoAtUi();
        }

        mTabHost = (TabHost) mSlidingUpLayout.findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mViewPager = (ViewPager) mSlidingUpLayout.findViewById(R.id.pager);
        // Keeping two pages off screen means all three tabs stay instantiated, so getFragment and
        // getTimeline find every page once the pager has created them.
        mViewPager.setOffscreenPageLimit(2); // default is 1
        mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager, mUnit);

        mTabsAdapter.addTab(mTabHost.newTabSpec(UnitInfoFragment.class.getName())
                        .setIndicator(getTabIndicator(getActivity(), R.string.page_title_info)),
                UnitInfoFragment.class, null);

        mTabsAdapter.addTab(mTabHost.newTabSpec(UnitEventsFragment.class.getName())
                        .setIndicator(getTabIndicator(getActivity(), R.string.page_title_events)),
                UnitEventsFragment.class, null);

        // The timeline tab is added only when the session reports a version and UnitUtils does not
        // judge it old; onNewSession repeats this check later.
        if (Session.getInstance().getAjaxVersion() != null && !UnitUtils.isWsdkVersionOld(Session.getInstance().getAjaxVersion())) {
            mTabsAdapter.addTab(mTabHost.newTabSpec(TimelineFragment.class.getName()).setIndicator(getTabIndicator(getActivity(), R.string.page_title_timeline)),
                    TimelineFragment.class, null);
        }

        // Starts on the events tab; onTabChanged then moves the pager to the same index.
        mTabHost.setCurrentTab(TAB_EVENTS_POSITION);

        // One-shot listener: on the back view's first layout it sizes the sliding panel to the
        // back view and pushes it down by a negative bottom margin so only the header strip shows,
        // then applies the initial or saved panel state and removes itself.
        mBackView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight(), Gravity.BOTTOM);
                // Example: back view 800 px high and header height 120 px gives a margin of -680,
                // leaving 120 px of the panel visible at the bottom.
                layoutParams.bottomMargin = -(v.getHeight() - mSlidingPanelHeaderHeight);

                mSlidingUpPanel.setLayoutParams(layoutParams);
                onRestoreInstanceState();
                mBackView.removeOnLayoutChangeListener(this);
            }
        });

        // One-shot listener that pins the panel content to the size it got on its first layout by
        // giving it explicit LinearLayout params, then removes itself.
        mPanelContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(v.getWidth(), v.getHeight());

                mPanelContent.setLayoutParams(layoutParams);

                // With KEY_KEEP_SWIPE_MENU_OPEN set, opening the swipe menu is posted to the
                // header so it runs after the current layout pass; errors from the toggle are
                // printed and swallowed.
                if (getArguments() != null && getArguments().getBoolean(KEY_KEEP_SWIPE_MENU_OPEN, false)) {
                    mSlidingUpPanelHeader.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mSlidingUpPanelHeader != null) {
                                    ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(true, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // From here on updateActiveUnit may close the swipe menu.
                mSwipeMenuInitialized = true;

                mPanelContent.removeOnLayoutChangeListener(this);
            }
        });

        // Whenever the panel's bounds change, its current height (bottom minus top) is sent to
        // MainActivity as the map's bottom padding; calls with unchanged bounds are ignored.
        mSlidingUpPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldLeft != left || oldRight != right || oldTop != top || oldBottom != bottom) {
                    ((MainActivity) mActivity).setMapPadding(-1, -1, -1, bottom - top, false);
                }
            }
        });

        // Tapping the unit icon makes every instantiated tab page reselect the unit, collapses the
        // bottom menu and then centers the map on the unit's last position; nothing happens
        // without a unit, a position or the adapter.
        mSlidingUpPanelHeader.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnit != null) {
                    Position position = mUnit.getPosition();
                    if (position != null && mTabsAdapter != null) {
                        final LatLng point = new LatLng(position.getLatitude(), position.getLongitude());
                        for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                            if (mTabsAdapter.getFragment(i) != null) {
                                mTabsAdapter.getFragment(i).reselectUnit(mUnit);
                            }
                        }
                        ((MainActivity) getActivity()).collapseBottomMenu();
                        // The centering runs 170 ms later on a new Handler; if the fragment has
                        // lost its activity by then, the resulting exception is printed and
                        // swallowed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((MainActivity) getActivity()).centerOnUnit(point, true);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 170);
                    }
                }
            }
        });

        mReportButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_reports);
        mReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a toast with the unit name; it reads mUnit without a null check.
                UIUtils.showToast(getActivity(), mUnit.getName() + " Report");
            }
        });

        mCommandButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_commands);
        mCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnit != null) {
                    // Logs the action, opens the commands screen for this unit with back-stack
                    // support, and closes the swipe menu with its second flag set.
                    getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.COMMANDS);
                    ((MainActivity) getActivity()).switchContent(UnitCommandsFragment.create(mUnit.getId()), true);
                    ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(false, true);
                }
            }
        });

        mNotificationsButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_notifications);
        mNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the notifications list filtered to this unit, with a back-style header;
                // requires both an activity and a bound unit.
                if (getActivity() != null && mUnit != null) {
                    getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.NOTIFICATIONS);

                    ((MainActivity) getActivity()).switchToUnitNotifications(
                            new TabListAdapter.TabListItem(mUnit.getId(), mUnit.getName()), HeaderType.BACK_TITLE_MAP);
                }
            }
        });

        mLocatorButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_locator);
        mLocatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the action, shows the link duration dialog for this unit, then closes the
                // swipe menu.
                if (getActivity() != null && mUnit != null) {
                    getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.LOCATOR);

                    UIUtils.showLinkDurationDialog(getActivity(), mUnit.getId());
                    ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(false, true);
                }
            }
        });

        return mSlidingUpLayout;
    }

    /**
     * Returns the timeline page only when exactly three pages are live in the adapter; with two
     * tabs, or before the pager has created all pages, it returns null.
     */
    public TimelineFragment getTimeline() {
        if (mTabsAdapter != null && mTabsAdapter.mFragments.size() == 3) {
            return (TimelineFragment) mTabsAdapter.mFragments.get(TAB_TIMELINE_POSITION);
        }

        return null;
    }

    /**
     * Called from the back view's first layout. The first time, the panel starts Opened; later the
     * stored ordinal maps 0 to Closed, 1 to Opened and 2 to FullyOpened, and any other value,
     * including the -1 default when none was stored, leaves the state unchanged.
     */
    private void onRestoreInstanceState() {
        if (mIsFirstTimeLoaded) {
            mSlidingUpLayout.setInitialState(SlidingUpLayout.State.Opened);
            mIsFirstTimeLoaded = false;
        } else {
            if (getArguments().getInt(KEY_SLIDING_PANEL_STATE, -1) == 0) {
                mSlidingUpLayout.setState(SlidingUpLayout.State.Closed);
            } else if (getArguments().getInt(KEY_SLIDING_PANEL_STATE, -1) == 1) {
                mSlidingUpLayout.setState(SlidingUpLayout.State.Opened);
            } else if (getArguments().getInt(KEY_SLIDING_PANEL_STATE, -1) == 2) {
                mSlidingUpLayout.setState(SlidingUpLayout.State.FullyOpened);
            }
        }
    }

    public int getCurrentTab() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Drops a fully opened panel back to Opened; Closed and Opened panels are left alone.
     */
    public void collapseBottomMenu() {
        if (mSlidingUpLayout != null && mSlidingUpLayout.getState() == SlidingUpLayout.State.FullyOpened) {
            mSlidingUpLayout.setState(SlidingUpLayout.State.Opened);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the panel state ordinal in the arguments so onRestoreInstanceState can read it
        // after the view is rebuilt; mSlidingUpLayout must already exist here.
        getArguments().putInt(KEY_SLIDING_PANEL_STATE, mSlidingUpLayout.getState().ordinal());
    }

    /**
     * Builds a custom tab label view from view_tab_layout with the given string resource as its
     * text.
     */
    private View getTabIndicator(Context context, int title) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_text);
        tv.setText(title);
        return view;
    }

    /**
     * Refreshes the header from the bound unit: name, icon, address, command button, notifications
     * button and then the status badges, in that order; it does nothing when no unit is bound.
     */
    private void updateUnitInfoAtUi() {
        if (mUnit == null) {
            return;
        }

        ((TextView) mSlidingUpPanelHeader.findViewById(R.id.name)).setText(mUnit.getName());
        Picasso.with(mActivity)
                .load(mUnit.getIconUrl(mImageSize))
                .into((ImageView) mSlidingUpPanelHeader.findViewById(R.id.icon));

        Position position = mUnit.getPosition();
        if (position != null) {
            final LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
            // Address lookup order: the UI cache for these exact coordinates first; otherwise the
            // unit's previous address, or an empty text, is shown while a fresh lookup runs.
            if (AddressUtils.UiAddressesCache.get(latLng) != null) {
                ((TextView) mSlidingUpPanelHeader.findViewById(R.id.address))
                        .setText(AddressUtils.UiAddressesCache.get(latLng));
            } else {
                if (AddressUtils.unitPreviousAddresses.get(mUnit) != null) {
                    ((TextView) mSlidingUpPanelHeader.findViewById(R.id.address))
                            .setText(AddressUtils.unitPreviousAddresses.get(mUnit));
                } else {
                    ((TextView) mSlidingUpPanelHeader.findViewById(R.id.address)).setText("");
                }

                // The resolved address is written on the UI thread when the callback arrives,
                // replacing the interim text; the callback's point and unit arguments are not
                // checked against the current unit.
                AddressUtils.resolveAddress(latLng, mUnit,
                        new AddressUtils.AddressCallback() {
                            @Override
                            public void onAddressResolved(LatLng point, Unit unit,
                                                          final Spanned address) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) mSlidingUpPanelHeader
                                                .findViewById(R.id.address))
                                                .setText(address);
                                    }
                                });
                            }
                        });
            }
        }

        // Commands are enabled only when UnitUtils lists at least one available command for the
        // unit.
        if (mUnit != null && mCommandButton != null) {
            mCommandButton.setEnabled(UnitUtils.getAvailableCommands(mUnit).size() > 0);
        }

        // Calls the observer directly to refresh the notifications button with the current count.
        mNotificationsObserver.onChange();

        // Passes the position read above, which may be null; the extra update then reads the
        // unit's position itself.
        updateUnitInfoExtraAtUi(position);
    }

    /**
     * Draws the status badges and the last-message age. The position argument wins when not null,
     * otherwise the unit's current position is used, so server-time updates can pass null.
     */
    private void updateUnitInfoExtraAtUi(Position updatedPosition) {
        if (mUnit == null) return;

        final Position position = updatedPosition != null ? updatedPosition : mUnit.getPosition();

        // Ignition from the events service: true shows the sensor-on icon, while false or no entry
        // clears the image with resource 0.
        if (getEventsService().getUnitsIgnitions().get(mUnit.getId()) != null) {
            ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status))
                    .setImageResource(getEventsService().getUnitsIgnitions().get(mUnit.getId()) ? R.drawable.sensor_on : 0);
        } else {
            ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status))
                    .setImageResource(0);
        }

        UnitState unitState = getEventsService().getUnitsStates().get(mUnit.getId());
        // A full state row needs a known state with a start message and a position; otherwise the
        // "no data" view is shown instead. Duration is server time minus the state's start message
        // time, formatted with the short interval phrases.
        if (unitState != null && position != null && unitState.from != null) {

            mSlidingUpPanelHeader.findViewById(R.id.unit_info_above).setVisibility(View.VISIBLE);
            mSlidingUpPanelHeader.findViewById(R.id.current_status_no_data).setVisibility(View.GONE);

            ((TextView) mSlidingUpPanelHeader.findViewById(R.id.start))
                    .setText(unitState.getStartAt(mMetricColor, mTimeFormat));
            ((TextView) mSlidingUpPanelHeader.findViewById(R.id.duration))
                    .setText(UnitEventsUtils.getFormattedEventDuration(Session.getInstance()
                            .getServerTime() - unitState.from.t, intervalPhrases, mMetricColor));

            ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status))
                    .setImageBitmap(unitState.getStateDrawable(mListMotion, mListParking,
                            UnitUtils.getFormattedSpeed(position.getSpeed(), getResources())));

            // Trip and stop states get a green circle and a visible distance; any other state gets
            // a blue circle and hides the distance and its icon.
            if (unitState.state == Event.STATE_TRIP || unitState.state == Event.STATE_STOP) {
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status))
                        .setImageResource(R.drawable.unit_circle_state_green);
                mSlidingUpPanelHeader.findViewById(R.id.distance).setVisibility(View.VISIBLE);
                mSlidingUpPanelHeader.findViewById(R.id.distance_icon).setVisibility(View.VISIBLE);

                ((TextView) mSlidingUpPanelHeader.findViewById(R.id.distance))
                        .setText(UnitEventsUtils.getFormattedEventDistance(unitState.getDistanceWithMetric(), mMetricColor));
            } else {
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status))
                        .setImageResource(R.drawable.unit_circle_state_blue);
                mSlidingUpPanelHeader.findViewById(R.id.distance).setVisibility(View.GONE);
                mSlidingUpPanelHeader.findViewById(R.id.distance_icon).setVisibility(View.GONE);
            }
        } else {
            mSlidingUpPanelHeader.findViewById(R.id.unit_info_above).setVisibility(View.GONE);
            mSlidingUpPanelHeader.findViewById(R.id.current_status_no_data).setVisibility(View.VISIBLE);

            // Without state data but with a position, only the speed badge and a gray circle are
            // drawn; with no position every status image is cleared.
            if (position != null) {
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status))
                        .setImageBitmap(BitmapUtils.getSpeedBitmap(mListMotion,
                                UnitUtils.getFormattedSpeed(position.getSpeed(), getResources())));

                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status))
                        .setImageResource(R.drawable.unit_circle_state_gray);
            } else {
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status)).setImageBitmap(null);
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status)).setImageResource(0);
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status)).setImageResource(0);
            }
        }

        if (position != null) {
            mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago).setVisibility(View.VISIBLE);
            ((TextView) mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago))
                    .setText(TimeUtils.getRudeTimeAgo(getActivity(), Session.getInstance().getServerTime(), position.getTime()));

            // Age of the last message is server time minus position time, checked against 5*60,
            // 60*60 and 24*60*60. Example: 200 gives green, 3000 yellow, 50000 orange, and
            // anything above 86400 stays gray.
            int background = R.drawable.ago_gray;
            long aliveTime = Session.getInstance().getServerTime() - position.getTime();
            if (aliveTime <= 5 * 60) {
                background = R.drawable.ago_green;
            } else if (aliveTime <= 60 * 60) {
                background = R.drawable.ago_yellow;
            } else if (aliveTime <= 24 * 60 * 60) {
                background = R.drawable.ago_orange;
            }

            mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago).setBackgroundResource(background);

            // At 7*24*60*60 (604800) or more, ignition, activity and state badges are cleared even
            // if drawn above.
            if (aliveTime >= 7 * 24 * 60 * 60) {
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status)).setImageResource(0);
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status)).setImageResource(0);
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status)).setImageBitmap(null);
            }
        } else {
            mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago).setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while the fragment is added: rebinds the unit from the arguments and restarts
     * unit-state polling.
     */
    @Override
    public void onNewSession() {
        if (isAdded()) {
            updateActiveUnit();
            getEventsService().startUpdatingUnitsStates(mEventServiceHandler, EVENT_SERVICE_DELAY);

            if (mTabHost != null && mTabsAdapter != null) {
                int count = mTabsAdapter.getCount();

                // Keeps the timeline tab in step with the new session's version: two tabs and a
                // version not judged old adds it, more than two and an old version removes it.
                if (count == 2 && !UnitUtils.isWsdkVersionOld(Session.getInstance().getAjaxVersion())) {
                    mTabsAdapter.addTab(mTabHost.newTabSpec(TimelineFragment.class.getName())
                                    .setIndicator(getTabIndicator(getActivity(), R.string.page_title_timeline)),
                            TimelineFragment.class, null);

                } else if (count > 2 && UnitUtils.isWsdkVersionOld(Session.getInstance().getAjaxVersion())) {
                    // The current tab moves to events before the timeline tab is removed, so the
                    // removed tab is not the selected one.
                    mTabHost.setCurrentTab(TAB_EVENTS_POSITION);
                    mTabsAdapter.removeTab(TAB_TIMELINE_POSITION);
                }
            }
        }
    }

    /**
     * Cleans up preview fragments, refreshes the header and tells each tab page about the
     * visibility change, then starts or stops all live updates to match.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Any notification or unit preview found by its class-name tag is removed without touching
        // the back stack.
        if (getActivity() != null) {
            FragmentManager manager = getActivity().getFragmentManager();
            Fragment notificationPreview = manager.findFragmentByTag(NotificationPreviewFragment.class.getName());
            if (notificationPreview != null) {
                manager.beginTransaction().disallowAddToBackStack().remove(notificationPreview).commit();
            }

            Fragment unitPreview = manager.findFragmentByTag(UnitPreviewFragment.class.getName());
            if (unitPreview != null) {
                manager.beginTransaction().disallowAddToBackStack().remove(unitPreview).commit();
            }
        }

        forceUpdateHeader();

        // Each live page is told whether the panel is visible and which tab is selected; the
        // timeline is shown only when visible and on the timeline tab. MainActivity is cast
        // through getActivity(), so an activity must be attached here.
        if (mTabsAdapter != null && mTabHost != null) {
            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                BaseUnitFragment f = mTabsAdapter.getFragment(i);
                if (f != null) {
                    f.onVisibilityChange(!hidden, mTabHost.getCurrentTab());
                }
            }

            ((MainActivity) getActivity()).changeTimelineVisibility(!hidden && getCurrentTab() == TAB_TIMELINE_POSITION);
        }

        if (mActivity != null) {
            // While hidden: polling stops, unit, notification, header-size and server listeners
            // are removed, and map padding is reset to zero.
            if (hidden) {
                getEventsService().stopUpdatingUnitsStates();
                if (mUnit != null) {
                    mUnit.removeListener(mUnitEventHandler, handlingUnitsEvents);
                    mUnit.removeListener(mChangeCommandsEventHandler, Unit.events.changeCommands);
                }
                NotificationsDbHelper.getInstance(mActivity)
                        .removeObserver(mNotificationsObserver);

                if (getHeaderContainerView() != null) {
                    getHeaderContainerView().removeOnLayoutChangeListener(headerSizeListener);
                }

                ((MainActivity) mActivity).setMapPadding(0, 0, 0, 0, false);
                Session.getInstance().removeListener(mServerUpdatedHandler, Session.events.serverUpdated);
            } else {
                // While shown: the same listeners are registered again, the commands button is
                // re-evaluated and the map padding is recomputed from the current header and panel
                // heights.
                getEventsService().startUpdatingUnitsStates(mEventServiceHandler, EVENT_SERVICE_DELAY);
                Session.getInstance().addListener(mServerUpdatedHandler, Session.events.serverUpdated);
                if (mUnit != null) {
                    mUnit.addListener(mUnitEventHandler, handlingUnitsEvents);
                    mUnit.addListener(mChangeCommandsEventHandler, Unit.events.changeCommands);

                    mCommandButton.setEnabled(UnitUtils.getAvailableCommands(mUnit).size() > 0);
                }
                NotificationsDbHelper.getInstance(mActivity)
                        .addObserver(mNotificationsObserver);
                forceUpdateMapPaddings();
            }
        }
    }

    /**
     * Sets the map's top padding to the header container height and the bottom to the panel
     * height, each 0 when its view is missing, and registers headerSizeListener so later header
     * size changes keep the top padding current.
     */
    public void forceUpdateMapPaddings() {
        int top = 0, bottom = 0;
        if (getHeaderContainerView() != null) {
            getHeaderContainerView().addOnLayoutChangeListener(headerSizeListener);
            top = getHeaderContainerView().getHeight();
        }

        if (mSlidingUpPanel != null) {
            bottom = mSlidingUpPanel.getHeight();
        }

        ((MainActivity) mActivity).setMapPadding(-1, top, -1, bottom, true);
    }

    /**
     * Runs a full header refresh on the UI thread for each unit event in handlingUnitsEvents.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {

        @Override
        public void onEvent(Enum evt, Object sender, Object oldData, Object newData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUnitInfoAtUi();
                }
            });
        }
    };

    /**
     * On every session server update, redraws only the status badges and message age, since these
     * depend on server time; skipped once the fragment is no longer added.
     */
    private EventHandler mServerUpdatedHandler = new EventHandler() {

        @Override
        public void onEvent(Enum evt, Object sender, Object oldData, Object newData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        updateUnitInfoExtraAtUi(null);
                    }
                }
            });
        }
    };

    /**
     * Re-evaluates the commands button when the unit's command list changes, on the UI thread and
     * only while the fragment is added.
     */
    private EventHandler mChangeCommandsEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum event, Object object, Object oldData, Object newData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        if (mCommandButton != null && mUnit != null) {
                            if (UnitUtils.getAvailableCommands(mUnit).size() > 0) {
                                mCommandButton.setEnabled(true);
                            } else {
                                mCommandButton.setEnabled(false);
                            }
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Updates the map's top padding to the header's new height when its bounds change; no change
     * or no activity does nothing.
     */
    private View.OnLayoutChangeListener headerSizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int l, int t, int r, int b, int oL, int oT, int oR,
                                   int oB) {
            if (mActivity != null) {
                if (l != oL || r != oR || t != oT || b != oB) {
                    ((MainActivity) mActivity).setMapPadding(-1, b - t, -1, -1, true);
                }
            }
        }
    };

    /**
     * Panel height in pixels while the fragment is visible, 0 otherwise; mSlidingUpPanel must
     * exist when visible.
     */
    public int getSlidingUpPanelHeight() {
        return isVisible() ? mSlidingUpPanel.getBottom() - mSlidingUpPanel.getTop() : 0;
    }

    /**
     * Header container height, or 0 when the container is missing or not VISIBLE.
     */
    public int getHeaderContainerHeight() {
        if (getHeaderContainerView() != null && getHeaderContainerView().getVisibility() == View.VISIBLE) {
            return getHeaderContainerView().getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Binds the unit whose id is in the arguments; a missing id becomes 0 and is looked up like
     * any other. An open swipe menu is closed first once it has been initialized.
     */
    public void updateActiveUnit() {
        if (mSlidingUpPanelHeader != null) {
            if (mSwipeMenuInitialized) {
                ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(false, false);
            }
        }

        long unitId = getArguments().getLong(Constants.UNIT_ID_KEY, 0);
        Item item = Session.getInstance().getItem(unitId);

        // Same unit as before: refresh the header, pass the unit to the adapter and have each live
        // page reselect it.
        if (mUnit != null && mUnit.equals(item)) {
            updateUnitInfoAtUi();

            mTabsAdapter.updateUnit(mUnit);
            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                if (mTabsAdapter.getFragment(i) != null)
                    mTabsAdapter.getFragment(i).reselectUnit(mUnit);
            }

        } else if (item != null && item instanceof Unit) {
            // Switching to a new unit: listeners move from the old unit to the new one so events
            // from the old unit stop reaching this fragment. An item that is not a Unit leaves the
            // current binding unchanged.
            if (mUnit != null) {
                mUnit.removeListener(mUnitEventHandler, handlingUnitsEvents);
                mUnit.removeListener(mChangeCommandsEventHandler, Unit.events.changeCommands);
            }

            mUnit = (Unit) item;

            mTabsAdapter.updateUnit(mUnit);

            mUnit.addListener(mUnitEventHandler, handlingUnitsEvents);
            mUnit.addListener(mChangeCommandsEventHandler, Unit.events.changeCommands);

            // Pages created later get the unit from the adapter in getItem; pages already live are
            // updated here.
            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                if (mTabsAdapter.getFragment(i) != null) {
                    mTabsAdapter.getFragment(i).updateUnit(mUnit);
                }
            }

            updateUnitInfoAtUi();
        }
    }

    /**
     * Links a TabHost to a ViewPager: tabs supply the labels and selection, the pager supplies the
     * pages, and each side's change listener moves the other. Live pages are tracked by position
     * so the outer fragment can reach them.
     */
    public class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        /**
         * Pages currently created by the pager, keyed by position; filled in instantiateItem and
         * cleared in destroyItem and removeTab, so lookups return null for pages not alive.
         */
        private final SparseArray<BaseUnitFragment> mFragments = new SparseArray<BaseUnitFragment>();
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private Unit mUnit;

        /**
         * Per-tab record of the tag, page fragment class and arguments used when the pager asks
         * for a new page.
         */
        final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }

        }

        /**
         * TabHost needs content for each tab; this supplies an empty zero-size view because the
         * real content lives in the ViewPager.
         */
        class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Installs this adapter as the tab change listener, the pager's adapter and its page
         * change listener; the unit given is the one passed to pages created later.
         */
        public TabsAdapter(Activity activity, TabHost tabHost, ViewPager pager, Unit unit) {
            super(activity.getFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mUnit = unit;
        }

        public void updateUnit(Unit unit) {
            mUnit = unit;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records each page the pager creates or reattaches under its position.
            BaseUnitFragment f = (BaseUnitFragment) super.instantiateItem(container, position);
            mFragments.put(position, f);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Forgets the page before the base class detaches it.
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Gives the tab an empty content view, records its class under the tab's tag, adds it to
         * the TabHost and notifies the pager, so tab and page indexes stay aligned as long as tabs
         * are added in order.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        /**
         * Removes the tab record, its tab view and the cached page at that index, then notifies
         * the pager; pages cached at later indexes keep their old keys.
         */
        public void removeTab(int pos) {
            mTabs.remove(pos);
            mTabHost.getTabWidget().removeView(mTabHost.getTabWidget().getChildTabViewAt(pos));
            mTabHost.requestLayout();
            mTabHost.invalidate();
            if (mFragments.get(pos) != null)
                mFragments.remove(pos);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        public BaseUnitFragment getFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public BaseUnitFragment getItem(int position) {
            // Builds a new page of the tab's class with its stored arguments and hands it the
            // current unit.
            TabInfo info = mTabs.get(position);

            BaseUnitFragment f = (BaseUnitFragment) BaseUnitFragment.instantiate(mContext,
                    info.clss.getName(), info.args);
            f.updateUnit(mUnit);

            // The page's arguments are then replaced with a new empty Bundle.
            f.setArguments(new Bundle());

            return f;
        }

        /**
         * Moves the pager to the selected tab, then tells each live page whether it is now
         * selected by comparing the tab id to its class name, which addTab uses as the tag; the
         * timeline also receives the event cache button and stub first.
         */
        @Override
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);

            if (getFragment(TAB_INFO_POSITION) != null) {
                ((UnitInfoFragment) getFragment(TAB_INFO_POSITION)).onTabChanged(tabId.equals(UnitInfoFragment.class.getName()));
            }

            if (getFragment(TAB_TIMELINE_POSITION) != null) {
                ((TimelineFragment) getFragment(TAB_TIMELINE_POSITION)).setEventCacheButton(getEventCache(), getCacheStub());
                ((TimelineFragment) getFragment(TAB_TIMELINE_POSITION)).onTabChanged(tabId.equals(TimelineFragment.class.getName()));
            }

            if (getFragment(TAB_EVENTS_POSITION) != null) {
                ((UnitEventsFragment) getFragment(TAB_EVENTS_POSITION)).onTabChanged(tabId.equals(UnitEventsFragment.class.getName()));
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Mirrors a swiped page onto the tab widget while blocking descendant focus, so
            // selecting the tab does not move focus into the tab strip, then restores the old
            // focus setting.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }
}
