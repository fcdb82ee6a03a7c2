package com.jalberix.wialon_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher would and waits for the stand-in server's answers. */
public final class Launch {
    public static final String DISPATCHER = "hash-dispatcher";

    private static MainActivity sActivity;
    private static Bitmap sFrame;

    public static MainActivity start(String authHash) {
        return launch(authHash).get();
    }

    /** Starts the app as {@link #start} does; the controller delivers later intents to it. */
    public static ActivityController<MainActivity> launch(String authHash) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (authHash != null) {
            intent.putExtra(Constants.WIALON_AUTH_HASH_KEY, authHash);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        sActivity = controller.get();
        return controller;
    }

    /**
     * Runs the main looper (its clock too) and draws the last started activity's window, as the
     * display would (animations move on draws), until the condition holds; fails after 15 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View window = sActivity == null ? null : sActivity.getWindow().getDecorView();
            if (window != null && window.getWidth() > 0) {
                if (sFrame == null || sFrame.getWidth() != window.getWidth() || sFrame.getHeight() != window.getHeight()) {
                    sFrame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                }
                window.draw(new Canvas(sFrame));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in and waits for the units screen with the given number of rows. */
    public static MainActivity startAtUnits(String authHash, int rows) {
        MainActivity activity = start(authHash);
        waitFor(() -> list(activity) != null && list(activity).getCount() == rows);
        return activity;
    }

    public static Fragment content(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    public static ListView list(MainActivity activity) {
        Fragment content = content(activity);
        return content == null || content.getView() == null ? null : (ListView) content.getView().findViewById(R.id.list);
    }

    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(item instanceof Unit ? ((Unit) item).getName()
                    : item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("text")) : item.toString());
        }
        return names;
    }

    /** A notification of the dispatcher (user 1) about the unit, stored as a received push is. */
    public static void addNotification(long unitId, String unitName, String text) {
        NotificationsDbHelper.getInstance(RuntimeEnvironment.getApplication())
                .addNotification(PushUtils.getCurrentServerHashCode(), 1, unitId, unitName, text, System.currentTimeMillis() / 1000);
    }

    /** Where the session has the unit. */
    public static LatLng position(long unitId) {
        UnitData.Position position = ((Unit) Session.getInstance().getItem(unitId)).getPosition();
        return new LatLng(position.getLatitude(), position.getLongitude());
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the list's row of that name (a unit in the units list opens it with its panel). */
    public static void tapRow(ListView list, String name) {
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The stand-in map of the shown Google map fragment. */
    public static GoogleMap googleMap(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) content(activity).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** A finger's tap on the shown map's view at the point. */
    public static void tap(MainActivity activity, GoogleMap map, LatLng point) {
        Point p = map.getProjection().toScreenLocation(point);
        swipe(content(activity).getView().findViewById(R.id.map), p.x, p.y, p.x, p.y);
    }

    /** A finger down at one point, moved to the other in four steps, and up there. */
    public static void swipe(View view, float x0, float y0, float x1, float y1) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
