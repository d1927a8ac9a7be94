/*
 * Robolectric tests of the profile screens: one's own profile and other people's, the edit
 * screens, photo upload and removal, and the full-screen gallery. Each test signs in and seeds
 * data through post() or Async_functions. It then works the UI with clicks and checks both the
 * views and what GET_PROFILE returns. Many checks use waitFor because server answers arrive in the
 * background. pick() and pickBirthDate() answer the image picker and date picker the way a user
 * and the system would, and message() and dialogButton() read and tap the app's alert dialog.
 */
package com.jalnelin.geobiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnelin.geobiz.config.Async_functions;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.FormEncodingBuilder;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentAddPhoto;
import com.jalnelin.geobiz.fragments.FragmentChat;
import com.jalnelin.geobiz.fragments.FragmentEditDescription;
import com.jalnelin.geobiz.fragments.FragmentEditImageLink;
import com.jalnelin.geobiz.fragments.FragmentEditJobPosition;
import com.jalnelin.geobiz.fragments.FragmentEditProfile;
import com.jalnelin.geobiz.fragments.FragmentEditServices;
import com.jalnelin.geobiz.fragments.FragmentHome;
import com.jalnelin.geobiz.fragments.FragmentProfile;
import com.jalnelin.geobiz.fragments.FragmentSelectSectors;
import com.jalnelin.geobiz.fragments.FragmentServicesOffered;
import com.jalnelin.geobiz.fragments.FragmentTabDiscover;
import com.jalnelin.geobiz.model.GetProfile;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The profile: viewing one's own and others', editing, photos and the gallery. */
public class ProfileTest extends AppTest {

    @Test
    public void ownProfileShowsWhatTheServerHolds() throws Exception {
        signIn("Ada", "Lovelace");
        // The 15 characters of text plus 200 more make 215, long enough for the view-more link to
        // show.
        String about = "Counts things. " + "x".repeat(200);
        post(me(), Constants.URL.UPDATE_PROFILE, "about_me", about, "gender", "2", "birth_date", "1990-03-05",
                "services", "Plumbing, Web design", "sectors", "1,2");
        post(me(), Constants.URL.DISCOVER_SETTINGS, "search_keywords", "bread");
        // One media item is added directly through the app's upload class, so the image list has
        // one row.
        new Async_functions(activity).AddMedia("Sea", "example.org", "", picture());

        openOwnProfile();
        JSONObject data = get(me(), Constants.URL.GET_PROFILE).getJSONObject("data");
        assertEquals("Ada Lovelace", text(R.id.profile_tv_username));
        assertEquals("Ada's job", text(R.id.profile_tv_job_position));
        assertEquals(about, text(R.id.profile_tv_description));
        assertEquals(View.VISIBLE, view(R.id.descViewMore).getVisibility());
        // The age is whatever the server computed from the birth date, followed by " Years".
        assertEquals(data.getString("age") + " Years", text(R.id.profile_tv_birthdate_value));
        assertEquals(View.VISIBLE, view(R.id.profile_iv_male_female).getVisibility());
        assertEquals(2, this.<RecyclerView>view(R.id.profile_recyclerview_service).getAdapter().getItemCount());
        assertEquals(2, this.<RecyclerView>view(R.id.profile_recyclerview_sector).getAdapter().getItemCount());
        assertEquals(1, this.<RecyclerView>view(R.id.profile_recyclerview_images).getAdapter().getItemCount());
        // The profile's sectors, 1 and 2 here, are also stored on the device as their titles
        // joined with "&&".
        assertEquals("Agriculture&&Construction", new SharedPreferencesUtils(activity).getString("sector_keyword"));
        // the copy of the profile saved on the device reads back whole
        GeoBizApp.getApp(activity).resetmUser();
        GetProfile saved = GeoBizApp.getApp(activity).getmUser();
        assertEquals(2, saved.getServices().size());
        assertEquals(2, saved.getSectors().size());
        // The keyword comes from the discover settings, not from the profile update.
        assertEquals("bread", saved.getKeywords());
    }

    @Test
    public void viewMoreOpensEveryRowOfServicesThenOfSectors() throws Exception {
        signIn("Lu", "Lind");
        // Nine services and five sectors.
        post(me(), Constants.URL.UPDATE_PROFILE, "services", "A1, A2, A3, A4, A5, A6, A7, A8, A9", "sectors", "1,2,3,4,5");
        openOwnProfile();
        RecyclerView services = view(R.id.profile_recyclerview_service);
        RecyclerView sectors = view(R.id.profile_recyclerview_sector);
        click(R.id.txtViewMore);
        // After view more, the lists are five and three rows tall, which nine and five items give
        // at two per row.
        assertEquals(5 * services.getChildAt(0).getHeight(), services.getHeight());
        click(R.id.txtViewMoreSector);
        assertEquals(3 * sectors.getChildAt(0).getHeight(), sectors.getHeight());
    }

    @Test
    public void editedJobPositionAndDescriptionReachTheServer() throws Exception {
        signIn("Bo", "Berg");
        openEditScreen();
        click(R.id.edit_profile_ll_job_position);
        screen(FragmentEditJobPosition.class);
        this.<EditText>view(R.id.edit_details_txt).setText("Chief baker");
        click(R.id.home_textview_done);
        screen(FragmentEditProfile.class);
        click(R.id.edit_profile_ll_description);
        screen(FragmentEditDescription.class);
        this.<EditText>view(R.id.edit_details_txt).setText("Bakes bread at night");
        click(R.id.home_textview_done);
        screen(FragmentEditProfile.class);

        // The server already holds both edits while the edit screen is still open, before that
        // screen's own Done is tapped.
        waitFor("the edits on the server", () -> {
            JSONObject data = get(me(), Constants.URL.GET_PROFILE).getJSONObject("data");
            return data.getString("profile_title").equals("Chief baker") && data.getString("about_me").equals("Bakes bread at night");
        });
        click(R.id.home_textview_done);
        screen(FragmentProfile.class);
        // The profile loads in the background, so the test waits for its job line to appear.
        waitFor("the profile", () -> text(R.id.profile_tv_job_position).equals("Chief baker"));
        assertEquals("Bakes bread at night", text(R.id.profile_tv_description));
    }

    @Test
    public void picturesBirthDateGenderAndMobileComeBackOnTheProfile() throws Exception {
        signIn("Cy", "Chen");
        openEditScreen();
        // The profile image is picked first. The cover pick below must come back to the same
        // FragmentEditProfile instance, which the later assertion checks.
        click(R.id.edit_profile_imageview_profile);
        pick(picture());
        FragmentEditProfile edit = screen(FragmentEditProfile.class);
        click(R.id.edit_profile_imageview_cover);
        pick(picture());
        assertEquals(edit, screen(FragmentEditProfile.class));
        // Month 2 counts from 0, so this is 5 March 1990. It is shown day first as 5-3-1990 and
        // stored as 1990-03-05.
        pickBirthDate(1990, 2, 5);
        assertEquals("5-3-1990", text(R.id.edit_profile_txt_birth_date));
        // Female becomes gender "2" on the server and the ic_female icon on the profile.
        click(R.id.edit_profile_rb_female);
        this.<EditText>view(R.id.edit_profile_edt_mobile).setText("555 0101");
        click(R.id.home_textview_done);

        screen(FragmentProfile.class);
        JSONObject data = get(me(), Constants.URL.GET_PROFILE).getJSONObject("data");
        assertEquals("1990-03-05", data.getString("birth_date"));
        assertEquals("2", data.getString("gender"));
        assertEquals("555 0101", data.getString("mobile"));
        // Both uploaded pictures come back as addresses containing /uploads/.
        assertTrue(data.getString("profile_image").contains("/uploads/"));
        assertTrue(data.getString("cover_image").contains("/uploads/"));
        // data is captured before the wait, and the age line is polled until the profile shows it.
        waitFor("the profile", () -> text(R.id.profile_tv_birthdate_value).equals(data.getString("age") + " Years"));
        assertEquals(R.drawable.ic_female, shadowOf(this.<ImageView>view(R.id.profile_iv_male_female).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chosenSectorsAndServicesComeBackOnTheProfile() throws Exception {
        signIn("Em", "Eng");
        openEditScreen();
        click(R.id.edit_profile_txt_services_offered);
        screen(FragmentServicesOffered.class);
        click(R.id.services_offered_txt_select_sector);
        screen(FragmentSelectSectors.class);
        waitFor("the sectors", () -> this.<RecyclerView>view(R.id.sectors_list_recyclerview).getChildCount() > 2);
        RecyclerView sectors = view(R.id.sectors_list_recyclerview);
        // Ticks the first and third rows of the sector list.
        sectors.getChildAt(0).findViewById(R.id.row_rv_toggle).performClick();
        sectors.getChildAt(2).findViewById(R.id.row_rv_toggle).performClick();
        // a search that hides Agriculture keeps it chosen
        this.<EditText>view(R.id.search_sector).setText("Cons");
        click(R.id.home_textview_done);
        screen(FragmentServicesOffered.class);
        click(R.id.services_offered_txt_edit_services);
        screen(FragmentEditServices.class);
        // This entry is just a comma; it is saved and then replaced below by two services.
        this.<EditText>view(R.id.edit_services_txt_autoCompleteTextView).setText(",");
        click(R.id.home_textview_done);
        screen(FragmentServicesOffered.class);
        click(R.id.services_offered_txt_edit_services);
        screen(FragmentEditServices.class);
        this.<EditText>view(R.id.edit_services_txt_autoCompleteTextView).setText("Baking, Catering");
        click(R.id.home_textview_done);
        screen(FragmentServicesOffered.class);
        click(R.id.home_textview_done);
        screen(FragmentEditProfile.class);
        click(R.id.home_textview_done);

        screen(FragmentProfile.class);
        // The service count is polled because the profile reloads in the background.
        waitFor("the services", () -> this.<RecyclerView>view(R.id.profile_recyclerview_service).getAdapter().getItemCount() == 2);
        assertEquals(2, this.<RecyclerView>view(R.id.profile_recyclerview_sector).getAdapter().getItemCount());
        JSONObject data = get(me(), Constants.URL.GET_PROFILE).getJSONObject("data");
        // The sectors come back with Agriculture first even though the search hid it. The services
        // keep the typed order, so Catering is second.
        assertEquals("Agriculture", data.getJSONArray("sectors").getJSONObject(0).getString("title"));
        assertEquals("Catering", data.getJSONArray("services").getJSONObject(1).getString("title"));
    }

    @Test
    public void addedPhotoShowsInTheListAndGalleryAndADeletedOneIsGone() throws Exception {
        signIn("Di", "Dahl");
        openEditScreen();
        click(R.id.edit_profile_txt_add_photo);
        pick(picture());
        // The picked image opens the add photo screen, where the description and link are set
        // before Done uploads it.
        screen(FragmentAddPhoto.class);
        click(R.id.add_photo_txt_desc);
        this.<EditText>view(R.id.edit_details_txt).setText("Our shop");
        click(R.id.home_textview_done);
        screen(FragmentAddPhoto.class);
        click(R.id.add_photo_rl_link);
        screen(FragmentEditImageLink.class);
        this.<EditText>view(R.id.edit_details_txt).setText("www.example.org");
        click(R.id.home_textview_done);
        screen(FragmentAddPhoto.class);
        click(R.id.home_textview_done);
        // message() returns "" until an alert shows, so it can be polled.
        waitFor("the upload", () -> message().equals("Picture added successfully"));
        dialogButton(R.id.custom_alert_textview_positive);
        screen(FragmentEditProfile.class);
        click(R.id.home_imageview_back);

        screen(FragmentProfile.class);
        openPhoto();
        assertEquals("Our shop", galleryText(R.id.tv_description));
        assertEquals("www.example.org", galleryText(R.id.tv_weblink));
        // with no browser on the phone the link opens the chooser
        shadowOf(activity).clearNextStartedActivities();
        // With activity checks on, starting an intent that no activity answers fails. Registering
        // the chooser activity with an ACTION_CHOOSER filter lets the link's intent start.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        this.<ViewPager>view(R.id.vp_imagegallery).getChildAt(0).findViewById(R.id.tv_weblink).performClick();
        // The link opens through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Back closes the gallery, and idle() lets that finish before the edit screen opens.
        activity.onBackPressed();
        idle();

        openEditScreen();
        waitFor("the photo", () -> this.<RecyclerView>view(R.id.edit_profile_recyclerview_images).getChildCount() == 1);
        // A long press offers deletion, and the positive button confirms it.
        this.<RecyclerView>view(R.id.edit_profile_recyclerview_images).getChildAt(0).performLongClick();
        dialogButton(R.id.custom_alert_textview_positive);
        waitFor("the deletion", () -> view(R.id.edit_profile_tv_no_images).getVisibility() == View.VISIBLE);
        // The server's user_images list is empty afterwards.
        assertEquals(0, get(me(), Constants.URL.GET_PROFILE).getJSONObject("data").getJSONArray("user_images").length());
        click(R.id.home_imageview_back);
        screen(FragmentProfile.class);
        waitFor("no photos", () -> view(R.id.profile_tv_no_images_available).getVisibility() == View.VISIBLE);
    }

    @Test
    public void chatIconShowsOnlyWhenConnectedStaysAfterTheGalleryAndOpensTheChat() throws Exception {
        signIn("Fay", "Fox");
        // Gus gets a picture uploaded with his own token, so his profile has a photo for the
        // gallery step below.
        Person gus = person("Gus", "Gray", "0", "0", "Baking");
        FormEncodingBuilder media = new FormEncodingBuilder();
        media.add("media_image", picture());
        new CommonClass().PostConnectionMultiPart(Constants.URL.ADD_MEDIA, media, gus.token);
        // Gus sends a request to the signed-in user, who finds it on tab 2.
        post(gus, Constants.URL.SEND_REQUEST, "user_id", me().id);
        click(R.id.home_ll_discover);
        screen(FragmentTabDiscover.class);
        tab(2);
        waitFor("the request", () -> this.<RecyclerView>view(R.id.recycler_connection_request).getChildCount() == 1);
        this.<RecyclerView>view(R.id.recycler_connection_request).getChildAt(0).performClick();
        screen(FragmentProfile.class);
        waitFor("the profile", () -> text(R.id.profile_tv_username).equals("Gus Gray"));
        // The two are not yet connected, so no chat icon shows.
        assertEquals(View.GONE, view(R.id.home_imageview_chat).getVisibility());

        // Accepting the request on the server makes Gus appear in the connections tab.
        post(me(), Constants.URL.ACCEPT_REQUEST, "user_id", gus.id);
        activity.onBackPressed();
        screen(FragmentTabDiscover.class);
        tab(1);
        waitFor("the connection", () -> this.<RecyclerView>view(R.id.connections_recycler_view_list).getChildCount() == 1);
        this.<RecyclerView>view(R.id.connections_recycler_view_list).getChildAt(0).findViewById(R.id.row_connections_tv_name).performClick();
        screen(FragmentProfile.class);
        waitFor("the chat icon", () -> view(R.id.home_imageview_chat).getVisibility() == View.VISIBLE);
        openPhoto();
        activity.onBackPressed();
        waitFor("the gallery to close", () -> view(R.id.rl_vp_imagegallery).getVisibility() == View.GONE);
        // The chat icon is still shown after the gallery closes.
        assertEquals(View.VISIBLE, view(R.id.home_imageview_chat).getVisibility());
        click(R.id.home_imageview_chat);
        screen(FragmentChat.class);
        // Opening the chat sets the app-wide receiver to Gus's xmpp id.
        assertEquals(gus.xmpp, GeoBizApp.Receiver_ID);
    }

    @Test
    public void aBirthDateInTheFutureIsRefused() throws Exception {
        signIn("Hal", "Hahn");
        openEditScreen();
        // Month 0 of 2100, a date after today.
        pickBirthDate(2100, 0, 1);
        assertEquals("Please select the date before current date.", message());
        dialogButton(R.id.custom_alert_textview_positive);
        assertEquals("", text(R.id.edit_profile_txt_birth_date));
        // Neither the field nor the server took the date.
        assertEquals("", get(me(), Constants.URL.GET_PROFILE).getJSONObject("data").getString("birth_date"));

        // a date the server refuses (the session ended) shows why, its answer coming after the picker closed
        post(me(), Constants.URL.LOGOUT);
        List<Runnable> sent = new ArrayList<>();
        // Tasks the app starts are captured instead of run, so the server call happens only after
        // the picker has closed and idle() has run.
        ShadowPausedAsyncTask.overrideExecutor(sent::add);
        pickBirthDate(1990, 2, 5);
        // The normal executor is restored before the captured tasks are run here.
        ShadowPausedAsyncTask.overrideExecutor(null);
        sent.forEach(Runnable::run);
        // Once the captured call has run, the refusal is shown in a toast.
        waitFor("the refusal", () -> "Your session has ended, please log in again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anInvalidPhotoLinkIsRefused() throws Exception {
        signIn("Ivy", "Iles");
        openEditScreen();
        click(R.id.edit_profile_txt_add_photo);
        pick(picture());
        screen(FragmentAddPhoto.class);
        click(R.id.add_photo_rl_link);
        screen(FragmentEditImageLink.class);
        this.<EditText>view(R.id.edit_details_txt).setText("not a link");
        click(R.id.home_textview_done);
        // The link is checked before anything is saved.
        assertEquals("Please Enter Valid Website Link", message());
        dialogButton(R.id.custom_alert_textview_positive);
        screen(FragmentEditImageLink.class);
        click(R.id.home_imageview_back);
        screen(FragmentAddPhoto.class);
        // Going back from a refused link leaves the link empty.
        assertEquals("", text(R.id.add_photo_txt_link));
    }

    @Test
    public void theDrawerIconIsTheLogoAgainAfterTheProfile() {
        signIn("Jo", "Jung");
        openOwnProfile();
        click(R.id.home_imageview_drawer);
        screen(FragmentHome.class);
        click(R.id.home_ll_discover);
        screen(FragmentTabDiscover.class);
        // After visiting the profile and returning to Discover through home, the drawer button
        // shows the logo again.
        assertEquals(R.drawable.ic_logo, shadowOf(this.<ImageView>view(R.id.home_imageview_drawer).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theGalleryShowsThePhotoAgainAfterTheEditScreen() throws Exception {
        signIn("Kim", "Kay");
        // A photo with the description Sea and no link.
        new Async_functions(activity).AddMedia("Sea", "", "", picture());
        openOwnProfile();
        openPhoto();
        assertEquals("Sea", galleryText(R.id.tv_description));
        activity.onBackPressed();
        idle();
        openEditScreen();
        click(R.id.home_imageview_back);
        screen(FragmentProfile.class);
        openPhoto();
        // The gallery still shows Sea after a round trip through the edit screen.
        assertEquals("Sea", galleryText(R.id.tv_description));
    }

    private void openOwnProfile() {
        click(R.id.home_ll_profile);
        screen(FragmentProfile.class);
        // The username is filled in only once the profile has loaded.
        waitFor("the profile", () -> !text(R.id.profile_tv_username).isEmpty());
    }

    private void openEditScreen() {
        // The profile is opened first unless it is already the current screen, because the edit
        // tap below is made from the profile.
        if (!(current() instanceof FragmentProfile)) {
            openOwnProfile();
        }
        click(R.id.home_textview_edit);
        screen(FragmentEditProfile.class);
    }

    private void tab(int index) {
        ((ViewGroup) this.<ViewGroup>view(R.id.tablayout_connection).getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    /** Taps the birth date and sets that date (month from 0) in the picker. */
    private void pickBirthDate(int year, int month, int day) {
        click(R.id.edit_profile_ll_birth_date);
        // The tap shows a DatePickerDialog, which is read as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button confirms the date, as a user would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the first photo of the profile and waits for the full-screen gallery. */
    private void openPhoto() {
        waitFor("the photo", () -> this.<RecyclerView>view(R.id.profile_recyclerview_images).getChildCount() > 0);
        this.<RecyclerView>view(R.id.profile_recyclerview_images).getChildAt(0).performClick();
        idle();
        // The gallery layer must be visible once the photo is tapped.
        assertEquals(View.VISIBLE, view(R.id.rl_vp_imagegallery).getVisibility());
    }

    private String galleryText(int id) {
        ViewPager pager = view(R.id.vp_imagegallery);
        // An empty pager gives "no page", so a failed check shows the cause instead of throwing.
        return pager.getChildCount() == 0 ? "no page" : ((TextView) pager.getChildAt(0).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** Answers the image picker the app started with the file given, as the system would. */
    private void pick(String path) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The app must have started ACTION_GET_CONTENT for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // The result carries RESULT_OK and a file Uri for the given path.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        idle();
    }

    /** A small PNG on the device. */
    private String picture() throws Exception {
        // Putting nanoTime in the name gives each call its own file.
        File file = new File(activity.getFilesDir(), "picture" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 ARGB bitmap compressed as PNG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it is closed.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.custom_alert_textview_message)).getText().toString() : "";
    }

    private void dialogButton(int id) {
        // Taps the button on the latest dialog, then idle() runs what the tap posts.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }
}
