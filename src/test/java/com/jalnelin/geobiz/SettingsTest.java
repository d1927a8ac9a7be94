/*
 * Robolectric tests for the settings screen: discover settings, problem reports, logout, account
 * deletion, and what happens when the server has already ended the session. The backend prints to
 * System.out, so before each test System.out is swapped for a stream that copies every
 * println(String) line into log, and it is put back after each test. The tap and alertOk helpers
 * drive the app's dialogs. Tests check results three ways: through the UI, through direct backend
 * calls with get and post, and through the app's stored preferences and Paper books.
 */
package com.jalnelin.geobiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentDiscoverSettings;
import com.jalnelin.geobiz.fragments.FragmentHome;
import com.jalnelin.geobiz.fragments.FragmentProfile;
import com.jalnelin.geobiz.fragments.FragmentReportProblem;
import com.jalnelin.geobiz.fragments.FragmentSettings;
import com.jalnelin.geobiz.fragments.FragmentSplash;
import com.jalnelin.geobiz.model.GetLoginDetails;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.paperdb.Paper;

/** Settings: discover settings, report a problem, log out, delete account. */
public class SettingsTest extends AppTest {

    /** What the backend logs; problem reports are kept only in its memory and its log shows them. */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Holds the real System.out so restoreOut can put it back; without that, later tests would
     * keep writing into this test's list.
     */
    private PrintStream stdout;

    @Before
    public void readBackendLog() {
        stdout = System.out;
        // Autoflush wrapper around the real stream; only println(String) is overridden, so print
        // calls and println of other types are not captured in log.
        System.setOut(new PrintStream(stdout, true) {
            @Override
            public void println(String line) {
                // log is a CopyOnWriteArrayList, so backend threads can add lines while a test
                // iterates over it without a ConcurrentModificationException.
                log.add(line);
                // Still forwards the line, so output stays visible in the console.
                super.println(line);
            }
        });
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private void openSettings() {
        click(R.id.home_ll_settings);
        screen(FragmentSettings.class);
    }

    /** Taps the view with that id in the dialog shown last. */
    private void tap(int id) {
        // The dialog must still be showing; the assertion fails if the latest dialog has already
        // been dismissed. After the click, idle runs the work it posted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Waits for the app's alert and taps its OK; returns its message. */
    private String alertOk() {
        // Dialogs that lack the message view, such as the logout and delete confirmations, do not
        // satisfy the wait, so it holds until the alert itself is on top.
        waitFor("alert", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_textview_message) != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_textview_message)).getText().toString();
        tap(R.id.custom_alert_textview_positive);
        return message;
    }

    @Test
    public void reportNeedsCategoryAndMoreThan30Characters() throws Exception {
        signIn("Rita", "Report");
        Person me = me();
        openSettings();
        // Visits discover settings and comes back, so returning from that screen must land on
        // settings again.
        click(R.id.settings_ll_discover_settings);
        screen(FragmentDiscoverSettings.class);
        activity.onBackPressed();
        screen(FragmentSettings.class);

        click(R.id.settings_ll_report_problem);
        screen(FragmentReportProblem.class);
        final Spinner spinner = view(R.id.compatspinner_report);
        // More than one entry guarantees that position 1 exists; position 0 is never picked as the
        // category.
        waitFor("categories", () -> spinner.isEnabled() && spinner.getCount() > 1);
        spinner.setSelection(1);
        String category = spinner.getSelectedItem().toString();
        EditText comment = view(R.id.compatedt_usercomment);

        // Exactly 30 characters, so it is refused because a report needs more than 30.
        comment.setText("012345678901234567890123456789");
        click(R.id.tv_report);
        assertEquals(activity.getString(R.string.write_some_more), ShadowToast.getTextOfLatestToast());
        // A refused report leaves the send button usable.
        assertTrue(view(R.id.tv_report).isEnabled());

        // 31 characters, one over the limit, so it is accepted.
        String text = "The map does not show my street";
        comment.setText(text);
        click(R.id.tv_report);
        assertEquals("Thank you, your report has been sent", alertOk());
        // A sent report clears the comment field.
        assertEquals("", comment.getText().toString());
        // Backend line format is "(category) from person id: text". Each matching line must end
        // with the exact text, and the count must be 1, so a doubled send fails.
        String sent = "(" + category + ") from person " + me.id + ": ";
        int reports = 0;
        for (String line : log) {
            if (line.contains(sent)) {
                assertTrue(line, line.endsWith(sent + text));
                reports++;
            }
        }
        assertEquals(1, reports);

        // with the session ended elsewhere the server gives no categories: the cached ones stay
        get(me, Constants.URL.LOGOUT);
        // After the direct LOGOUT the token is dead, so the category request returns nothing.
        activity.onBackPressed();
        screen(FragmentSettings.class);
        // One-element array so the anonymous callback can store the adapter it sees.
        final SpinnerAdapter[] first = new SpinnerAdapter[1];
        // The last argument, false, observes only fragments of this manager, not child fragments.
        // The callback captures the adapter set when the view is created.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // the cached categories, before the refresh can come
                first[0] = ((Spinner) v.findViewById(R.id.compatspinner_report)).getAdapter();
            }
        }, false);
        click(R.id.settings_ll_report_problem);
        screen(FragmentReportProblem.class);
        final Spinner cached = view(R.id.compatspinner_report);
        // A new adapter means the refresh finished; the spinner must still be enabled with
        // categories, the cached ones.
        waitFor("the refresh", () -> first[0] != null && cached.getAdapter() != first[0]);
        assertTrue(cached.isEnabled() && cached.getCount() > 1);
    }

    @Test
    public void logoutEndsSessionClearsDataAndAnotherPersonCanSignIn() throws Exception {
        signIn("Lou", "Out");
        Person lou = me();
        // Opening the profile loads the user into the app, so the later assertNull on getmUser
        // proves logout cleared it.
        click(R.id.home_ll_profile);
        screen(FragmentProfile.class);
        waitFor("own profile", () -> GeoBizApp.getApp(activity).getmUser() != null);
        activity.onBackPressed();
        screen(FragmentHome.class);
        openSettings();

        click(R.id.settings_ll_logout);
        tap(R.id.dialog_logout_delete);
        assertEquals("Logged out successfully", alertOk());
        screen(FragmentSplash.class);
        // An empty back stack means Back cannot return to a signed-in screen.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The server answers "0" for Lou's old token, so the session really ended.
        assertEquals("0", get(lou, Constants.URL.USERBASICDETAIL).getString("success"));
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(activity);
        assertEquals("false", prefs.getString("login"));
        assertEquals("", prefs.getString("token"));
        assertEquals("", prefs.getString("user_ID"));
        assertFalse(activity.getSharedPreferences("USER", Context.MODE_PRIVATE).contains("user_json"));
        assertNull(GeoBizApp.getApp(activity).getmUser());
        assertNull(Paper.book().read("USER_DETAILS"));
        // chat reads these: the chat login, and a non-null mProfile taken as the signed-in person
        assertNull(Paper.book("user_details").read("user_details"));
        assertNull(GeoBizApp.mProfile);

        // A second person signs in within the same process, so leftovers from Lou would show here.
        signIn("Ann", "Other");
        Person ann = me();
        assertFalse(ann.id.equals(lou.id));
        assertEquals("1", get(ann, Constants.URL.USERBASICDETAIL).getString("success"));
        GetLoginDetails chat = Paper.book("user_details").read("user_details");
        // The chat login now belongs to Ann.
        assertTrue(chat.getXmpp_username().startsWith("ann-other"));
        // The user stays unloaded until a profile screen fetches it.
        assertNull(GeoBizApp.getApp(activity).getmUser());
    }

    @Test
    public void deletedAccountIsGoneFromOthersDiscover() throws Exception {
        // both on the Chatham Islands, where no other test puts anyone, Otto searching 5 miles around
        Person other = person("Otto", "Seer", "-44.0", "-176.5", "");
        signIn("Del", "Gone");
        Person del = me();
        // Both show themselves within 5 miles of the same point, so each is in the other's range.
        for (Person p : Arrays.asList(other, del)) {
            post(p, Constants.URL.DISCOVER_SETTINGS, "show_geobiz", "1", "distance", "5",
                    "latitude", "-44.0", "longitude", "-176.5", "search_keywords", "");
        }
        // Before deletion, Otto sees only Del.
        assertEquals(Arrays.asList(del.id), discover(other));

        openSettings();
        click(R.id.settings_ll_delete_account);
        tap(R.id.delete_acc_textview_delete);
        assertEquals("Your account has been deleted", alertOk());
        screen(FragmentSplash.class);
        // After deletion, Otto's Discover list is empty.
        assertEquals(Arrays.asList(), discover(other));
        assertEquals("0", get(del, Constants.URL.USERBASICDETAIL).getString("success"));
        assertEquals("false", new SharedPreferencesUtils(activity).getString("login"));
    }

    @Test
    public void cancelledOrRefusedLogoutAndDeleteKeepThePersonSignedIn() throws Exception {
        signIn("Kay", "Stay");
        Person kay = me();
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(activity);
        openSettings();

        click(R.id.settings_ll_logout);
        // Cancel on both confirmations must change nothing.
        tap(R.id.dialog_logout_cancel);
        click(R.id.settings_ll_delete_account);
        tap(R.id.delete_acc_textview_cancel);
        idle();
        // Still on settings, and the server still accepts Kay's token.
        assertTrue(current() instanceof FragmentSettings);
        assertEquals("1", get(kay, Constants.URL.USERBASICDETAIL).getString("success"));

        // the session was ended elsewhere: the server refuses, the app shows why and keeps its data
        get(kay, Constants.URL.LOGOUT);
        click(R.id.settings_ll_logout);
        tap(R.id.dialog_logout_delete);
        assertEquals("Your session has ended, please log in again", alertOk());
        click(R.id.settings_ll_delete_account);
        tap(R.id.delete_acc_textview_delete);
        assertEquals("Your session has ended, please log in again", alertOk());
        assertTrue(current() instanceof FragmentSettings);
        // A refused logout or delete keeps the login flag, the token and the chat details.
        assertEquals("true", prefs.getString("login"));
        assertEquals(kay.token, prefs.getString("token"));
        assertNotNull(Paper.book("user_details").read("user_details"));

        // no categories come then either; a report says why instead of locking its button
        click(R.id.settings_ll_report_problem);
        screen(FragmentReportProblem.class);
        ((EditText) view(R.id.compatedt_usercomment)).setText("The map does not show my street");
        click(R.id.tv_report);
        // With no categories loaded, the toast asks for one and the button stays enabled.
        assertEquals("Please choose a category", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.tv_report).isEnabled());
    }

    /** The ids of the people Discover shows that person. */
    private static List<String> discover(Person as) throws Exception {
        // Reads only page 1 of the response's nested data.data array.
        JSONArray cards = get(as, Constants.URL.DISCOVER_LIST + "100&page=1").getJSONObject("data").getJSONArray("data");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            ids.add(cards.getJSONObject(i).getString("id"));
        }
        return ids;
    }
}
