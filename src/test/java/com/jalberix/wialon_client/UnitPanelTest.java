/*
 * These Robolectric tests cover the SecondaryMenuFragment panel that appears over a unit's
 * GoogleMapFragment: its live header, the SlidingUpLayout states under taps and drags, the three
 * tabs and their unit, the header actions, state saving, and the map's padding. setUp resets
 * StandInServer and starts the activity on the units screen with five units. openPanel then taps a
 * unit row and sets mMenu, which every other helper reads. Tab pages are found among the
 * activity's fragments by the tag "pager:<pager id>:<position>", and private fields are read by
 * reflection to check which Unit each page holds.
 */
package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.Launch.DISPATCHER;
import static com.jalberix.wialon_client.Launch.content;
import static com.jalberix.wialon_client.Launch.list;
import static com.jalberix.wialon_client.Launch.position;
import static com.jalberix.wialon_client.Launch.names;
import static com.jalberix.wialon_client.Launch.googleMap;
import static com.jalberix.wialon_client.Launch.startAtUnits;
import static com.jalberix.wialon_client.Launch.swipe;
import static com.jalberix.wialon_client.Launch.tap;
import static com.jalberix.wialon_client.Launch.tapRow;
import static com.jalberix.wialon_client.Launch.text;
import static com.jalberix.wialon_client.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitEventsFragment;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.ui.views.SlidingUpLayout;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.wialon.core.Session;
import com.wialon.remote.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class UnitPanelTest {
    /**
     * Both fields are set by setUp and openPanel; mMenu stays null until a panel is opened.
     */
    private MainActivity mActivity;
    private SecondaryMenuFragment mMenu;

    @Before
    public void setUp() {
        StandInServer.getInstance().reset();
        mActivity = startAtUnits(DISPATCHER, 5);
    }

    @Test
    public void aTappedUnitShowsOnTheMapWithItsPanelAndLiveHeader() {
        openPanel("Van 01");
        // The map content gets the tapped unit's id as an argument.
        assertEquals(101, content(mActivity).getArguments().getLong(Constants.UNIT_ID_KEY));
        View header = mMenu.getView();
        assertEquals("Van 01", text(header, R.id.name));
        waitFor(() -> text(header, R.id.address).length() > 0 && header.findViewById(R.id.unit_info_above).getVisibility() == View.VISIBLE);
        assertTrue(text(header, R.id.start).length() > 0 && text(header, R.id.distance).endsWith("km"));
        assertNotNull(((ImageView) header.findViewById(R.id.ignition_status)).getDrawable());
        assertNotNull(((ImageView) header.findViewById(R.id.state_status)).getDrawable());
        assertEquals(SecondaryMenuFragment.TAB_EVENTS_POSITION, mMenu.getCurrentTab());
        assertTrue(page(SecondaryMenuFragment.TAB_EVENTS_POSITION) instanceof UnitEventsFragment);

        // A new message moves unit 101, and the header's address and its time since the last
        // message follow it.
        StandInServer.getInstance().feedMessage(101, 57.7750, 11.9900, 42, 90);
        waitFor(() -> text(header, R.id.address).equals("Lake View 9, Stonebridge"));
        waitFor(() -> text(header, R.id.last_message_time_ago).endsWith(" s"));

        // the list left within a second of sign-in takes no state updates from the panel: it follows the parking
        StandInServer.getInstance().feedMessage(101, 57.7750, 11.9900, 0, 90);
        // After this message the header hides the distance and clears the ignition icon.
        waitFor(() -> header.findViewById(R.id.distance).getVisibility() == View.GONE
                && ((ImageView) header.findViewById(R.id.ignition_status)).getDrawable() == null);
    }

    @Test
    public void thePanelMovesByTapAndDragAndBackLeadsToTheList() {
        openPanel("Van 03");
        SlidingUpLayout layout = slidingUpLayout();
        View panel = mMenu.getView().findViewById(R.id.sliding_up_panel);
        assertEquals(SlidingUpLayout.State.Opened, layout.getState());
        // The panel opens at half the layout's height.
        assertEquals(layout.getHeight() / 2, panel.getHeight());

        // A drag with the same start and end points acts as a tap on the panel top, which opens
        // the panel fully.
        swipe(layout, layout.getWidth() / 2, panel.getTop() + 5, layout.getWidth() / 2, panel.getTop() + 5);
        waitFor(() -> layout.getState() == SlidingUpLayout.State.FullyOpened && panel.getTop() == 0);

        // Dragging down to the bottom closes the panel to its header height.
        swipe(layout, layout.getWidth() / 2, panel.getTop() + 5, layout.getWidth() / 2, layout.getHeight() - 5);
        int header = mActivity.getResources().getDimensionPixelSize(R.dimen.secondary_menu_header_height);
        waitFor(() -> layout.getState() == SlidingUpLayout.State.Closed && panel.getHeight() == header);

        // The header button leaves the map for the units list, still holding five rows, and hides
        // the panel.
        mMenu.getView().findViewById(R.id.header_button).performClick();
        waitFor(() -> content(mActivity) instanceof UnitsFragment && mMenu.isHidden() && list(mActivity) != null);
        assertEquals(5, list(mActivity).getCount());
    }

    @Test
    public void theInfoTabGroupsTheUnitsDataAndOpensItsLinks() {
        openPanel("Van 01");
        selectTab(SecondaryMenuFragment.TAB_INFO_POSITION);
        AnimatedExpandableListView list = (AnimatedExpandableListView) page(SecondaryMenuFragment.TAB_INFO_POSITION).getView();
        UnitInfoAdapter adapter = (UnitInfoAdapter) list.getExpandableListAdapter();
        assertEquals(Arrays.asList("Last message", "Address", "Position", "Speed", "Altitude", "Satellites", "Counters",
                "Sensors", "Custom fields", "Drivers", "Trailers"), titles(adapter));
        // Group 7 holds the sensors: its child 1 reads in litres and child 3 reads "On". Group 1's
        // summary is the address, which arrives later.
        waitFor(() -> adapter.getGroup(7).getChild(1).getSummary().endsWith(" l") && adapter.getGroup(1).getSummary().length() > 0);
        assertEquals("On", adapter.getGroup(7).getChild(3).getSummary());

        // With every group collapsed, flat position 9 is the Drivers group header.
        list.performItemClick(null, 9, 9);
        // Eleven group headers plus one driver child make 12 rows.
        waitFor(() -> list.isGroupExpanded(9) && list.getCount() == 12);
        View driver = adapter.getChildView(9, 0, true, null, list);
        assertEquals("Alex Moor", text(driver, R.id.title));
        // The first driver sits at flat position 10, right under its header, and a tap on it opens
        // a tel: URI.
        list.performItemClick(driver, 10, 0);
        Intent call = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+15550100101", call.getDataString());

        list.performItemClick(null, 9, 9);
        waitFor(() -> !list.isGroupExpanded(9));
    }

    @Test
    public void theHeaderActionsLeadToCommandsNotificationsAndLocatorAndTheIconCentresTheMap() {
        // The notification is added before the panel opens, so the notifications screen lists it
        // for Truck 02.
        Launch.addNotification(102, "Truck 02", "Door opened");
        openPanel("Truck 02");
        SlidingUpLayout layout = slidingUpLayout();
        View header = mMenu.getView().findViewById(R.id.sliding_up_panel_header);
        float y = mMenu.getView().findViewById(R.id.sliding_up_panel).getTop() + header.getHeight() / 2f;
        // A leftward drag across the header scrolls it to show its action buttons.
        swipe(layout, layout.getWidth() - 20, y, 20, y);
        waitFor(() -> header.getScrollX() > 0);

        mMenu.getView().findViewById(R.id.button_commands).performClick();
        waitFor(() -> content(mActivity) instanceof UnitCommandsFragment && mMenu.isHidden());
        mActivity.onBackPressed();
        waitFor(() -> content(mActivity) instanceof GoogleMapFragment && mMenu.isVisible());

        mMenu.getView().findViewById(R.id.button_notifications).performClick();
        waitFor(() -> content(mActivity) instanceof NotificationsFragment && list(mActivity) != null);
        assertEquals("Truck 02", text(content(mActivity).getView(), R.id.header_title));
        assertEquals(Arrays.asList("Door opened"), names(list(mActivity)));
        mActivity.onBackPressed();
        waitFor(() -> content(mActivity) instanceof GoogleMapFragment && mMenu.isVisible());

        mMenu.getView().findViewById(R.id.button_locator).performClick();
        // The locator button opens a dialog; it is dismissed so it does not cover the next step.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        GoogleMap map = googleMap(mActivity);
        // The camera is moved far away first, so the tap on the icon is seen to centre the map on
        // the truck.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5));
        mMenu.getView().findViewById(R.id.icon).performClick();
        LatLng truck = position(102);
        waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - truck.latitude) < 0.01
                && Math.abs(map.getCameraPosition().target.longitude - truck.longitude) < 0.01);
    }

    @Test
    public void everyTabShowsTheChosenUnitAndAnotherUnitReachesThemAll() throws Exception {
        openPanel("Van 01");
        TabHost tabs = (TabHost) mMenu.getView().findViewById(android.R.id.tabhost);
        // With this session the tab host has three tabs.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        for (int tab : new int[]{SecondaryMenuFragment.TAB_TIMELINE_POSITION, SecondaryMenuFragment.TAB_INFO_POSITION,
                SecondaryMenuFragment.TAB_EVENTS_POSITION}) {
            selectTab(tab);
            assertNotNull(page(tab).getView());
        }
        assertTrue(page(SecondaryMenuFragment.TAB_TIMELINE_POSITION) instanceof TimelineFragment);
        assertEquals("Alex Moor", infoChild(9, 0));

        mActivity.onBackPressed();
        waitFor(() -> content(mActivity) instanceof UnitsFragment && list(mActivity) != null && list(mActivity).getCount() == 5);
        openPanel("Truck 02");
        Object truck = Session.getInstance().getItem(102);
        assertEquals("Truck 02", text(mMenu.getView(), R.id.name));
        waitFor(() -> "Sam Reed".equals(infoChild(9, 0)));
        // The tab pages must hold the same Unit object Session returns, read from their private
        // fields.
        assertSame(truck, field(page(SecondaryMenuFragment.TAB_EVENTS_POSITION), "mUnit"));
        assertSame(truck, field(page(SecondaryMenuFragment.TAB_TIMELINE_POSITION), "unit"));

        // Truck 04's marker (alone at its place) tapped: every tab shows Truck 04; the panel's back arrow goes
        // back to Truck 02's map and panel
        Fragment truckMap = content(mActivity);
        GoogleMap map = googleMap(mActivity);
        // Ten markers must be on the map before the tap on Truck 04's marker can find it.
        waitFor(() -> map.getMarkers().size() == 10);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position(104), 15));
        tap(mActivity, map, position(104));
        waitFor(() -> content(mActivity) != truckMap && "Jo Brandt".equals(infoChild(9, 0)));
        assertEquals("Truck 04", text(mMenu.getView(), R.id.name));
        assertSame(Session.getInstance().getItem(104), field(page(SecondaryMenuFragment.TAB_TIMELINE_POSITION), "unit"));
        mMenu.getView().findViewById(R.id.header_button).performClick();
        waitFor(() -> content(mActivity) == truckMap && "Sam Reed".equals(infoChild(9, 0)));
        assertEquals("Truck 02", text(mMenu.getView(), R.id.name));
        assertSame(truck, field(page(SecondaryMenuFragment.TAB_EVENTS_POSITION), "mUnit"));
        assertSame(truck, field(page(SecondaryMenuFragment.TAB_TIMELINE_POSITION), "unit"));
    }

    @Test
    public void thePanelsStateComesBackByItsOrdinalWhenItsViewIsMadeAgain() {
        // For each state, the ordinal is saved in the fragment's arguments. A detach and attach
        // then rebuilds the view, and the layout must come back in that state.
        openPanel("Van 03");
        for (SlidingUpLayout.State state : SlidingUpLayout.State.values()) {
            slidingUpLayout().setState(state);
            mMenu.onSaveInstanceState(new Bundle());
            assertEquals(state.ordinal(), mMenu.getArguments().getInt("key_sliding_panel_state"));
            mActivity.getFragmentManager().beginTransaction().detach(mMenu).commitNow();
            mActivity.getFragmentManager().beginTransaction().attach(mMenu).commitNow();
            waitFor(() -> slidingUpLayout().getState() == state && slidingUpLayout().getHeight() > 0);
        }
    }

    @Test
    public void theTimelineTabFollowsTheServerVersion() throws Exception {
        // The version is set by reflection: with "1.40" the tab host has two tabs, with "1.60" it
        // has three.
        Field version = Session.class.getDeclaredField("mAjaxVersion");
        version.setAccessible(true);
        version.set(Session.getInstance(), "1.40");
        openPanel("Van 01");
        TabHost tabs = (TabHost) mMenu.getView().findViewById(android.R.id.tabhost);
        assertEquals(2, tabs.getTabWidget().getTabCount());

        version.set(Session.getInstance(), "1.60");
        // onNewSession rebuilds the tabs for the current version.
        mMenu.onNewSession();
        selectTab(SecondaryMenuFragment.TAB_TIMELINE_POSITION);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertTrue(mMenu.getTimeline() != null);

        // When the timeline tab goes, the current tab falls back to events and getTimeline returns
        // null.
        version.set(Session.getInstance(), "1.40");
        mMenu.onNewSession();
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals(SecondaryMenuFragment.TAB_EVENTS_POSITION, mMenu.getCurrentTab());
        assertNull(mMenu.getTimeline());
    }

    @Test
    public void theMapIsPaddedByTheHeaderAndTheShownPartOfThePanel() {
        openPanel("Van 03");
        View panel = mMenu.getView().findViewById(R.id.sliding_up_panel);
        View header = mMenu.getView().findViewById(R.id.header_container);
        View controls = content(mActivity).getView().findViewById(R.id.bottom_controls);
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) controls.getLayoutParams();
        // The map's bottom controls are inset by the panel's height at the bottom and by the
        // header's height at the top.
        waitFor(() -> margins.bottomMargin == panel.getHeight() && margins.topMargin == header.getHeight());
        assertTrue(header.getHeight() > 0 && panel.getHeight() < slidingUpLayout().getHeight());

        slidingUpLayout().setState(SlidingUpLayout.State.FullyOpened);
        // A fully opened panel pads the map by the layout's whole height.
        waitFor(() -> margins.bottomMargin == slidingUpLayout().getHeight());
        // collapseBottomMenu returns the panel to Opened at half height, and the padding follows
        // it.
        mActivity.collapseBottomMenu();
        waitFor(() -> slidingUpLayout().getState() == SlidingUpLayout.State.Opened && margins.bottomMargin == panel.getHeight()
                && panel.getHeight() == slidingUpLayout().getHeight() / 2);

        // another unit's map takes over, as a tap on its marker makes it; the panel stays and pads it
        Fragment first = content(mActivity);
        mActivity.switchToUnitAtMapAndSecondaryMenu(102, null);
        waitFor(() -> content(mActivity) != first && content(mActivity).getView() != null);
        FrameLayout.LayoutParams next = (FrameLayout.LayoutParams) content(mActivity).getView().findViewById(R.id.bottom_controls).getLayoutParams();
        waitFor(() -> mMenu.isVisible() && next.bottomMargin == panel.getHeight() && next.topMargin == header.getHeight());
    }

    @Test
    public void aTimelineEventWithNoMapShownHearsAtOnceThatItWasNotDrawn() {
        List<Boolean> answers = new ArrayList<>();
        // With a null first argument and no map shown, the callback is called at once with false,
        // before the call returns.
        mActivity.addTimelineEvent(null, 1, answers::add);
        assertEquals(Arrays.asList(false), answers);
    }

    /**
     * Waits until the map content has a view, the panel is visible and laid out, and the panel
     * sits at half the layout height.
     */
    private void openPanel(String name) {
        tapRow(list(mActivity), name);
        mMenu = mActivity.getSecondaryMenuFragment();
        waitFor(() -> content(mActivity) instanceof GoogleMapFragment && content(mActivity).getView() != null
                && mMenu.isVisible() && slidingUpLayout().getHeight() > 0);
        View panel = mMenu.getView().findViewById(R.id.sliding_up_panel);
        waitFor(() -> panel.getHeight() == slidingUpLayout().getHeight() / 2);
    }

    private SlidingUpLayout slidingUpLayout() {
        // The SlidingUpLayout is the panel's parent view.
        return (SlidingUpLayout) mMenu.getView().findViewById(R.id.sliding_up_panel).getParent();
    }

    /**
     * Returns the pager's fragment for a tab by its tag, or null if none matches.
     */
    private Fragment page(int position) {
        for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (("pager:" + R.id.pager + ":" + position).equals(fragment.getTag())) {
                return fragment;
            }
        }
        return null;
    }

    private void selectTab(int position) {
        ((TabHost) mMenu.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(position).performClick();
        // Waits until the tab is current and its page has a view.
        waitFor(() -> mMenu.getCurrentTab() == position && page(position) != null && page(position).getView() != null);
    }

    private String infoChild(int group, int child) {
        UnitInfoAdapter adapter = (UnitInfoAdapter) ((AnimatedExpandableListView) page(SecondaryMenuFragment.TAB_INFO_POSITION)
                .getView()).getExpandableListAdapter();
        // Returns null while the group has no child at that index, so waitFor can poll before the
        // data arrives.
        return adapter.getGroup(group).getChildCount() > child ? adapter.getGroup(group).getChild(child).getTitle() : null;
    }

    private static List<String> titles(UnitInfoAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(adapter.getGroup(i).getTitle());
        }
        return titles;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
