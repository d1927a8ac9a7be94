package com.jalnelin.geobiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.DBHelper;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.NotificationsListenerService;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentChat;
import com.jalnelin.geobiz.fragments.FragmentConnectionMap;
import com.jalnelin.geobiz.fragments.FragmentHome;
import com.jalnelin.geobiz.fragments.FragmentProfile;
import com.jalnelin.geobiz.fragments.FragmentTabDiscover;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import dmax.dialog.SpotsDialog;
import io.paperdb.Paper;

/** Connections, connection requests and the connections map. */
public class ConnectionsTest extends AppTest {

    private static final int CONNECTIONS = R.id.connections_recycler_view_list;
    private static final int REQUESTS = R.id.recycler_connection_request;

    @Test
    public void connectionsListSortsAndOpensChatAndProfile() throws Exception {
        signIn("Cora", "List");
        Person me = me();
        openTab(1);
        waitFor("empty message", () -> view(R.id.connection_list_tv_no_data).isShown());
        // The empty text comes from the "Empty_Connection" preference.
        assertEquals(prefs().getString("Empty_Connection"), text(R.id.connection_list_tv_no_data));

        Person near = connected(me, "Near", "1", "1");
        // Far is connected after Near, so Far is the latest.
        connected(me, "Far", "10", "10");
        click(R.id.connections_tv_latest);
        waitFor("latest first", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).equals(Arrays.asList("Far Person", "Near Person")));
        // under "Latest" a row tells when the connection was made
        assertTrue(rows(CONNECTIONS, R.id.row_connections_tv_info).get(0).matches("\\d{4}-\\d\\d-\\d\\d .*"));
        // Measured now to compare after the list is refreshed.
        int gap = gap(CONNECTIONS);

        // Under Latest, row 1 is Near.
        tap(CONNECTIONS, 1, R.id.row_connections_tv_chat);
        screen(FragmentChat.class);
        assertEquals(near.xmpp, GeoBizApp.Receiver_ID);
        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        waitFor("rows again", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).size() == 2);

        click(R.id.connections_tv_distance);
        waitFor("nearest first", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).equals(Arrays.asList("Near Person", "Far Person")));
        assertEquals(Arrays.asList("97.7 miles", "974.6 miles"), rows(CONNECTIONS, R.id.row_connections_tv_info));
        click(R.id.connections_tv_latest);
        waitFor("latest again", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).get(0).equals("Far Person"));
        // refreshing keeps the spacing, and the chat table one row per connection
        assertEquals(gap, gap(CONNECTIONS));
        DBHelper db = DBHelper.getInstance(activity);
        assertEquals(1, db.read("SELECT * FROM Connection_Data WHERE ToUser_ID = '" + near.xmpp + "'").getmRow().size());

        // Under Latest, row 0 is Far.
        tap(CONNECTIONS, 0, R.id.row_connections_tv_name);
        screen(FragmentProfile.class);
        waitFor("far's profile", () -> text(R.id.profile_tv_username).equals("Far Person"));
    }

    @Test
    public void requestsAreAcceptedIntoConnectionsOrRejected() throws Exception {
        signIn("Rhea", "Quest");
        Person me = me();
        Person eve = person("Eve", "Asker", "1", "1", "Design");
        Person fay = person("Fay", "Asker", "2", "2", "Design");
        post(eve, Constants.URL.SEND_REQUEST, "user_id", me.id);
        post(fay, Constants.URL.SEND_REQUEST, "user_id", me.id);
        openTab(2);
        // Newest request first: Fay asked after Eve.
        waitFor("requests", () -> rows(REQUESTS, R.id.row_request_tv_name).equals(Arrays.asList("Fay Asker", "Eve Asker")));
        // The "count" preference follows the number of pending requests.
        assertEquals("2", prefs().getString("count"));

        // Measured before the reload to compare its spacing.
        int top = ((RecyclerView) view(REQUESTS)).getChildAt(0).getTop();
        // Row 1 is Eve's, the older request.
        tap(REQUESTS, 1, R.id.row_request_tv_accept);
        assertEquals("You are now connected with Eve Asker", okDialog());
        // OK reloads the list behind a progress dialog
        waitFor("reloaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Fay Asker"), rows(REQUESTS, R.id.row_request_tv_name));
        // the reload keeps the list's spacing
        assertEquals(top, ((RecyclerView) view(REQUESTS)).getChildAt(0).getTop());
        tap(REQUESTS, 0, R.id.row_request_tv_reject);
        assertEquals("Request declined", okDialog());
        waitFor("no requests", () -> view(R.id.connection_request_list_tv_no_data).isShown());
        assertEquals(prefs().getString("Empty_Request"), text(R.id.connection_request_list_tv_no_data));
        assertEquals("0", prefs().getString("count"));

        openTab(1);
        waitFor("eve connected", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).equals(Arrays.asList("Eve Asker")));

        // a request whose sender has deleted their account is gone when the list is shown again
        Person gus = person("Gus", "Asker", "3", "3", "Design");
        post(gus, Constants.URL.SEND_REQUEST, "user_id", me.id);
        openTab(2);
        waitFor("gus asks", () -> rows(REQUESTS, R.id.row_request_tv_name).equals(Arrays.asList("Gus Asker")));
        // The account goes after the list was shown, so only a reload can drop the row.
        post(gus, Constants.URL.DELETE_ACCOUNT);
        openTab(1);
        // Leaving the tab and coming back reloads the requests.
        openTab(2);
        waitFor("no requests again", () -> view(R.id.connection_request_list_tv_no_data).isShown());
        assertTrue(rows(REQUESTS, R.id.row_request_tv_name).isEmpty());
    }

    @Test
    public void mapMarksConnectionsWithCoordinatesAndItsInfoWindowOpensChat() throws Exception {
        signIn("Mara", "Map");
        Person me = me();
        connected(me, "Geo", "1", "1");
        Person geo2 = connected(me, "Geo2", "2", "2");
        connected(me, "Nowhere", "", "");
        openTab(1);
        waitFor("rows", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).size() >= 2);
        // a refused location permission is told, not asked for again at once
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.mTextViewMap.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both location permissions are answered as denied.
        activity.onRequestPermissionsResult(4, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Permission is not granted", ShadowToast.getTextOfLatestToast());
        // Permissions are granted only after the refusal has been checked.
        deviceAt(0.5, 0.5);

        // a row shows that one connection on the map
        tap(CONNECTIONS, 1, 0);
        screen(FragmentConnectionMap.class);
        waitFor("geo2's marker", () -> markers().equals(Arrays.asList("Geo2")));
        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        // leaving the map ends its location updates
        assertTrue(shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        // leaving the map keeps the activity's screens whole: a restart (a turn of the phone) restores them
        activity.recreate();
        idle();
        // recreate() builds a new activity; the field must point at the resumed one, or later
        // lookups hit the destroyed one.
        activity = (HomeActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        screen(FragmentHome.class);
        openTab(1);
        waitFor("rows", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).size() >= 2);

        click(R.id.home_textview_map);
        screen(FragmentConnectionMap.class);
        waitFor("markers", () -> markers().size() == 2);
        // Compared as a set because marker order is not fixed. Nowhere has empty coordinates and
        // gets no marker.
        assertEquals(new HashSet<>(Arrays.asList("Geo", "Geo2")), new HashSet<>(markers()));
        ViewGroup markers = markerViews();
        for (int i = 0; i < markers.getChildCount(); i++) {
            // the marker is drawn from the person's photo
            assertNotNull(((TextView) markers.getChildAt(i)).getCompoundDrawables()[1]);
        }
        // markers() and markerViews() list children in the same order, so the title's index is the
        // marker's view.
        View marker = markers.getChildAt(markers().indexOf("Geo2"));
        marker.performClick();
        idle();
        assertEquals("Geo2", text(R.id.title));
        assertEquals("195.4 miles", text(R.id.snippet));
        // the window the map puts around the adapter's contents
        ((View) view(R.id.title).getParent().getParent().getParent()).performClick();
        idle();
        screen(FragmentChat.class);
        assertEquals(geo2.xmpp, GeoBizApp.Receiver_ID);
    }

    @Test
    public void laterPagesShowAndTheirRowsCanBeAcceptedAndMapped() throws Exception {
        signIn("Paula", "Pages");
        Person me = me();
        List<Person> askers = new ArrayList<>();
        // Twelve requests, oldest first, with latitudes 1 to 12. The first page holds 10, so two
        // land on page 2.
        for (int i = 0; i < 12; i++) {
            Person asker = person("Asker" + i, "Person", String.valueOf(i + 1), "1", "Design");
            post(asker, Constants.URL.SEND_REQUEST, "user_id", me.id);
            askers.add(asker);
        }
        deviceAt(0.5, 0.5);
        openTab(2);
        waitFor("page 1", () -> adapterCount(REQUESTS) == 10);
        // Reaching the end of the list loads the next page.
        scrollToEnd(REQUESTS);
        waitFor("page 2", () -> adapterCount(REQUESTS) == 12);
        scrollToEnd(REQUESTS);
        assertEquals("Asker0 Person", lastRow(REQUESTS, R.id.row_request_tv_name));
        // the oldest request, on page 2
        tap(REQUESTS, lastChild(REQUESTS), R.id.row_request_tv_accept);
        assertEquals("You are now connected with Asker0 Person", okDialog());
        // the reload starts from page 1 again, and scrolling brings page 2 again
        waitFor("page 1 again", () -> adapterCount(REQUESTS) == 10);
        scrollToEnd(REQUESTS);
        // One of the 12 was accepted, so 11 remain.
        waitFor("page 2 again", () -> adapterCount(REQUESTS) == 11);

        // Accepting the other 11 through the server makes 12 connections, more than one page.
        for (Person asker : askers.subList(1, 12)) {
            post(me, Constants.URL.ACCEPT_REQUEST, "user_id", asker.id);
        }
        openTab(1);
        waitFor("page 1", () -> adapterCount(CONNECTIONS) == 10);
        scrollToEnd(CONNECTIONS);
        waitFor("page 2", () -> adapterCount(CONNECTIONS) == 12);
        scrollToEnd(CONNECTIONS);
        assertEquals("Asker0 Person", lastRow(CONNECTIONS, R.id.row_connections_tv_name));
        click(R.id.home_textview_map);
        screen(FragmentConnectionMap.class);
        // The map marks connections from both pages, not only page 1.
        waitFor("a marker for each connection", () -> markers().size() == 12);
    }

    @Test
    public void aMessageFromAConnectionCountsOnItsRow() throws Exception {
        signIn("Una", "Read");
        Person me = me();
        Person ned = connected(me, "Ned", "1", "1");
        openTab(1);
        waitFor("row", () -> rows(CONNECTIONS, R.id.row_connections_tv_name).size() == 1);
        // opening a chat once keeps the profile the push handler needs
        tap(CONNECTIONS, 0, R.id.row_connections_tv_chat);
        screen(FragmentChat.class);
        // This is the default Paper book, not the "user_details" book that sign-in writes.
        waitFor("profile kept", () -> Paper.book().read("USER_DETAILS") != null);
        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        waitFor("row again", () -> rows(CONNECTIONS, R.id.row_connections_tv_unread).size() == 1);
        assertFalse(view(R.id.row_connections_tv_unread).isShown());

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Hello");
        push.putExtra("badge", "1");
        // "from" must be Ned's XMPP username for the count to land on his row.
        push.putExtra("custom", new JSONObject().put("from", ned.xmpp).put("to", "me").put("timestamp", "1700000000").toString());
        // The service is created and started directly, as the system does for an incoming push.
        Robolectric.buildService(NotificationsListenerService.class, push).create().startCommand(0, 1);
        waitFor("unread count", () -> view(R.id.row_connections_tv_unread).isShown() && text(R.id.row_connections_tv_unread).equals("1"));

        // once Ned deletes his account, sorting again leaves only the empty message
        post(ned, Constants.URL.DELETE_ACCOUNT);
        // Sorting again reloads the list from the server.
        click(R.id.connections_tv_distance);
        waitFor("empty message", () -> view(R.id.connection_list_tv_no_data).isShown());
        assertTrue(rows(CONNECTIONS, R.id.row_connections_tv_name).isEmpty());
        // when the server has ended the session its message shows, and the progress dialog is gone
        post(me, Constants.URL.LOGOUT);
        view(R.id.connections_tv_latest).performClick();
        // idle() would never return here; the list reload leaves a progress dialog spinning.
        stepUntilMessage();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SpotsDialog && d.isShowing()));
    }

    // ---- helpers ----

    /** Someone who asked me and whom I accepted, through the server. */
    private static Person connected(Person me, String first, String latitude, String longitude) throws Exception {
        Person person = person(first, "Person", latitude, longitude, "Design");
        post(person, Constants.URL.SEND_REQUEST, "user_id", me.id);
        post(me, Constants.URL.ACCEPT_REQUEST, "user_id", person.id);
        return person;
    }

    /** A device that may locate itself, and has a last known location. */
    private static void deviceAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** From home, opens Discover and then the tab given by tapping it. */
    private void openTab(int index) {
        if (!(current() instanceof FragmentTabDiscover)) {
            click(R.id.home_ll_discover);
            screen(FragmentTabDiscover.class);
        }
        TabLayout tabs = view(R.id.tablayout_connection);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    private SharedPreferencesUtils prefs() {
        return new SharedPreferencesUtils(activity);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The text of one view in each row on screen. */
    private List<String> rows(int listId, int textId) {
        RecyclerView list = view(listId);
        List<String> texts = new ArrayList<>();
        // Only rows on screen count, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps a view of a row on screen; 0 taps the row itself. */
    private void tap(int listId, int row, int viewId) {
        // The row index counts children on screen, not adapter positions.
        View child = ((RecyclerView) view(listId)).getChildAt(row);
        (viewId == 0 ? child : child.findViewById(viewId)).performClick();
        idle();
    }

    private int gap(int listId) {
        RecyclerView list = view(listId);
        // Needs at least two rows on screen.
        return list.getChildAt(1).getTop() - list.getChildAt(0).getBottom();
    }

    private int adapterCount(int listId) {
        return ((RecyclerView) view(listId)).getAdapter().getItemCount();
    }

    /** Flings the list to its end, as a finger does. */
    private void scrollToEnd(int listId) {
        final RecyclerView list = view(listId);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Loading the next page starts from the scroll, so this waits for the scroll to stop.
        waitFor("scrolled", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    private int lastChild(int listId) {
        return ((RecyclerView) view(listId)).getChildCount() - 1;
    }

    private String lastRow(int listId, int textId) {
        List<String> texts = rows(listId, textId);
        return texts.get(texts.size() - 1);
    }

    /** Runs the main thread a message at a time until a message shows: idling never ends while a progress dialog spins. */
    private void stepUntilMessage() throws InterruptedException {
        // Gives up after 20 seconds. The sleep lets background answers reach the main thread.
        long end = System.currentTimeMillis() + 20000;
        while (!(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog && ShadowDialog.getLatestDialog().isShowing())) {
            assertTrue("timed out waiting for a message", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }

    /** Taps OK on the message shown, and returns the message. */
    private String okDialog() {
        // not the progress dialog shown while the server answers
        waitFor("message", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_textview_message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.custom_alert_textview_message)).getText().toString();
        // OK may start a reload; idle() lets it begin before the caller checks.
        dialog.findViewById(R.id.custom_alert_textview_positive).performClick();
        idle();
        return message;
    }

    /** The stand-in map's view lists each marker as its icon above its title. */
    private ViewGroup markerViews() {
        Fragment map = current().getChildFragmentManager().findFragmentById(R.id.connection_map);
        return (ViewGroup) ((ViewGroup) ((ViewGroup) map.getView()).getChildAt(0)).getChildAt(0);
    }

    private List<String> markers() {
        ViewGroup views = markerViews();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < views.getChildCount(); i++) {
            titles.add(((TextView) views.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
