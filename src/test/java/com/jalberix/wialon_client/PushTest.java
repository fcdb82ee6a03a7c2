/*
 * Robolectric tests of push notifications against StandInServer. They check that signing in as
 * DISPATCHER registers this device once as an entry of the user's mobile-apps properties, that a
 * changed registration id updates that entry, and that log-out offers to remove only this device's
 * entry. They also check that an incoming push posts a system notification, raises the drawer
 * badge and enables the unit's button, and that tapping the notification opens the unit on the map
 * with a preview. Three helpers do the shared work: push() fakes the platform broadcast,
 * waitForPushApp() polls for this device's entry, and apps() re-signs in to read the server's
 * current list.
 */
package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.Launch.DISPATCHER;
import static com.jalberix.wialon_client.Launch.content;
import static com.jalberix.wialon_client.Launch.list;
import static com.jalberix.wialon_client.Launch.names;
import static com.jalberix.wialon_client.Launch.startAtUnits;
import static com.jalberix.wialon_client.Launch.text;
import static com.jalberix.wialon_client.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.services.PushReceiver;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.ItemPropertiesPlugin;
import com.wialon.remote.StandInServer;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class PushTest {
    /**
     * Application context used for shared preferences, broadcasts and the notification manager.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the server's users' mobile-app entries and other state, so the single-entry
        // assertions below see only what this test registered.
        StandInServer.getInstance().reset();
    }

    @Test
    public void signInAddsThisDeviceAsAPushAppOnceAndMovesItToAChangedId() {
        // First sign-in; registration of this device runs in the background, so the entry is
        // awaited rather than read at once.
        startAtUnits(DISPATCHER, 5);
        JsonObject app = waitForPushApp();
        // apps() signs in afresh, so this compares the server's whole list with the single entry
        // found above.
        assertEquals(Arrays.asList(app), apps());
        // The entry's app settings object "as" carries the package name as "appid".
        assertEquals(mApp.getPackageName(), app.getAsJsonObject("as").get("appid").getAsString());
        assertEquals(1, app.getAsJsonObject("cp").get("ui").getAsLong());
        // A second sign-in with the same registration id must leave the list unchanged, not add a
        // duplicate entry.
        startAtUnits(DISPATCHER, 5);
        assertEquals(Arrays.asList(app), apps());

        // the app is updated and Play services hand out a new registration id
        mApp.getSharedPreferences("gcm_preferences_key", Context.MODE_PRIVATE).edit().putInt("property_app_version", 1).commit();
        // Clearing this preferences file makes the next start obtain a registration id different
        // from the one stored in the entry.
        mApp.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE).edit().clear().commit();
        startAtUnits(DISPATCHER, 5);
        // Waits until the app holds the new id, so waitForPushApp() below looks for the entry
        // under the new uid rather than matching the old one.
        waitFor(() -> !PushUtils.getRegistrationId(mApp).equals(app.get("uid").getAsString()));
        waitForPushApp();
        List<JsonObject> apps = apps();
        // Still exactly one entry, with the same "id": the old entry is rewritten with the new uid
        // instead of a second one being added.
        assertEquals(1, apps.size());
        assertEquals(app.get("id"), apps.get(0).get("id"));
        assertEquals(PushUtils.getRegistrationId(mApp), apps.get(0).get("uid").getAsString());
    }

    @Test
    public void logOutAsksWhetherToRemoveThisDevicesEntry() {
        // Answering the dialog's negative button logs out but keeps the entry, as the count of one
        // below shows.
        logOut(startAtUnits(DISPATCHER, 5), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, apps().size());
        // Signs in again so that an entry of another kind can be added through the live session's
        // plugin.
        MainActivity activity = startAtUnits(DISPATCHER, 5);
        // another kind of app's entry, without app settings, is not this device's and stays
        ItemPropertiesPlugin plugin = Session.getInstance().getCurrUser().getMobileAppsPlugin();
        plugin.createProperty("{\"n\":\"Web\",\"uid\":\"web-1\"}", new ResponseHandler());
        // Both this device's entry and the web entry must be on the plugin before logging out, or
        // the removal could run before the web entry exists.
        waitFor(() -> plugin.getProperties().size() == 2);
        // The positive answer removes this device's entry only; the web entry, which has no "as"
        // settings, is the one left.
        logOut(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, apps().size());
        assertEquals("web-1", apps().get(0).get("uid").getAsString());
    }

    @Test
    public void aPushIsStoredShownAndRaisesTheBadgeAndTheUnitsButton() {
        // Before any push the second row's notifications button is disabled; waitFor on the child
        // count ensures row index 1 exists.
        MainActivity activity = startAtUnits(DISPATCHER, 5);
        ListView units = list(activity);
        waitForPushApp();
        waitFor(() -> units.getChildCount() > 1);
        assertFalse(units.getChildAt(1).findViewById(R.id.button_notifications).isEnabled());
        // The receiver stores the push, posts a notification and updates the UI; push() idles the
        // main looper so all of that has run on return.
        push(102, "Truck 02", "Speeding");
        // Robolectric's notification-manager shadow records posted notifications; index 0 is the
        // only one this test has caused.
        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Speeding", shadowOf(notification).getContentText());
        assertEquals("1", badge(activity));
        // The unit row's button is re-enabled asynchronously, so it is polled rather than asserted
        // at once.
        waitFor(() -> units.getChildAt(1).findViewById(R.id.button_notifications).isEnabled());
    }

    @Test
    public void tappingTheNotificationShowsTheUnitOnTheMapWithIt() {
        // A controller rather than a started activity, because the tap is later delivered through
        // controller.newIntent to the same instance.
        ActivityController<MainActivity> controller = Launch.launch(DISPATCHER);
        MainActivity activity = controller.get();
        waitFor(() -> list(activity) != null);
        push(103, "Van 03", "Door opened");
        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The shadow of the notification's PendingIntent exposes the Intent it wraps, that is,
        // what a tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // SINGLE_TOP is required so the tap reaches the running activity through onNewIntent
        // instead of starting a second one.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(tap);
        // The preview is found by its class-name tag and must be resumed before its view and the
        // map fragment are read.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName()) != null
                && activity.getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName()).isResumed());
        assertTrue(content(activity) instanceof GoogleMapFragment);
        // The map fragment is opened for the pushed unit, whose id travels in its arguments under
        // UNIT_ID_KEY.
        assertEquals(103, content(activity).getArguments().getLong(Constants.UNIT_ID_KEY));
        assertTrue(activity.getSecondaryMenuFragment().isVisible());
        View preview = activity.getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName()).getView();
        assertEquals("Door opened", text(preview, R.id.text));
    }

    @Test
    public void theNotificationsRowListsThemByUnitAndOpeningThemClearsTheBadge() {
        MainActivity activity = startAtUnits(DISPATCHER, 5);
        push(102, "Truck 02", "Speeding");
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 2, 2);
        waitFor(() -> content(activity) instanceof NotificationsFragment && list(activity) != null);
        // The first level of the notifications screen lists units that have pushes, one row per
        // unit name.
        assertEquals(Arrays.asList("Truck 02"), names(list(activity)));
        // Seeing the unit list alone leaves the badge at one; only opening the unit's
        // notifications below clears it.
        assertEquals("1", badge(activity));
        list(activity).performItemClick(null, 0, 0);
        waitFor(() -> list(activity) != null && names(list(activity)).equals(Arrays.asList("Speeding")));
        assertEquals("", badge(activity));
    }

    /** A push for the dispatcher, delivered as Play services would. */
    private void push(long unitId, String unitName, String message) {
        // The intent mirrors a push delivery: the RECEIVE action, the app's category and package,
        // and the C2D_MESSAGE permission the receiver is declared with. Unit id and user id go in
        // as strings, the form push extras arrive in.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(BuildConfig.APPLICATION_ID)
                .setPackage(mApp.getPackageName())
                .putExtra(PushUtils.EXTRA_MESSAGE, message).putExtra(PushReceiver.EXTRA_UNIT_ID, String.valueOf(unitId))
                .putExtra(PushReceiver.EXTRA_UNIT_NAME, unitName).putExtra(PushReceiver.EXTRA_USER_ID, "1"),
                Manifest.permission.C2D_MESSAGE);
        // Runs the main looper's queue so the receiver and any work it posts finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's Notifications badge ("" when hidden). */
    private static String badge(MainActivity activity) {
        ListView menu = (ListView) activity.findViewById(R.id.menu_list);
        // Builds a fresh view for row 2 from the adapter instead of reading a laid-out child, so
        // the badge reflects the adapter's current data even if the list has not redrawn.
        TextView count = (TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Log out from the drawer, answering the dialog with the button; waits till the app has closed. */
    private static void logOut(MainActivity activity, int button) {
        // Waits for registration first, so the dialog's answer acts on an entry that already
        // exists on the server.
        waitForPushApp();
        ListView menu = (ListView) activity.findViewById(R.id.menu_list);
        // Guards the hard-coded position: clicking row 3 below is only meaningful if it is the Log
        // out row.
        assertEquals("Log out", names(menu).get(3));
        menu.performItemClick(null, 3, 3);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog_tag_ok_cancel") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_tag_ok_cancel");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Log-out is complete only when the activity is finishing and the session has dropped its
        // user; apps() then signs in again on its own.
        waitFor(() -> activity.isFinishing() && Session.getInstance().getCurrUser() == null);
    }

    /** The signed-in user's entry of this device's registration id, once the server has it. */
    private static JsonObject waitForPushApp() {
        // One-element array so the lambda can hand the matching entry back out.
        final JsonObject[] app = new JsonObject[1];
        waitFor(() -> {
            // Re-reads the properties on every poll, because the entry arrives from the server
            // asynchronously.
            for (String entry : Session.getInstance().getCurrUser().getMobileAppsPlugin().getProperties()) {
                app[0] = new JsonParser().parse(entry).getAsJsonObject();
                // Matches by uid against the id currently stored on the device, so after a
                // re-registration only the updated entry counts.
                if (app[0].get("uid").getAsString().equals(PushUtils.getRegistrationId(RuntimeEnvironment.getApplication()))) {
                    return true;
                }
            }
            return false;
        });
        return app[0];
    }

    /** The dispatcher's push apps as a new sign-in sees them (after the calls the app has sent). */
    private static List<JsonObject> apps() {
        // Set from the login callback and polled by waitFor; loginAuthHash answers asynchronously.
        final AtomicBoolean signedIn = new AtomicBoolean();
        // Signing in again replaces the session's user, so the properties below are those the
        // server returns now, not the plugin's cached ones.
        Session.getInstance().loginAuthHash(DISPATCHER, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                signedIn.set(true);
            }
        });
        waitFor(signedIn::get);
        List<JsonObject> apps = new ArrayList<>();
        // Each property is a JSON string; all entries are returned, including ones not belonging
        // to this device.
        for (String entry : Session.getInstance().getCurrUser().getMobileAppsPlugin().getProperties()) {
            apps.add(new JsonParser().parse(entry).getAsJsonObject());
        }
        return apps;
    }
}
