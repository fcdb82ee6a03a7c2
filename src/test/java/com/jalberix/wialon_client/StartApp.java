/*
 * Drives one full session through the main screens and saves a PNG after each step: the units
 * list, the open drawer, the three tabs of one unit's panel and the all-units map. The steps must
 * run in this order. The drawer is closed again before the panel, because the panel is opened by
 * tapping a list row, and the map comes last because its drawer row replaces the list. Each
 * screenshot waits first for the data it should show, then for settle()'s fixed delay, so
 * in-flight answers have time to be drawn.
 */
package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.Launch.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.views.SlidingUpLayout;
import com.wialon.remote.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher would with the first stand-in user's auth hash, lets it sign in
 * against the stand-in server and writes a PNG of each screen it opens to target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        // Starts from a fresh server state so every run renders the same units.
        StandInServer.getInstance().reset();
        MainActivity activity = Launch.start(Launch.DISPATCHER);
        waitFor(() -> Launch.list(activity) != null && Launch.list(activity).getChildCount() > 0);
        // Rows are laid out before their addresses and states arrive, so shown() is polled
        // separately from the row count.
        waitFor(() -> shown(Launch.list(activity)));
        screen(activity, "units");
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // toggleMenu opens the drawer here and closes it at the second call; each toggle is
        // awaited so the screenshots never catch it mid-slide.
        activity.toggleMenu(drawer);
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
        screen(activity, "drawer");
        activity.toggleMenu(drawer);
        waitFor(() -> !drawer.isDrawerOpen(GravityCompat.START));
        panel(activity);
        map(activity);
    }

    /** The drawer's Map row: all units on the map. */
    private static void map(MainActivity activity) throws IOException {
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        waitFor(() -> Launch.content(activity) instanceof GoogleMapFragment && Launch.content(activity).isResumed());
        settle();
        screen(activity, "map");
    }

    /** The unit panel of Van 01 over its map: its History, Info (fully opened) and Timeline tabs. */
    private static void panel(MainActivity activity) throws IOException {
        Launch.tapRow(Launch.list(activity), "Van 01");
        // The timeline must exist too, because its tab is clicked later through the same TabHost.
        waitFor(() -> activity.getSecondaryMenuFragment() != null && activity.getSecondaryMenuFragment().isVisible()
                && activity.getSecondaryMenuFragment().getTimeline() != null);
        SecondaryMenuFragment menu = activity.getSecondaryMenuFragment();
        View header = menu.getView();
        // The header is complete only when the address has text and the state line is visible.
        waitFor(() -> ((TextView) header.findViewById(R.id.address)).length() > 0
                && header.findViewById(R.id.unit_info_above).getVisibility() == View.VISIBLE);
        settle();
        screen(activity, "panel_history");
        TabWidget tabs = ((TabHost) menu.getView().findViewById(android.R.id.tabhost)).getTabWidget();
        // Switches to the Info tab; the sliding panel is then forced fully open so the whole info
        // list is drawn.
        tabs.getChildTabViewAt(SecondaryMenuFragment.TAB_INFO_POSITION).performClick();
        ((SlidingUpLayout) menu.getView().findViewById(R.id.sliding_up_panel).getParent()).setState(SlidingUpLayout.State.FullyOpened);
        settle();
        screen(activity, "panel_info");
        // Collapses the panel again before showing the Timeline tab.
        activity.collapseBottomMenu();
        tabs.getChildTabViewAt(SecondaryMenuFragment.TAB_TIMELINE_POSITION).performClick();
        // The timeline is ready once its progress container is gone.
        waitFor(() -> menu.getTimeline().getView().findViewById(R.id.progress_container).getVisibility() == View.GONE);
        settle();
        screen(activity, "panel_timeline");
    }

    /** Lets the answers in flight come and the pages draw (about two seconds). */
    private static void settle() {
        // Deadline two seconds past the current wall-clock time; waitFor keeps polling until it
        // has passed.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Each row shows its address, and the states have come. */
    private static boolean shown(ListView list) {
        // Becomes true if at least one row shows its state line; any row without an address makes
        // the result false at once, and an empty list gives false.
        boolean states = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.address)).length() == 0) {
                return false;
            }
            states |= list.getChildAt(i).findViewById(R.id.unit_info_above).getVisibility() == View.VISIBLE;
        }
        return states;
    }

    private static void screen(MainActivity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must already be
        // laid out when this is called.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs' result is ignored, so an existing directory
        // is fine.
        File dir = new File("target/screens");
        dir.mkdirs();
        // Overwrites the PNG of the same name on each run.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
