/*
 * Robolectric tests for start-up and the home screen: a signed-out launch, sign-in (with the
 * LinkedIn member set through linkedin.member.* system properties), what sign-in stores, the push
 * token it sends, refused sign-ins, home navigation with the exit prompt, a later start from a
 * stored session, and delivery of permission results. Each test uses AppTest helpers to launch,
 * sign in, click and wait for screens.
 */
package com.jalnelin.geobiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.RegistrationService;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentConnectionMap;
import com.jalnelin.geobiz.fragments.FragmentHome;
import com.jalnelin.geobiz.fragments.FragmentProfile;
import com.jalnelin.geobiz.fragments.FragmentSettings;
import com.jalnelin.geobiz.fragments.FragmentSplash;
import com.jalnelin.geobiz.fragments.FragmentTabDiscover;
import com.jalnelin.geobiz.model.GetLoginDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import io.paperdb.Paper;

import java.util.Arrays;

/** Start-up, sign-in and the home screen. */
public class StartTest extends AppTest {

    @Test
    public void signedOutStartShowsSignInAndSigningInOpensHome() {
        launch();
        screen(FragmentSplash.class);

        signIn("Ada", "Lovelace");
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(activity);
        // Sign-in stores a token and login="true". The chat details are stored under user_details,
        // and their id matches user_ID.
        assertFalse(prefs.getString("token").isEmpty());
        assertEquals("true", prefs.getString("login"));
        GetLoginDetails details = Paper.book("user_details").read("user_details");
        assertNotNull(details);
        assertTrue(details.getXmpp_username().startsWith("ada-lovelace"));
        assertEquals(String.valueOf(details.getId()), prefs.getString("user_ID"));
        assertFalse(prefs.getString("Empty_Discover").isEmpty());

        // turning the phone makes a new screen: the old one stops listening to the network
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The count of registered network callbacks before recreate must equal the count after, so
        // the new screen adds one only as the old one removes its own.
        int listening = shadowOf(network).getNetworkCallbacks().size();
        activity.recreate();
        idle();
        assertEquals(listening, shadowOf(network).getNetworkCallbacks().size());
    }

    /** The push token that RegistrationService gets is what the sign-in sends as device_token. */
    @Test
    public void signInSendsThePushToken() {
        // Emptied first, so the wait below sees the token that this run of the service produces.
        GeoBizApp.GcmRegistrationToken = "";
        launch();
        // Launch starts RegistrationService, but Robolectric only records started services, so the
        // test builds and runs it by hand.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationService.class, started).create().startCommand(0, 1);
        waitFor("push token", () -> !GeoBizApp.GcmRegistrationToken.isEmpty());

        System.setProperty("linkedin.member.id", newSocialId());
        System.setProperty("linkedin.member.firstName", "Tim");
        System.setProperty("linkedin.member.lastName", "Berners");
        click(R.id.splash_textview_linkedin);
        screen(FragmentHome.class);
        // The sign-in request logged under the GeoBiz tag must carry the same device_token.
        assertTrue(ShadowLog.getLogsForTag("GeoBiz").stream().anyMatch(log -> log.msg.contains("social_id=")
                && log.msg.contains("device_token=" + GeoBizApp.GcmRegistrationToken)));
    }

    /** A sign-in refused by LinkedIn or by the server shows why and stays on the sign-in screen. */
    @Test
    public void refusedSignInShowsItsMessageAndStays() {
        // With no member id, the LinkedIn step itself fails.
        System.clearProperty("linkedin.member.id");
        launch();
        assertRefused("LinkedIn sign-in failed");

        System.setProperty("linkedin.member.id", newSocialId());
        // The id is new but the first name is empty, so the server refuses to create the account.
        System.setProperty("linkedin.member.firstName", "");
        assertRefused("Login failed: a new account needs the person's first name");
    }

    private void assertRefused(String why) {
        click(R.id.splash_textview_linkedin);
        waitFor("message", () -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.custom_alert_textview_message);
        // Checks with startsWith, since the message may carry more detail after the reason.
        assertTrue(message.getText().toString().startsWith(why));
        dialog.findViewById(R.id.custom_alert_textview_positive).performClick();
        assertFalse(dialog.isShowing());
        screen(FragmentSplash.class);
        // A refused sign-in stores no token.
        assertEquals("", new SharedPreferencesUtils(activity).getString("token"));
    }

    @Test
    public void homeOpensDiscoverOwnProfileAndSettingsAndBackAsksToExit() {
        signIn("Grace", "Hopper");
        click(R.id.home_ll_discover);
        screen(FragmentTabDiscover.class);
        activity.onBackPressed();
        screen(FragmentHome.class);

        click(R.id.home_ll_profile);
        screen(FragmentProfile.class);
        waitFor("own profile", () -> ((TextView) view(R.id.profile_tv_username)).getText().toString().contains("Grace Hopper"));
        activity.onBackPressed();
        screen(FragmentHome.class);

        click(R.id.home_ll_settings);
        screen(FragmentSettings.class);
        activity.onBackPressed();
        screen(FragmentHome.class);

        // Back on home asks before exiting. Negative keeps the activity; positive finishes it.
        activity.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomAlertDialog && dialog.isShowing());
        assertEquals("Do you really want to exit application?", ((TextView) dialog.findViewById(R.id.custom_alert_textview_message)).getText().toString());
        dialog.findViewById(R.id.custom_alert_textview_negative).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_textview_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A later start (login="true") opens home with the stored session, without LinkedIn. */
    @Test
    public void laterStartLandsOnHomeWithoutSigningIn() throws Exception {
        signIn("Alan", "Turing");
        String token = me().token;
        System.clearProperty("linkedin.member.id");
        // Simulates a new process, then launches again. Home must be the current fragment straight
        // after launch.
        newProcess();
        launch();
        assertSame(FragmentHome.class, current().getClass());
        screen(FragmentHome.class);
        // The stored token is reused, not replaced.
        assertEquals(token, me().token);
    }

    /** G9: the result of a permission asked through the activity reaches the page that asked. */
    @Test
    public void permissionResultReachesTheFragmentThatAsked() {
        signIn("Hedy", "Lamarr");
        click(R.id.home_ll_discover);
        screen(FragmentTabDiscover.class);
        ((TabLayout) view(R.id.tablayout_connection)).getTabAt(1).select();
        idle();
        click(R.id.home_textview_map);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // Robolectric does not deliver permission results itself, so the test grants the
        // permissions and calls onRequestPermissionsResult with the recorded request code. The map
        // opening proves the result reached the fragment.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        screen(FragmentConnectionMap.class);
    }
}
