/*
 * Shows a user's profile screen. It loads the profile for GeoBizApp.User_Id off the main thread,
 * then fills the header, description, services, sectors and image strip from the parsed result.
 * onCreateView binds the views and the toolbar handlers, and starts the load only when a network
 * is available. GetProfileAsync.onPostExecute fills the screen and also writes the profile to the
 * Paper store, the GeoBizApp user, static fields and several shared preferences. Toolbar state
 * (title, and the chat or edit icon) is set in onResume and set again after loading, because
 * mGetProfile is null until the load completes. A full-screen image pager opens from the strip,
 * and back navigation closes it before leaving the screen.
 */
package com.jalnelin.geobiz.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.adapters.ImagesArrayAdapter;
import com.jalnelin.geobiz.adapters.SectorArrayAdapter;
import com.jalnelin.geobiz.adapters.ServiceArrayAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.model.GetConnections;
import com.jalnelin.geobiz.model.GetImages;
import com.jalnelin.geobiz.model.GetProfile;
import com.jalnelin.geobiz.model.GetSectors;
import com.jalnelin.geobiz.swipy.ItemsDecorator;
import com.jalnelin.geobiz.utils.ImageViewPagerAdapter;
import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Uses members it does not declare, such as mHomeActivity, mSharedPreference, mCommonClass,
 * mAsync_functions and mCustomProgressDialog, so it depends on BaseFragment setting them up before
 * onCreateView runs.
 */
public class FragmentProfile extends BaseFragment {

    ImageView mImageViewCoverPic, mImageViewProfilePic, mImageViewMaleFemale;
    TextView mTextViewName, mTextViewJobPosition, mTextViewDesc, mTextViewBirthDate, mTextViewNoServicesAvailable, mTextViewNoImagesAvailable;
    ScrollView mScrollView;
    RecyclerView mRecyclerViewServices, mRecyclerViewImages, profile_recyclerview_sector;
    LinearLayoutManager mLinearLayoutManager;
    ImagesArrayAdapter mImagesArrayAdapter;
    /**
     * Null until a load succeeds. onResume reads it to choose the right-hand toolbar icon, so on
     * first display that choice is left to onPostExecute.
     */
    GetProfile mGetProfile;
    /**
     * Built from the loaded profile and parcelled into FragmentChat. While it is null, the chat
     * icon's click does nothing.
     */
    GetConnections.GetConnectionsModel mGetConnectionsModel;
    Bundle mBundle;
    /**
     * Holds the "home" argument. The "" default covers a fragment created without arguments, where
     * onCreate never assigns it.
     */
    String mStringIntent = "";
    /**
     * The loaded profile's images in server order. The full-screen pager receives this same list,
     * so a tapped strip position is also the pager page index.
     */
    ArrayList<GetImages> mArrayListImages;
    String[] dataServices, dataSectore;
    ServiceArrayAdapter mServiceArrayAdapter;
    SectorArrayAdapter mSectorArrayAdapter;
    TextView txtViewMore, descViewMore, txtViewMoreSector;
    /**
     * Column count of both title grids. The View More loops also step through the titles by this
     * value, one row per step.
     */
    int numberOfColumns = 2;

    /**
     * Container of the full-screen pager. Its visibility is the "popup open" state read by
     * onResume, showImagePopup and hideImagePopup.
     */
    private RelativeLayout rl_vp_imagegallery;
    private ViewPager vp_imagegallery;

    TextView profile_tv_no_sectore_available;

    /**
     * Static, so every instance shares it, and each successful load with images replaces it with
     * that profile's image strings.
     */
    public static String[] mArray;
    private boolean isConnection = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was created without a bundle. In that case
        // mStringIntent keeps its "" default.
        if (getArguments() != null) {
            mBundle = getArguments();
            if (mBundle != null) {
                mStringIntent = mBundle.getString("home");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_profile, container, false);

        mImageViewCoverPic = (ImageView) mView.findViewById(R.id.profile_imageview_coverimage);
        mImageViewProfilePic = (ImageView) mView.findViewById(R.id.profile_imageview_userimage);

        mTextViewName = (TextView) mView.findViewById(R.id.profile_tv_username);
        mTextViewJobPosition = (TextView) mView.findViewById(R.id.profile_tv_job_position);
        mTextViewDesc = (TextView) mView.findViewById(R.id.profile_tv_description);

        mScrollView = (ScrollView) mView.findViewById(R.id.profile_scrollview);

        mRecyclerViewServices = (RecyclerView) mView.findViewById(R.id.profile_recyclerview_service);

        txtViewMoreSector = (TextView) mView.findViewById(R.id.txtViewMoreSector);

        profile_tv_no_sectore_available = (TextView) mView.findViewById(R.id.profile_tv_no_sectore_available);
        profile_recyclerview_sector = (RecyclerView) mView.findViewById(R.id.profile_recyclerview_sector);

        mRecyclerViewImages = (RecyclerView) mView.findViewById(R.id.profile_recyclerview_images);

        mTextViewNoServicesAvailable = (TextView) mView.findViewById(R.id.profile_tv_no_services_available);
        // The preference text replaces the layout's default message only when it is non-empty.
        // Otherwise the layout text stays.
        if (!TextUtils.isEmpty(mSharedPreference.getString("Empty_Service_Profile")))
            mTextViewNoServicesAvailable.setText(mSharedPreference.getString("Empty_Service_Profile"));

        mTextViewNoImagesAvailable = (TextView) mView.findViewById(R.id.profile_tv_no_images_available);
        if (!TextUtils.isEmpty(mSharedPreference.getString("Empty_Image_Profile")))
            mTextViewNoImagesAvailable.setText(mSharedPreference.getString("Empty_Image_Profile"));

        mTextViewBirthDate = (TextView) mView.findViewById(R.id.profile_tv_birthdate_value);

        mImageViewMaleFemale = (ImageView) mView.findViewById(R.id.profile_iv_male_female);

        rl_vp_imagegallery = (RelativeLayout) mView.findViewById(R.id.rl_vp_imagegallery);
        vp_imagegallery = (ViewPager) mView.findViewById(R.id.vp_imagegallery);

        txtViewMore = (TextView) mView.findViewById(R.id.txtViewMore);

        descViewMore = (TextView) mView.findViewById(R.id.descViewMore);

        // Both title lists are grids with numberOfColumns columns, so titles fill rows two at a
        // time.
        mRecyclerViewServices.setLayoutManager(new GridLayoutManager(mHomeActivity, numberOfColumns));

        profile_recyclerview_sector.setLayoutManager(new GridLayoutManager(mHomeActivity, numberOfColumns));


        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Tells RecyclerView that adapter changes do not resize the strip itself, which spares it
        // a layout pass on each update.
        mRecyclerViewImages.setHasFixedSize(true);
        mRecyclerViewImages.setLayoutManager(mLinearLayoutManager);
        // Converts a 15 dp spacing into pixels with the screen density. For example, density 2.0
        // gives 30 px.
        mRecyclerViewImages.addItemDecoration(new ItemsDecorator((int) (15 * CommonClass.getDensity(getContext())), 4));

        // These toolbar views belong to the host activity, so each time this view is created their
        // listeners are replaced with ones that act on this fragment.
        mHomeActivity.mImageViewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGetConnectionsModel != null) {
                    Bundle mBundle = new Bundle();
                    FragmentChat mFragmentChat = new FragmentChat();
                    mBundle.putParcelable("Chat", mGetConnectionsModel);
                    mFragmentChat.setArguments(mBundle);
                    mHomeActivity.replaceFragment(mFragmentChat, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }

            }
        });


        // Resets the shared static service, sector, image-path and bitmap fields before the edit
        // fragment is created, so that fragment does not start with values from an earlier edit.
        mHomeActivity.mTextViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoBizApp.ServicesArray = "";
                GeoBizApp.SectorsArray = "";

                GeoBizApp.ProfileImagePath = "";
                GeoBizApp.CoverImagePath = "";
                GeoBizApp.MediaImagePath = "";

                GeoBizApp.mBitmapProfile = null;
                GeoBizApp.mBitmapCover = null;
                GeoBizApp.mBitmapMedia = null;

                FragmentEditProfile mFragmentEditProfile = new FragmentEditProfile();
                mHomeActivity.replaceFragment(mFragmentEditProfile, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        // Turns the drawer icon into a back arrow for this screen. onDestroyView sets it back.
        mHomeActivity.mImageViewDrawerIcon.setImageResource(R.drawable.ic_back_arrow_blue);
        // Flags are checked in a fixed order: con_request (tab "2"), then connection (tab "1"),
        // then discover (tab "0"). Each flag is cleared before navigating, so it takes effect
        // once.
        mHomeActivity.mImageViewDrawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSharedPreference.getBoolean("con_request")) {
                    mSharedPreference.setBoolean("con_request", false);

                    FragmentTabDiscover mFragmentTabDiscover = new FragmentTabDiscover();
                    Bundle b = new Bundle();
                    b.putString("TAB_POS", "2");
                    mFragmentTabDiscover.setArguments(b);
                    mHomeActivity.replaceFragment(mFragmentTabDiscover, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else if (mSharedPreference.getBoolean("connection")) {
                    mSharedPreference.setBoolean("connection", false);

                    FragmentTabDiscover mFragmentTabDiscover = new FragmentTabDiscover();
                    Bundle b = new Bundle();
                    b.putString("TAB_POS", "1");
                    mFragmentTabDiscover.setArguments(b);
                    mHomeActivity.replaceFragment(mFragmentTabDiscover, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else if (mSharedPreference.getBoolean("discover")) {
                    mSharedPreference.setBoolean("discover", false);

                    FragmentTabDiscover mFragmentTabDiscover = new FragmentTabDiscover();
                    Bundle b = new Bundle();
                    b.putString("TAB_POS", "0");
                    mFragmentTabDiscover.setArguments(b);
                    mHomeActivity.replaceFragment(mFragmentTabDiscover, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else if (!hideImagePopup()) {
                    mHomeActivity.removeAllBackFragments();
                    FragmentHome mFragmentHome = new FragmentHome();
                    mHomeActivity.replaceFragment(mFragmentHome, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
            }
        });

        // Starts the load once per view creation. Without a network a dialog appears instead, and
        // the views keep their layout defaults.
        if (mCommonClass.CheckNetwork(mHomeActivity)) {
            new GetProfileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showAlertDialog("Connection Error", "Unable to connect with the server." + "Check your internet connection and try again.");
        }

        txtViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle keeps its state only in the label text, which is compared ignoring
                // case. Changing the label wording means changing these checks too.
                if (txtViewMore.getText().toString().equalsIgnoreCase("View More")) {

                    // Every title in the list counts, not only the rows attached at this moment.
                    int count = mRecyclerViewServices.getAdapter().getItemCount();


                    ViewGroup.LayoutParams params = mRecyclerViewServices.getLayoutParams();

                    int height = 0;

                    // One row holds numberOfColumns titles; rows are one line high, so each adds
                    // the height of the first attached row.
                    for (int idx = 0; idx < count; idx += numberOfColumns) {
                        View firstRow = mRecyclerViewServices.getChildAt(0);
                        height += firstRow.getHeight();
                    }

                    // For example, 7 titles with 60 px rows: idx takes 0, 2, 4 and 6, so there are
                    // 4 passes and the list becomes 240 px tall.
                    params.height = height;
                    mRecyclerViewServices.setLayoutParams(params);

                    txtViewMore.setText("View Less");
                } else {

                    ViewGroup.LayoutParams param = mRecyclerViewServices.getLayoutParams();

                    // The collapsed height is a fixed 180, in pixels, since LayoutParams heights
                    // are pixels. It does not scale with density.
                    param.height = 180;
                    mRecyclerViewServices.setLayoutParams(param);

                    txtViewMore.setText("View More");
                }
            }
        });


        txtViewMoreSector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This runs the same way as the services toggle, on the sectors list's own titles.
                if (txtViewMoreSector.getText().toString().equalsIgnoreCase("View More")) {

                    int count = profile_recyclerview_sector.getAdapter().getItemCount();


                    ViewGroup.LayoutParams params = profile_recyclerview_sector.getLayoutParams();
                    int height = 0;

                    for (int idx = 0; idx < count; idx += numberOfColumns) {
                        View firstRow = profile_recyclerview_sector.getChildAt(0);
                        height += firstRow.getHeight();
                    }

                    params.height = height;
                    profile_recyclerview_sector.setLayoutParams(params);

                    txtViewMoreSector.setText("View Less");
                } else {

                    ViewGroup.LayoutParams param = profile_recyclerview_sector.getLayoutParams();

                    // Same fixed 180 px collapsed height as the services list.
                    param.height = 180;
                    profile_recyclerview_sector.setLayoutParams(param);

                    txtViewMoreSector.setText("View More");
                }
            }
        });

        descViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descViewMore.getText().toString().equalsIgnoreCase("View More")) {
                    // Integer.MAX_VALUE lifts the line limit. Collapsing returns to 4 lines, the
                    // same limit onPostExecute sets for long descriptions.
                    mTextViewDesc.setMaxLines(Integer.MAX_VALUE);
                    descViewMore.setText("View Less");
                } else {
                    descViewMore.setText("View More");
                    mTextViewDesc.setMaxLines(4);
                }
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        // Runs on each return to the screen and also when hideImagePopup calls it directly, so
        // everything here has to be safe to repeat.
        mHomeActivity.showToolbar();
        mHomeActivity.showDrawerIcon();
        // An empty User_Id is taken to mean the signed-in user's own profile, so the Edit action
        // is shown. For any other id, the right icon depends on the loaded profile's connection status.
        if (GeoBizApp.User_Id.equalsIgnoreCase(""))
            mHomeActivity.showEdit();
        else {
            // The right icon is hidden first. Only connection status 1 brings the chat icon back,
            // and every other status leaves it hidden.
            mHomeActivity.hideRightIcon();
            if (mGetProfile != null) {
                if (mGetProfile.getConnection_status() == 1) {
                    mHomeActivity.showChatIcon();
                } else if (mGetProfile.getConnection_status() == 2) {
                    mHomeActivity.hideRightIcon();
                } else if (mGetProfile.getConnection_status() == 3) {
                    mHomeActivity.hideRightIcon();
                } else if (mGetProfile.getConnection_status() == 4) {
                    mHomeActivity.hideRightIcon();
                }
            }
        }
        mHomeActivity.setTitle(getString(R.string.profile));

        // Comes after the profile title is set, so an open image pager overrides it with "Photo"
        // and no right icon.
        if (rl_vp_imagegallery != null && rl_vp_imagegallery.getVisibility() == View.VISIBLE) {
            mHomeActivity.hideRightIcon();
            mHomeActivity.setTitle("Photo");
        }

        super.onResume();
    }

    /**
     * Fetches the profile JSON on a pool thread and applies it on the main thread. No other code
     * in this fragment touches the views while it runs.
     */
    class GetProfileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog covers the screen from start until onPostExecute.
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Reads GeoBizApp.User_Id at the moment the task runs, not when the fragment was
            // created.
            return mAsync_functions.GetProfile(GeoBizApp.User_Id);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            // Dismissed before any parsing, so the dialog closes on the success, server-error and
            // exception paths alike.
            mCustomProgressDialog.dismiss();

            try {
                JSONObject mJsonObject = new JSONObject(result);
                // A "success" value other than "1" shows the server's "msg" in a dialog. A missing
                // key, a null result or unparsable JSON lands in the catch block, which says the
                // server could not be reached.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("data") != null) {
                        mGetProfile = new GetProfile();
                        // parseGetProfile may return null. Later uses such as getConnection_status
                        // happen before the later null check, so a null here throws and ends
                        // up in the catch block.
                        mGetProfile = mGetProfile.parseGetProfile(mJsonObject.getString("data"));

                        // Caches the parsed profile in the Paper store under "USER_DETAILS".
                        Paper.book().write("USER_DETAILS", mGetProfile);

                        // Copies the fields the chat screen needs into the model that the chat
                        // icon parcels.
                        mGetConnectionsModel = new GetConnections.GetConnectionsModel();
                        if (mGetProfile != null) {
                            mGetConnectionsModel.setId(mGetProfile.getId());
                            mGetConnectionsModel.setFirstname(mGetProfile.getFirstname());
                            mGetConnectionsModel.setLastname(mGetProfile.getLastname());
                            mGetConnectionsModel.setXmpp_username(mGetProfile.getXmpp_username());
                            mGetConnectionsModel.setEmail(mGetProfile.getEmail());
                            mGetConnectionsModel.setProfile_image(mGetProfile.getProfile_image());
                            mGetConnectionsModel.setCover_image(mGetProfile.getCover_image());
                            mGetConnectionsModel.setAbout_me(mGetProfile.getAbout_me());
                            mGetConnectionsModel.setCompany_name(mGetProfile.getCompany_name());
                            mGetConnectionsModel.setLatitude(mGetProfile.getLatitude());
                            mGetConnectionsModel.setLongitude(mGetProfile.getLongitude());
                            mGetProfile.setProfile_image(mGetProfile.getProfile_image());
                            mGetProfile.setCover_image(mGetProfile.getCover_image());
                        }


                        // Replaces the app-wide user: it is reset, then set to this profile.
                        GeoBizApp.getApp(mHomeActivity).resetmUser();
                        GeoBizApp.getApp(mHomeActivity).setmUser(mGetProfile);

                        // GeoBizApp.mProfile is replaced only when the fragment was opened with
                        // "home" == "home" in its arguments.
                        if (mStringIntent.equalsIgnoreCase("home")) {
                            GeoBizApp.mProfile = new GetProfile();
                            GeoBizApp.mProfile = mGetProfile;
                        }


                        // Repeats onResume's icon choice, because on first display onResume ran
                        // while mGetProfile was still null.
                        if (mGetProfile.getConnection_status() == 1) {
                            mHomeActivity.showChatIcon();
                        } else if (mGetProfile.getConnection_status() == 2) {
                            mHomeActivity.hideRightIcon();
                        } else if (mGetProfile.getConnection_status() == 3) {
                            mHomeActivity.hideRightIcon();
                        } else if (mGetProfile.getConnection_status() == 4) {
                            mHomeActivity.hideRightIcon();
                        }


                        if (mGetProfile != null) {
                            if (mGetProfile.getUser_images() != null)
                                Log.i("== UserImages: = ", "" + mGetProfile.getUser_images().size());
                        }

                        mTextViewName.setText(mGetProfile.getFirstname() + " " + mGetProfile.getLastname());
                        if (mGetProfile.getProfile_title() != null)
                            mTextViewJobPosition.setText(mGetProfile.getProfile_title());

                        if (mGetProfile.getAbout_me() != null) {

                            // Descriptions over 175 characters start collapsed to 4 lines with the
                            // toggle shown. For example, a 200-character text shows the toggle and
                            // a 100-character text hides it.
                            if (mGetProfile.getAbout_me().length() > 175) {
                                mTextViewDesc.setMaxLines(4);
                                descViewMore.setVisibility(View.VISIBLE);

                            } else {
                                descViewMore.setVisibility(View.GONE);
                            }
                            mTextViewDesc.setText(mGetProfile.getAbout_me());
                        }

                        if (mGetProfile.getGender() != null) {
                            mImageViewMaleFemale.setVisibility(View.VISIBLE);
                            // Gender "1" picks the male icon and "2" the female icon. Any other
                            // value leaves the icon view visible with its layout image.
                            if (mGetProfile.getGender().equalsIgnoreCase("1"))
                                mImageViewMaleFemale.setImageResource(R.drawable.ic_male);
                            else if (mGetProfile.getGender().equalsIgnoreCase("2"))
                                mImageViewMaleFemale.setImageResource(R.drawable.ic_female);
                        }
                        // The age is shown as a count, for example "30" becomes "30 Years".
                        if (mGetProfile.getAge() != null)
                            mTextViewBirthDate.setText(mGetProfile.getAge() + " Years");
                        if (mGetProfile.getProfile_image() != null) {

                            // Glide loads the image asynchronously. The URL is also saved under
                            // "profile_img" in preferences.
                            Glide.with(mHomeActivity).load(mGetProfile.getProfile_image()).into(mImageViewProfilePic);

                            mSharedPreference.setString("profile_img", mGetProfile.getProfile_image());

                        }
                        if (mGetProfile.getCover_image() != null) {

                            Glide.with(mHomeActivity).load(mGetProfile.getCover_image()).into(mImageViewCoverPic);

                            mSharedPreference.setString("cover_img", mGetProfile.getCover_image());

                        }
                        // A null or empty service list shows the "no services" text and hides the
                        // grid.
                        if (mGetProfile.getServices() != null && mGetProfile.getServices().size() > 0) {
                            mTextViewNoServicesAvailable.setVisibility(View.GONE);
                            mRecyclerViewServices.setVisibility(View.VISIBLE);

                            dataServices = new String[mGetProfile.getServices().size()];
                            for (int i = 0; i < dataServices.length; i++) {
                                dataServices[i] = mGetProfile.getServices().get(i).getTitle();
                            }

                            mServiceArrayAdapter = new ServiceArrayAdapter(mHomeActivity, dataServices);
                            mRecyclerViewServices.setAdapter(mServiceArrayAdapter);

                            // More than 4 titles is more than two rows in the 2-column grid, so
                            // the toggle appears. For example, 5 titles make 3 rows.
                            if (dataServices.length > 4) {
                                txtViewMore.setVisibility(View.VISIBLE);
                            } else {
                                txtViewMore.setVisibility(View.GONE);
                            }

                            // Stores the titles joined by commas, for example
                            // {"Plumbing","Painting"} becomes "Plumbing,Painting".
                            mSharedPreference.setString("service_keyword", convert(dataServices));

                        } else {
                            mTextViewNoServicesAvailable.setVisibility(View.VISIBLE);
                            mRecyclerViewServices.setVisibility(View.GONE);
                        }

                        if (mGetProfile.getSectors() != null && mGetProfile.getSectors().size() > 0) {
                            // Builds a fresh shared sector list only when sectors exist. An empty
                            // result leaves GeoBizApp.mArrayListSectors as it was.
                            GeoBizApp.mArrayListSectors = new ArrayList<>();
                            GeoBizApp.mArrayListSectors.addAll(mGetProfile.getSectors());
                            profile_tv_no_sectore_available.setVisibility(View.GONE);
                            profile_recyclerview_sector.setVisibility(View.VISIBLE);

                            dataSectore = new String[mGetProfile.getSectors().size()];
                            for (int i = 0; i < dataSectore.length; i++) {
                                dataSectore[i] = mGetProfile.getSectors().get(i).getTitle();
                            }

                            mSectorArrayAdapter = new SectorArrayAdapter(mHomeActivity, dataSectore);
                            profile_recyclerview_sector.setAdapter(mSectorArrayAdapter);

                            if (dataSectore.length > 4) {
                                txtViewMoreSector.setVisibility(View.VISIBLE);
                            } else {
                                txtViewMoreSector.setVisibility(View.GONE);
                            }

                            // Stores the sector titles joined by "&&" rather than commas.
                            mSharedPreference.setString("sector_keyword", convertkeyword(dataSectore));
                        } else {
                            profile_tv_no_sectore_available.setVisibility(View.VISIBLE);
                            profile_recyclerview_sector.setVisibility(View.GONE);
                        }

                        if (mGetProfile.getUser_images() != null && mGetProfile.getUser_images().size() > 0) {
                            mTextViewNoImagesAvailable.setVisibility(View.GONE);
                            mRecyclerViewImages.setVisibility(View.VISIBLE);

                            // Keeps its own copy of the image list, which the click listener later
                            // hands to the pager.
                            mArrayListImages = new ArrayList<>();
                            for (int i = 0; i < mGetProfile.getUser_images().size(); i++) {
                                mArrayListImages.add(mGetProfile.getUser_images().get(i));
                            }

                            mArray = new String[mArrayListImages.size()];

                            for (int i = 0; i < mArrayListImages.size(); i++) {
                                // String.valueOf turns each image value into text. A null value
                                // becomes the text "null".
                                mArray[i] = String.valueOf(mArrayListImages.get(i).getImage());
                            }

                            mImagesArrayAdapter = new ImagesArrayAdapter(mHomeActivity, mArray);
                            // The clicked position indexes mArray and mArrayListImages alike,
                            // since both are filled in the same order.
                            mImagesArrayAdapter.setmItemSingleClickListener(new ImagesArrayAdapter.ItemSingleClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    showImagePopup(mArrayListImages, position);
                                }
                            });

                            mRecyclerViewImages.setAdapter(mImagesArrayAdapter);
                        } else {
                            mTextViewNoImagesAvailable.setVisibility(View.VISIBLE);
                            mRecyclerViewImages.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Shows the server's "msg" text. The dialog closes itself on OK.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex) {
                // Any exception in parsing or in filling the views ends here with the same generic
                // connection message.
                Log.e("Error:", "" + ex);
                showAlertDialog("Connection Error", "Unable to connect with the server." + "Check your internet connection and try again.");
            }
        }
    }

    /**
     * Joins the strings with commas and no trailing comma. {"A","B"} gives "A,B" and an empty
     * array gives "".
     */
    public static String convert(String[] catNames) {
        StringBuilder sb = new StringBuilder();
        for (String s : catNames) {
            sb.append(s).append(',');
        }
        if (catNames.length != 0) {
            // The length check matters: on an empty builder, deleteCharAt(-1) would throw
            // StringIndexOutOfBoundsException.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Same join as convert, but with the two-character separator "&&", so two characters are
     * trimmed at the end.
     */
    public static String convertkeyword(String[] catNames) {
        StringBuilder sb = new StringBuilder();
        for (String s : catNames) {
            sb.append(s).append("&&");
        }
        if (catNames.length != 0) {
            // Removes the final "&&". For {"A","B"} the builder holds "A&&B&&" and the result is
            // "A&&B", as FragmentSelectSectors stores it. An empty array gives "".
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }


    /**
     * Opens the full-screen pager at the tapped image with a fade-in, and switches the toolbar to
     * photo mode.
     */
    private void showImagePopup(ArrayList<GetImages> mArrayListImages, int position) {
        // Acts only while the pager is closed, so a second tap during display does nothing.
        if (rl_vp_imagegallery != null && rl_vp_imagegallery.getVisibility() != View.VISIBLE && mArrayListImages != null) {
            rl_vp_imagegallery.setVisibility(View.VISIBLE);

            // A new adapter is built on each opening, and its pages are managed by this fragment's
            // child fragment manager.
            vp_imagegallery.setAdapter(new ImageViewPagerAdapter(getChildFragmentManager(), mArrayListImages));
            // Out-of-range positions are not applied, and the pager then keeps the new adapter's
            // starting page.
            if (position > -1 && position < mArrayListImages.size())
                vp_imagegallery.setCurrentItem(position, true);

            YoYo.with(Techniques.FadeIn).duration(300).playOn(rl_vp_imagegallery);

            mHomeActivity.hideRightIcon();
            mHomeActivity.setTitle("Photo");
        }
    }

    /**
     * Returns true when the pager was open and is now closing. Callers use this to consume back
     * actions.
     */
    private boolean hideImagePopup() {
        if (rl_vp_imagegallery != null && rl_vp_imagegallery.getVisibility() != View.GONE) {
            // Fades out over 150 ms. The container becomes GONE only when the animation ends.
            YoYo.with(Techniques.FadeOut).duration(150).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rl_vp_imagegallery.setVisibility(View.GONE);

                    onResume();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(rl_vp_imagegallery);
            // Runs while the container is still VISIBLE, so the title stays "Photo". The end
            // callback then sets it GONE and calls onResume again, which restores the profile
            // title and icons.
            onResume();

            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        // The back arrow set in onCreateView is for this screen only; the others show the logo.
        mHomeActivity.mImageViewDrawerIcon.setImageResource(R.drawable.ic_logo);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // An open image pager consumes the back press. Only otherwise does BaseFragment handle it.
        if (hideImagePopup())
            return true;
        else {
            return super.onBackPressed();
        }
    }
}
