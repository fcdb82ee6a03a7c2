/*
 * Runs MainActivity under Robolectric against the StandInServer singleton, which setUp resets so
 * that each test starts from the same server state. Each test signs in through the Launch helpers,
 * reads the resulting list, and then drives the screen with clicks, text entry, drawer items and
 * swipes. Results appear only after the app reacts, so the tests poll with waitFor rather than
 * asserting at once. The private helpers build row views from the adapter, switch the units list
 * into its edit mode, read the checkbox state of each row and swipe a row to show its buttons.
 */
package com.jalberix.wialon_client;

import static com.jalberix.wialon_client.Launch.DISPATCHER;
import static com.jalberix.wialon_client.Launch.content;
import static com.jalberix.wialon_client.Launch.list;
import static com.jalberix.wialon_client.Launch.names;
import static com.jalberix.wialon_client.Launch.startAtUnits;
import static com.jalberix.wialon_client.Launch.swipe;
import static com.jalberix.wialon_client.Launch.tapRow;
import static com.jalberix.wialon_client.Launch.text;
import static com.jalberix.wialon_client.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.UnitsListEditAdapter;
import com.jalberix.wialon_client.ui.adapters.UnitsMenuAdapter;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.wialon.remote.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class MainActivityTest {
    /**
     * The five unit names, in list order, that the DISPATCHER sign-in shows. Tests compare against
     * this list again after a new sign-in to prove that a cancelled edit changed nothing.
     */
    private static final List<String> MONITORED = Arrays.asList("Car 05", "Truck 02", "Truck 04", "Van 01", "Van 03");
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Accepting an edit keeps the chosen units for the next sign-in, as theEye test asserts.
        // Without this reset, one test's choice would change the list that later tests see.
        StandInServer.getInstance().reset();
    }

    @Test
    public void signsInAndShowsTheMonitoredUnits() {
        MainActivity activity = startAtUnits(DISPATCHER, 5);
        assertEquals(MONITORED, names(list(activity)));
        assertEquals("Units", text(content(activity).getView(), R.id.header_title));
    }

    @Test
    public void aRefusedOrMissingHashShowsTheLoginError() {
        // Both an unknown hash and no hash at all must end in the same error dialog, with no
        // content fragment shown.
        for (String hash : new String[]{"hash-unknown", null}) {
            final MainActivity activity = Launch.start(hash);
            waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog_tag_error") != null);
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_tag_error");
            assertEquals(activity.getString(R.string.login_error), text(dialog.getDialog().getWindow().getDecorView(), android.R.id.message));
            assertNull(content(activity));
        }
    }

    @Test
    public void signsInWithTheHashKeptOnTheActiveAccount() {
        // The account type comes from a resource and the hash sits in the account's user data
        // under WIALON_AUTH_HASH_KEY. Passing null to startAtUnits leaves the account as the only
        // source of the hash, so this user's two units appear.
        Account account = new Account("driver", mApp.getString(R.string.wialon_account_type));
        AccountManager.get(mApp).addAccountExplicitly(account, null, null);
        AccountManager.get(mApp).setUserData(account, Constants.WIALON_AUTH_HASH_KEY, "hash-driver");
        assertEquals(Arrays.asList("Pickup 21", "Tractor 22"), names(list(startAtUnits(null, 2))));
    }

    @Test
    public void rowsShowStateAddressAndAgeFilterByNameAndFollowNewMessages() {
        MainActivity activity = startAtUnits(DISPATCHER, 5);
        final ListView list = list(activity);
        // State, start, duration and address fill in after the list first shows. The test waits
        // until the events service holds unit states and the Van 01 row (position 3) has an
        // address.
        waitFor(() -> !activity.getEventsService().getUnitsStates().isEmpty() && text(row(list, 3), R.id.address).length() > 0);
        View van = row(list, 3);
        assertEquals("Van 01", text(van, R.id.name));
        assertEquals(View.VISIBLE, van.findViewById(R.id.unit_info_above).getVisibility());
        assertTrue(text(van, R.id.start).length() > 0 && text(van, R.id.duration).length() > 0);
        assertTrue(text(van, R.id.last_message_time_ago).length() > 0);
        assertTrue(text(van, R.id.distance).endsWith("km"));
        assertNotNull(((ImageView) van.findViewById(R.id.ignition_status)).getDrawable());
        // The last row, Van 03, shows no distance, unlike Van 01 above.
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.distance).getVisibility());

        EditText search = (EditText) content(activity).getView().findViewById(R.id.search);
        // Filtering ignores case: "VAN" keeps Van 01 and Van 03. Clearing the text brings back all
        // five rows.
        search.setText("VAN");
        waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Van 01", "Van 03"), names(list));
        search.setText("");
        waitFor(() -> list.getCount() == 5);

        // A fresh message for unit 101, the Van 01 row, changes that row's address and resets its
        // age to a count of seconds.
        StandInServer.getInstance().feedMessage(101, 57.7750, 11.9900, 42, 90);
        waitFor(() -> text(row(list, 3), R.id.address).equals("Lake View 9, Stonebridge"));
        assertTrue(text(row(list, 3), R.id.last_message_time_ago).endsWith(" s"));
    }

    @Test
    public void theEyeChoosesTheMonitoredUnitsAndAcceptKeepsThemForTheNextSignIn() {
        MainActivity activity = startAtUnits(DISPATCHER, 5);
        final ListView list = openEdit(activity);
        // The edit list holds eight units, and only the first five, the monitored ones, start
        // checked.
        assertEquals(Arrays.asList(true, true, true, true, true, false, false, false), checked(list));
        // Each tap toggles a row, so this unchecks Van 01 and checks Bus 07.
        tapRow(list, "Van 01");
        tapRow(list, "Bus 07");
        // The same button that opened the edit mode accepts the choice. The list then returns to
        // UnitsMenuAdapter with the new five units sorted by name.
        content(activity).getView().findViewById(R.id.button_near_search).performClick();
        List<String> chosen = Arrays.asList("Bus 07", "Car 05", "Truck 02", "Truck 04", "Van 03");
        waitFor(() -> list.getAdapter() instanceof UnitsMenuAdapter && names(list).equals(chosen));
        assertEquals(chosen, names(list(startAtUnits(DISPATCHER, 5))));
    }

    @Test
    public void selectAllDeselectAndCancelSendNothing() {
        MainActivity activity = startAtUnits(DISPATCHER, 5);
        ListView list = openEdit(activity);
        View view = content(activity).getView();
        // Select all checks all eight rows and deselect clears them. Cancel discards both, so the
        // list and the next sign-in still show MONITORED.
        view.findViewById(R.id.select_all).performClick();
        assertEquals(Arrays.asList(true, true, true, true, true, true, true, true), checked(list));
        view.findViewById(R.id.deselect).performClick();
        assertEquals(Arrays.asList(false, false, false, false, false, false, false, false), checked(list));
        view.findViewById(R.id.cancel_edit).performClick();
        assertEquals(MONITORED, names(list));
        assertEquals(MONITORED, names(list(startAtUnits(DISPATCHER, 5))));
    }

    @Test
    public void aSwipedRowOffersReportsLocatorNotificationsAndCommands() {
        // The notification is added before sign-in so that it is already there when Truck 02 (unit
        // 102) opens its notifications.
        Launch.addNotification(102, "Truck 02", "Door opened");
        final MainActivity activity = startAtUnits(DISPATCHER, 5);
        View truck = swipeLeft(list(activity), 1);
        truck.findViewById(R.id.button_reports).performClick();
        assertEquals("Truck 02 Report", ShadowToast.getTextOfLatestToast());

        truck.findViewById(R.id.button_locator).performClick();
        // Choosing hour1 in the locator dialog creates a link. The link is copied to the clipboard
        // and also offered for sharing.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hour1).performClick();
        final ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.getPrimaryClip() != null);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.matches("http://hosting\\.example/locator/index\\.html\\?t=\\w+"));
        // The started activity is a chooser, and the share intent sits inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        truck.findViewById(R.id.button_notifications).performClick();
        waitFor(() -> content(activity) instanceof NotificationsFragment && list(activity) != null);
        assertEquals("Truck 02", text(content(activity).getView(), R.id.header_title));
        assertEquals(Arrays.asList("Door opened"), names(list(activity)));

        // The header button on the notifications screen leads back to the five-row units list.
        content(activity).getView().findViewById(R.id.header_button).performClick();
        waitFor(() -> content(activity) instanceof UnitsFragment && list(activity) != null && list(activity).getCount() == 5);
        swipeLeft(list(activity), 1).findViewById(R.id.button_commands).performClick();
        waitFor(() -> content(activity) instanceof UnitCommandsFragment && list(activity) != null);
        ListView commands = list(activity);
        // The command is clicked by its index in the list's names. The server then records "Query
        // position" for unit 102, and the command_sent toast follows.
        commands.performItemClick(null, names(commands).indexOf("Query position"), 0);
        waitFor(() -> StandInServer.getInstance().getExecutedCommands(102).contains("Query position"));
        waitFor(() -> activity.getString(R.string.command_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theDrawerLeadsToNotificationsUnitsAndFeedback() {
        Launch.addNotification(102, "Truck 02", "Speeding");
        final MainActivity activity = startAtUnits(DISPATCHER, 5);
        content(activity).getView().findViewById(R.id.header_button).performClick();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
        ListView menu = (ListView) activity.findViewById(R.id.menu_list);
        assertEquals(Arrays.asList("Units", "Map", "Notifications", "Log out", "Feedback"), names(menu));
        // Menu positions are 0 Units, 1 Map, 2 Notifications, 3 Log out and 4 Feedback. The
        // Notifications row counts the single added notification.
        assertEquals("1", text(menu.getAdapter().getView(2, null, menu), R.id.count));

        menu.performItemClick(null, 2, 2);
        waitFor(() -> content(activity) instanceof NotificationsFragment && list(activity) != null);
        assertEquals(Arrays.asList("Truck 02"), names(list(activity)));
        // The notifications list first shows one row per unit. Tapping a unit row replaces it with
        // that unit's messages.
        list(activity).performItemClick(null, 0, 0);
        waitFor(() -> list(activity) != null && names(list(activity)).equals(Arrays.asList("Speeding")));

        menu.performItemClick(null, 0, 0);
        waitFor(() -> content(activity) instanceof UnitsFragment && list(activity) != null && list(activity).getCount() == 5);

        // Feedback starts a chooser that wraps an ACTION_SENDTO intent to a mailto address built
        // from BuildConfig.FEEDBACK_EMAIL.
        menu.performItemClick(null, 4, 4);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + BuildConfig.FEEDBACK_EMAIL, mail.getDataString());
    }

    /**
     * Passing null as the convertView makes the adapter build a new view from its current data.
     * The result is correct even for a row that is not on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * While the units list is shown, the button next to the search field switches it to
     * UnitsListEditAdapter. In edit mode the same button accepts the choice.
     */
    private static ListView openEdit(MainActivity activity) {
        content(activity).getView().findViewById(R.id.button_near_search).performClick();
        waitFor(() -> list(activity).getAdapter() instanceof UnitsListEditAdapter);
        return list(activity);
    }

    /**
     * Reads the checked flag of each row in adapter order by looking up the row's item in
     * getUnitsStates.
     */
    private static List<Boolean> checked(ListView list) {
        UnitsListEditAdapter adapter = (UnitsListEditAdapter) list.getAdapter();
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            checked.add(adapter.getUnitsStates().get(adapter.getItem(i)));
        }
        return checked;
    }

    /** Drags across the row at the position from right to left, as a finger would. */
    private static View swipeLeft(final ListView list, int position) {
        // getChildAt needs laid-out children, and its index counts from the first visible child.
        // The row must be laid out before its top and height are read.
        waitFor(() -> list.getChildCount() > position);
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // Drags from x 280 to x 20 at the row's vertical centre. Once the row has scrolled left
        // its buttons show, and the row is returned so they can be clicked.
        swipe(list, 280, y, 20, y);
        waitFor(() -> row.getScrollX() > 0);
        return row;
    }
}
