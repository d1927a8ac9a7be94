package com.jalnelin.geobiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentHome;
import com.jalnelin.geobiz.fragments.FragmentSplash;
import com.jalnelin.geobiz.model.GetLoginDetails;

import org.junit.Test;

import io.paperdb.Paper;

/** Start-up, sign-in and the home screen (issue 4). */
public class StartTest extends AppTest {

    @Test
    public void signedOutStartShowsSignInAndSigningInOpensHome() {
        launch();
        screen(FragmentSplash.class);

        signIn("Ada", "Lovelace");
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(activity);
        assertFalse(prefs.getString("token").isEmpty());
        assertEquals("true", prefs.getString("login"));
        GetLoginDetails details = Paper.book("user_details").read("user_details");
        assertNotNull(details);
        assertTrue(details.getXmpp_username().startsWith("ada-lovelace"));
    }
}
