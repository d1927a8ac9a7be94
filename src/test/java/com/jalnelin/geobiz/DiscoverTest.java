/*
 * Robolectric tests of the Discover tab. Each test seeds people and settings on the server, signs
 * in, and then drives the card deck, the settings screens and the search filters through the UI.
 * Each test then checks what the deck shows and what the server reports through requestsTo and
 * discoveredBy. settle() is the sync point after any step that calls the server: it waits for the
 * app's queued background work and for any progress dialog to close. top(), topCard() and cards()
 * read the deck from its last child, and cards() empties the deck as it reads it.
 */
package com.jalnelin.geobiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentDiscoverSettings;
import com.jalnelin.geobiz.fragments.FragmentEditKeyword;
import com.jalnelin.geobiz.fragments.FragmentEditServicesUser;
import com.jalnelin.geobiz.fragments.FragmentProfile;
import com.jalnelin.geobiz.fragments.FragmentSearchFilters;
import com.jalnelin.geobiz.fragments.FragmentSelectSectorsUser;
import com.jalnelin.geobiz.fragments.FragmentSetLocation;
import com.jalnelin.geobiz.fragments.FragmentTabDiscover;
import com.daprlab.aaron.swipedeck.SwipeDeck;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Discover: cards, requests by swipe, discover settings and search filters. */
public class DiscoverTest extends AppTest {

    @Test
    public void cardsComeFromTheServerAndARightSwipeSendsARequest() throws Exception {
        // Ann sits exactly on the search point that near() sets, so her card reads 0.0 miles. Bob
        // is 0.01 degrees of latitude south, roughly 0.7 miles, which is inside the 5-mile radius.
        Person ann = person("Ann", "Lee", "-44.000", "171.000", "Accounting");
        Person bob = person("Bob", "Ray", "-44.010", "171.000", "Legal advice, Accounting");
        signIn("Cara", "Diaz");
        near("-44.0", "171.0");
        openDiscover();

        assertEquals("Ann Lee", top());
        View card = topCard();
        assertEquals("Ann's job", text(card, R.id.swipe_card_tv_job_position));
        assertEquals("0.0 Miles Away", text(card, R.id.swipe_card_tv_miles));
        RecyclerView services = card.findViewById(R.id.swipe_card_recyclerview_service);
        // Ann was given one service, and her card's service list holds exactly that one row.
        assertEquals(1, services.getAdapter().getItemCount());

        // Dragging the full deck width to the right counts as a right swipe. Bob's card moves up
        // at once, before any server call is awaited.
        drag(deck().getWidth());
        assertEquals("Bob Ray", top());
        // The request goes out in the background, so the server is read only after settle().
        settle();
        assertEquals(Arrays.asList("Cara Diaz"), requestsTo(ann));
        // Bob gets nothing because only the card swiped right sends a request.
        assertEquals(Arrays.asList(), requestsTo(bob));

        // Tapping a card opens that person's profile without taking the card off the deck, as the
        // check after coming back shows.
        topCard().performClick();
        screen(FragmentProfile.class);
        waitFor("Bob's profile", () -> ((TextView) view(R.id.profile_tv_username)).getText().toString().equals("Bob Ray"));
        click(R.id.home_imageview_drawer);
        screen(FragmentTabDiscover.class);
        settle();
        assertEquals("Bob Ray", top());
    }

    @Test
    public void savedSettingsAndFiltersChangeTheCards() throws Exception {
        Person cyd = person("Cyd", "Ames", "-40.000", "175.000", "Zither tuning");
        Person dot = person("Dot", "Bell", "-40.010", "175.000", "Yurt repair");
        Person gus = person("Gus", "Hale", "-40.020", "175.000", "Yurt repair");
        // Eli is half a degree south of the others, about 35 miles, and never shows among the
        // cards checked below.
        person("Eli", "Cole", "-40.500", "175.000", "Yurt repair");
        // Genders and Gus's sector are set directly on the server, so only Gus can pass every
        // filter chosen later.
        post(cyd, Constants.URL.UPDATE_PROFILE, "gender", "1");
        post(dot, Constants.URL.UPDATE_PROFILE, "gender", "2");
        post(gus, Constants.URL.UPDATE_PROFILE, "gender", "1", "sectors", "9");
        signIn("Fay", "Dunn");
        post(me(), Constants.URL.UPDATE_PROFILE, "sectors", "14");
        // Granting permission and setting a known location first means the settings screen opens
        // normally before the refusal below is staged.
        deviceAt(-40.0, 175.0);
        openDiscover();

        click(R.id.home_imageview_settings);
        screen(FragmentDiscoverSettings.class);
        ((SeekBar) view(R.id.discover_settings_seekbar_distance)).setProgress(10);
        // a refused location permission is told, not asked for again at once
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.discover_settings_ll_set_location);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are answered as denied through the activity's own callback, as the
        // system would answer after a refusal.
        activity.onRequestPermissionsResult(4, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The latest request is still the same object, so the app did not make a second request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Permission is not granted", ShadowToast.getTextOfLatestToast());
        // Granting now and giving a last known fix lets the second tap reach the set location
        // screen, which fills in the device's coordinates.
        deviceAt(-40.0, 175.0);
        click(R.id.discover_settings_ll_set_location);
        screen(FragmentSetLocation.class);
        assertEquals("-40.0, 175.0", ((TextView) view(R.id.set_location_tv_coordinates)).getText().toString());
        // Done here goes back to settings, and Done there saves them, which the toast confirms
        // once the save is through.
        click(R.id.home_textview_done);
        screen(FragmentDiscoverSettings.class);
        click(R.id.home_textview_done);
        settle();
        assertEquals("Discover settings saved", ShadowToast.getTextOfLatestToast());
        // With show_geobiz on, Cyd's server list of discover cards includes the signed-in user.
        assertTrue(discoveredBy(cyd).contains("Fay Dunn"));
        // Tapping the show switch and saving again takes the user out of Cyd's list.
        click(R.id.discover_settings_imageview_show_geobiz);
        click(R.id.home_textview_done);
        settle();
        assertFalse(discoveredBy(cyd).contains("Fay Dunn"));
        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        // cards() passes every card, so afterwards the deck is empty and no request has been sent.
        assertEquals(Arrays.asList("Cyd Ames", "Dot Bell", "Gus Hale"), cards());

        click(R.id.home_imageview_settings);
        screen(FragmentDiscoverSettings.class);
        click(R.id.discover_settings_ll_search_filters);
        screen(FragmentSearchFilters.class);
        settle();
        click(R.id.search_filter_rl_women);
        // a chosen search sector (Legal, Gus's) counts over the profile's own (Transport)
        click(R.id.search_filter_ll_select_sector);
        screen(FragmentSelectSectorsUser.class);
        settle();
        // The first sector row is ticked while the list is still unfiltered.
        this.<RecyclerView>view(R.id.sectors_list_recyclerview).getChildAt(0).findViewById(R.id.row_rv_toggle).performClick();
        ((EditText) view(R.id.search_sector)).setText("Legal");
        // idle() lets the search text filter the list, so the first row is now the searched sector
        // when it is ticked.
        idle();
        this.<RecyclerView>view(R.id.sectors_list_recyclerview).getChildAt(0).findViewById(R.id.row_rv_toggle).performClick();
        click(R.id.home_textview_done);
        screen(FragmentSearchFilters.class);
        settle();
        click(R.id.search_filter_ll_select_service);
        screen(FragmentEditServicesUser.class);
        settle();
        this.<RecyclerView>view(R.id.sectors_list_recyclerview).getChildAt(0).findViewById(R.id.row_rv_toggle).performClick();
        ((EditText) view(R.id.search_service)).setText("Yurt repair");
        idle();
        RecyclerView list = view(R.id.sectors_list_recyclerview);
        // The search leaves one row, so the toggle below can only tick Yurt repair.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.row_rv_toggle).performClick();
        click(R.id.home_textview_done);
        screen(FragmentSearchFilters.class);
        settle();
        click(R.id.home_textview_done);
        // Saving the filters ends in a message dialog, which ok() dismisses; settle() could not
        // return while that dialog shows.
        ok();
        screen(FragmentDiscoverSettings.class);
        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        // Only Gus is left once the gender, sector and service filters all apply.
        assertEquals(Arrays.asList("Gus Hale"), cards());
        // rows ticked before the searches that hid them were saved too
        JSONObject filters = post(me(), Constants.URL.USER_GETFILTERS).getJSONObject("data");
        assertEquals(2, filters.getJSONArray("search_sectors_arr").length());
        assertEquals(2, filters.getJSONArray("search_services_arr").length());
    }

    @Test
    public void withNoOneLeftTheEmptyDiscoverMessageShows() throws Exception {
        // Gil has no services, so his card shows the no-services text.
        person("Gil", "Hart", "-46.000", "168.000", "");
        signIn("Hal", "Ives");
        near("-46.0", "168.0");
        openDiscover();
        assertEquals("Gil Hart", top());
        assertEquals(View.VISIBLE, view(R.id.swipe_card_tv_no_services_available).getVisibility());

        // The right tap sends a request to Gil and takes the last card, so the reopened tab finds
        // no one.
        click(R.id.button_right);
        settle();
        click(R.id.home_imageview_drawer);
        click(R.id.home_ll_discover);
        screen(FragmentTabDiscover.class);
        settle();
        assertEquals("", top());
        // The empty message is the stored Empty_Discover string, which must be set and is shown as
        // it stands.
        String empty = new SharedPreferencesUtils(activity).getString("Empty_Discover");
        assertFalse(empty.isEmpty());
        assertEquals(empty, ((TextView) view(R.id.frag_disc_tv_no_data)).getText().toString());
    }

    @Test
    public void leftSwipeSendsNothingAndUndoBringsTheCardBack() throws Exception {
        Person ike = person("Ike", "Jones", "-42.000", "172.000", "");
        Person jo = person("Jo", "King", "-42.010", "172.000", "");
        signIn("Kim", "Lowe");
        near("-42.0", "172.0");
        openDiscover();
        // Undo stays hidden until a card has left the deck.
        assertEquals(View.GONE, view(R.id.button_reverse).getVisibility());

        // Dragging the full width to the left passes Ike.
        drag(-deck().getWidth());
        assertEquals("Jo King", top());
        click(R.id.button_cancel);
        assertEquals("", top());
        // With the deck empty, the right button is drawn fully transparent; it returns to 255 when
        // undo restores a card.
        assertEquals(0, ((ImageView) view(R.id.button_right)).getImageAlpha());
        settle();
        // Passing a card sends no request to anyone.
        assertEquals(Arrays.asList(), requestsTo(ike));
        assertEquals(Arrays.asList(), requestsTo(jo));

        // Each undo brings back one card, in the reverse order the cards left: Jo first, then Ike.
        click(R.id.button_reverse);
        assertEquals("Jo King", top());
        assertEquals(255, ((ImageView) view(R.id.button_right)).getImageAlpha());
        click(R.id.button_reverse);
        assertEquals("Ike Jones", top());
        click(R.id.button_right);
        settle();
        assertEquals(Arrays.asList("Kim Lowe"), requestsTo(ike));
        assertEquals(Arrays.asList(), requestsTo(jo));

        // a request the server refuses is told: Jo asked first
        post(jo, Constants.URL.SEND_REQUEST, "user_id", me().id);
        // Because Jo asked first, the server refuses this request, and the app shows the refusal
        // as a message that ok() reads.
        click(R.id.button_right);
        assertEquals("Jo King has already sent you a request", ok());
    }

    @Test
    public void theNextPageLoadsNearTheEndAndChangedKeywordsRestartTheDeck() throws Exception {
        List<Person> people = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Eleven people are placed 0.001 degrees apart going south from the search point, and the
        // deck is checked against this order. For example, i=3 gives latitude "-38.003" and the
        // name "Pd Page".
        for (int i = 0; i < 11; i++) {
            people.add(person("P" + (char) ('a' + i), "Page", String.format("-38.%03d", i), "176.000", ""));
            names.add("P" + (char) ('a' + i) + " Page");
        }
        signIn("Lea", "Moss");
        near("-38.0", "176.0");
        openDiscover();

        // a request sent from page 1 must not shift Pk past page 2; the right tap on page 2's card asks Pk
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            seen.add(top());
            // Right taps go to the first card (Pa) and the eleventh (Pk); every other card is
            // passed.
            click(i == 0 || i == 10 ? R.id.button_right : R.id.button_cancel);
            settle();
        }
        assertEquals(names, seen);
        assertEquals("", top());
        List<String> asked = new ArrayList<>();
        for (Person p : people) {
            if (!requestsTo(p).isEmpty()) {
                // Entries take the form "Pa: [Lea Moss]": a first name, then the list's toString.
                asked.add(p.first + ": " + requestsTo(p));
            }
        }
        assertEquals(Arrays.asList("Pa: [Lea Moss]", "Pk: [Lea Moss]"), asked);

        // back on the Discover tab the paged deck starts again, also when it now finds no one
        click(R.id.button_reverse);
        // The keyword Zz is set on the server without the app seeing it, so only a fresh load of
        // the deck picks it up.
        post(me(), Constants.URL.DISCOVER_SETTINGS, "show_geobiz", "1", "distance", "5",
                "latitude", "-38.0", "longitude", "176.0", "search_keywords", "Zz");
        TabLayout tabs = view(R.id.tablayout_connection);
        // Leaving for another tab and coming back reloads the deck.
        tabs.getTabAt(1).select();
        settle();
        tabs.getTabAt(0).select();
        settle();
        assertEquals("", top());

        click(R.id.home_imageview_settings);
        screen(FragmentDiscoverSettings.class);
        click(R.id.discover_settings_ll_search_keywords);
        screen(FragmentEditKeyword.class);
        ((EditText) view(R.id.edit_services_txt_autoCompleteTextView)).setText("Pj");
        click(R.id.home_textview_done);
        ok();
        screen(FragmentDiscoverSettings.class);
        click(R.id.home_imageview_back);
        screen(FragmentTabDiscover.class);
        // Only Pj Page matches that keyword.
        assertEquals(Arrays.asList("Pj Page"), cards());
    }

    /** Narrows my search to 5 miles around that place, as the discover settings do. */
    private void near(String latitude, String longitude) throws Exception {
        // show_geobiz is on and keywords are empty, so only the distance from that point narrows
        // the deck.
        post(me(), Constants.URL.DISCOVER_SETTINGS, "show_geobiz", "1", "distance", "5",
                "latitude", latitude, "longitude", longitude, "search_keywords", "");
    }

    /** The device knows where it is, and the app may ask. */
    private void deviceAt(double latitude, double longitude) {
        // Both location permissions are granted so the app's permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time. The network provider is then enabled and made
        // to hold the fix as its last known location.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private void openDiscover() {
        // The discover item opens the tab, and settle() waits for the first load of cards.
        click(R.id.home_ll_discover);
        screen(FragmentTabDiscover.class);
        settle();
    }

    /** Waits until the app's server calls queued so far are through and its progress dialog is gone. */
    private void settle() {
        // An empty task queued with execute() runs on AsyncTask's serial executor behind every
        // task queued before it, so when it finishes, those have finished too.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute();
        // The latest dialog must also be absent or closed. A message dialog left showing keeps
        // this waiting, so flows that end in a message use ok() instead.
        waitFor("the server", () -> last.getStatus() == AsyncTask.Status.FINISHED
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Taps OK on the message the app shows; returns the message. */
    private String ok() {
        // This waits for the app's own alert type rather than any dialog, so a progress dialog is
        // not mistaken for the message.
        waitFor("a message", () -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_textview_message)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_textview_positive).performClick();
        // idle() lets the work posted by the tap run before the caller goes on.
        idle();
        return message;
    }

    private SwipeDeck deck() {
        return view(R.id.swipe_deck);
    }

    private View topCard() {
        // The last child is taken as the top card, the one drawn above the others.
        return deck().getChildAt(deck().getChildCount() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The name on the top card, "" when the deck is empty. */
    private String top() {
        // An empty deck gives "", which the tests use to mean no card is left.
        return deck().getChildCount() == 0 ? "" : text(topCard(), R.id.swipe_card_tv_username);
    }

    /** Every card left in the deck, passing each. */
    private List<String> cards() {
        settle();
        List<String> names = new ArrayList<>();
        // The loop stops at an empty name. Each pass taps cancel, which sends no request, and
        // waits for any next page to load.
        while (!top().isEmpty()) {
            names.add(top());
            click(R.id.button_cancel);
            settle();
        }
        return names;
    }

    /** Drags the top card by dx pixels and lets go. */
    private void drag(int dx) {
        SwipeDeck deck = deck();
        long t = SystemClock.uptimeMillis();
        // The drag starts at the deck centre. For example, with dx 500 the touch moves to x+100,
        // x+200 and on to x+500 in 10 ms steps, then lets go at x+500 at 60 ms.
        float x = deck.getWidth() / 2f, y = deck.getHeight() / 2f;
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            deck.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
        }
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        // idle() lets the swipe finish so the next card is on top before the caller reads it.
        idle();
    }

    /** Names on the first page of the person's discover cards, as the server gives it to them. */
    private static List<String> discoveredBy(Person person) throws Exception {
        // The server is asked, with the person's own session, for page 1 at a count of 10.
        return names(get(person, Constants.URL.DISCOVER_LIST + "10&page=1").getJSONObject("data").getJSONArray("data"));
    }

    /** Names of those who sent the person a request, as the server lists them to that person. */
    private static List<String> requestsTo(Person person) throws Exception {
        // The server is asked for up to 50 requests on page 1, read from connection_requests.data.
        return names(get(person, Constants.URL.CONNECTION_REQUEST_LIST + "50&page=1")
                .getJSONObject("connection_requests").getJSONArray("data"));
    }

    private static List<String> names(JSONArray data) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            // First and last names are joined by a space, the same form the cards show.
            names.add(data.getJSONObject(i).getString("firstname") + " " + data.getJSONObject(i).getString("lastname"));
        }
        return names;
    }
}
