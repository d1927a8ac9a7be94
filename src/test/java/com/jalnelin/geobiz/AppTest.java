package com.jalnelin.geobiz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalnelin.geobiz.backend.Backend;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.FormEncodingBuilder;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentHome;
import com.jalnelin.geobiz.xmpp.services.XmppService;

import io.paperdb.Paper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's tests: the backend stand-in runs in this JVM, each test starts the app through
 * HomeActivity as the launcher does, and other people are signed in straight through the backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * This counter keeps two ids made in the same nanosecond distinct.
     */
    private static final AtomicInteger PEOPLE = new AtomicInteger();

    protected HomeActivity activity;

    /** Someone signed in on the server (not on this device). */
    protected static class Person {
        public String id, token, xmpp, first, last;
    }

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    /**
     * Each test is a new process: the app's statics and Paper's cached books start empty, as they
     * do after a restart (also after each test, since the next test's GeoBizApp starts before @Before).
     */
    @Before
    @After
    public void newProcess() throws Exception {
        ((Map<?, ?>) field(Paper.class, "mBookMap").get(null)).clear();
        // Every static the app writes must be reset here. Otherwise one test's sign-in leaks into
        // the next, so add new statics to this list.
        GeoBizApp.GcmRegistrationToken = "";
        GeoBizApp.mProfile = null;
        GeoBizApp.User_Id = "";
        GeoBizApp.Receiver_ID = "";
        GeoBizApp.ServicesArray = "";
        GeoBizApp.SectorsArray = "";
        GeoBizApp.mArrayListSectors = null;
        GeoBizApp.MediaImagePath = "";
        GeoBizApp.ImageLink = "";
        GeoBizApp.ImageDesc = "";
        GeoBizApp.ProfileImagePath = "";
        GeoBizApp.CoverImagePath = "";
        GeoBizApp.DiscoverKeywordArray = "";
        Constants.isConnection = false;
        // These private statics are reached by reflection. Renaming one makes every test fail with
        // NoSuchFieldException.
        reset(GeoBizApp.class, "mImageLoaders");
        reset(XmppService.class, "xmppService");
        reset(XmppService.class, "mUserDataVo");
    }

    private static void reset(Class<?> type, String name) throws Exception {
        // For a static field the target object is null.
        field(type, name).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // This is needed because the fields are private.
        field.setAccessible(true);
        return field;
    }

    /** A LinkedIn member id nobody has used yet. */
    protected static String newSocialId() {
        // Ids look like "li123456789-3", so each call gives an unused member.
        return "li" + System.nanoTime() + "-" + PEOPLE.incrementAndGet();
    }

    /** Starts the app as the launcher does. */
    protected HomeActivity launch() {
        // setup() takes the activity through create, start and resume, as a launch does.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and signs in through the sign-in screen as the LinkedIn member given. */
    protected HomeActivity signIn(String first, String last) {
        // These properties are read when the sign-in button is tapped. They stay set in this JVM
        // for later tests.
        System.setProperty("linkedin.member.id", newSocialId());
        System.setProperty("linkedin.member.firstName", first);
        System.setProperty("linkedin.member.lastName", last);
        System.setProperty("linkedin.member.headline", first + "'s job");
        launch();
        click(R.id.splash_textview_linkedin);
        screen(FragmentHome.class);
        return activity;
    }

    /** The person signed in on this device, as the server knows them. */
    protected Person me() {
        // This holds only what the app stored at sign-in, so xmpp, first and last stay null.
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(activity);
        Person me = new Person();
        me.id = prefs.getString("user_ID");
        me.token = prefs.getString("token");
        return me;
    }

    /** Signs someone else in on the server, at the given place, offering the given services. */
    protected static Person person(String first, String last, String latitude, String longitude, String services) throws Exception {
        // This logs in directly, with no device involved. The fresh social id makes each call a
        // new person.
        FormEncodingBuilder form = new FormEncodingBuilder();
        form.add("social_id", newSocialId());
        form.add("firstname", first);
        form.add("lastname", last);
        form.add("email", first.toLowerCase() + "@example.org");
        form.add("profile_title", first + "'s job");
        form.add("latitude", latitude);
        form.add("longitude", longitude);
        form.add("services", services);
        // A reply without "data" or one of its fields throws JSONException and fails the test.
        JSONObject data = new JSONObject(new CommonClass().PostConnectionForLogin(Constants.URL.LOGIN, form)).getJSONObject("data");
        Person person = new Person();
        person.id = data.getString("id");
        person.token = data.getString("token");
        person.xmpp = data.getString("xmpp_username");
        person.first = first;
        person.last = last;
        return person;
    }

    /** A form POST as the person given; fields are name, value pairs. */
    protected static JSONObject post(Person as, String url, String... fields) throws Exception {
        FormEncodingBuilder form = new FormEncodingBuilder();
        // Fields must come in name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return new JSONObject(new CommonClass().PostConnection(url, form, as.token));
    }

    /** A GET as the person given. */
    protected static JSONObject get(Person as, String url) throws Exception {
        return new JSONObject(new CommonClass().GetConnection(url, as.token));
    }

    /** Runs what the main thread has queued, once. */
    protected void idle() {
        // This advances the main looper's clock by 100 ms and runs what falls due, so a 100 ms
        // postDelayed runs within one call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main thread (and lets the app's background work go on) until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        // The 20-second limit is wall-clock time. An exception from the condition counts as "not
        // yet", so it ends as a timeout, not an immediate failure.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A short sleep avoids a busy loop while background threads, such as network or
                // XMPP, make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen shown in the activity's container. */
    protected Fragment current() {
        // This is null while the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the screen of that class is shown, and returns it. */
    protected <T extends Fragment> T screen(final Class<T> type) {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = current();
                // Only a resumed fragment counts, so its views are attached before the test reads
                // them.
                return type.isInstance(fragment) && fragment.isResumed();
            }
        });
        return type.cast(current());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /** Taps the view with that id. */
    protected void click(int id) {
        View view = view(id);
        if (view == null) {
            // The failure names the missing view by its resource entry name.
            fail("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        }
        // performClick() runs the listener at once, and idle() then runs what it posted.
        view.performClick();
        idle();
    }
}
