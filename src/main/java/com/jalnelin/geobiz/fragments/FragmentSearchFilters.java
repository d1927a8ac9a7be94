/*
 * Shows a search filter screen with men and women switches, an age range bar, and links to the
 * sector and service pickers. Each choice is written to mSharedPreference as soon as it changes,
 * under the keys "men", "women", "min_age" and "max_age". The activity's Done button starts
 * SearchFilterAsync, which reads those stored values and sends them with GeoBizApp.SectorsArray
 * and the "discover_keywords" value. When the shared sector list is null on creation,
 * GetProfileAsync loads the profile and fills that list and the comma-joined id string. The filter
 * request reads SectorsArray as it stands when it runs.
 */
package com.jalnelin.geobiz.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetProfile;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;

/**
 * Uses the inherited members mHomeActivity, mSharedPreference, mCommonClass, mAsync_functions,
 * mCustomProgressDialog and mCustomAlertDialog.
 */
public class FragmentSearchFilters extends BaseFragment {
    RangeSeekBar mRangeSeekBar;
    TextView mTextViewAge;
    String mStringMinAge, mStringMaxAge;
    LinearLayout mLinearLayoutSelectSector, mllselectService;
    RelativeLayout mRelativeLayoutMen, mRelativeLayoutWomen;
    /**
     * These flags mirror the stored "men" and "women" strings and start as true, which matches the
     * "true" default read back from storage.
     */
    boolean mFlagMen = true;
    boolean mFlagWomen = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_search_filters, container, false);
        mRelativeLayoutMen = (RelativeLayout) mView.findViewById(R.id.search_filter_rl_men);
        mRelativeLayoutWomen = (RelativeLayout) mView.findViewById(R.id.search_filter_rl_women);
        mTextViewAge = (TextView) mView.findViewById(R.id.search_filter_textview_age);
        mLinearLayoutSelectSector = (LinearLayout) mView.findViewById(R.id.search_filter_ll_select_sector);
        mllselectService=(LinearLayout)mView.findViewById(R.id.search_filter_ll_select_service);
        mRangeSeekBar = (RangeSeekBar) mView.findViewById(R.id.search_filter_rangebar_age);
        // The profile is fetched only while the sector list is null. GetProfileAsync assigns that
        // list only when the profile has sectors, so an empty profile leaves it null and the fetch
        // runs again next time.
        if (GeoBizApp.mArrayListSectors==null){
            new GetProfileAsync().execute();
        }
        if (mSharedPreference!=null){
            // The switch state is stored as a string and compared ignoring case. Any value other
            // than "true" shows the switch off, and a missing key reads as "true", so both
            // switches start on.
            if ((mSharedPreference.getString("men","true")).equalsIgnoreCase("true")){
                mFlagMen =true;
                mRelativeLayoutMen.setBackgroundResource(R.drawable.ic_switch_active);
            }
            else {
                mFlagMen =false;
                mRelativeLayoutMen.setBackgroundResource(R.drawable.ic_switch_inactive);
            }
        }
        if (mSharedPreference!=null){
            if ((mSharedPreference.getString("women","true")).equalsIgnoreCase("true")){
                mFlagWomen =true;
                mRelativeLayoutWomen.setBackgroundResource(R.drawable.ic_switch_active);
            }
            else {
                mFlagWomen =false;
                mRelativeLayoutWomen.setBackgroundResource(R.drawable.ic_switch_inactive);
            }
        }
        mLinearLayoutSelectSector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens sector selection. The true argument and the open transition are passed
                // through to replaceFragment as given.
                FragmentSelectSectorsUser mFragmentSelectSectors=new FragmentSelectSectorsUser();
                mHomeActivity.replaceFragment(mFragmentSelectSectors,true,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        mllselectService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEditServicesUser mFragmentEditServicesUser=new FragmentEditServicesUser();
                mHomeActivity.replaceFragment(mFragmentEditServicesUser,true,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        // Each tap flips the flag, writes the new string at once and swaps the background, so the
        // stored value and the drawn switch stay in step.
        mRelativeLayoutMen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlagMen){
                    mFlagMen=false;
                    mSharedPreference.setString("men","false");
                    mRelativeLayoutMen.setBackgroundResource(R.drawable.ic_switch_inactive);
                }else {
                    mFlagMen=true;
                    mSharedPreference.setString("men","true");
                    mRelativeLayoutMen.setBackgroundResource(R.drawable.ic_switch_active);
                }
            }
        });
        mRelativeLayoutWomen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlagWomen){
                    mFlagWomen=false;
                    mSharedPreference.setString("women","false");
                    mRelativeLayoutWomen.setBackgroundResource(R.drawable.ic_switch_inactive);
                }else {
                    mFlagWomen=true;
                    mSharedPreference.setString("women","true");
                    mRelativeLayoutWomen.setBackgroundResource(R.drawable.ic_switch_active);
                }
            }
        });
        // A missing key gives defaults of 1 and 100. For example, stored values of 18 and 35 place
        // the thumbs at 18 and 35 and set the label to "18 - 35".
        if (mSharedPreference != null) {
            mRangeSeekBar.setSelectedMinValue(mSharedPreference.getInt("min_age", 1));
            mRangeSeekBar.setSelectedMaxValue(mSharedPreference.getInt("max_age", 100));
            mTextViewAge.setText(mSharedPreference.getInt("min_age", 1) + " - " + mSharedPreference.getInt("max_age", 100));
        }
        // Every change writes both bounds straight to storage, so there is no separate save step.
        // The two string fields are used only to build the label.
        mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                mSharedPreference.setInt("min_age", minValue);
                mSharedPreference.setInt("max_age", maxValue);
                mStringMinAge = String.valueOf(minValue);
                mStringMaxAge = String.valueOf(maxValue);
                mTextViewAge.setText(mStringMinAge + " - " + mStringMaxAge);
            }
        });

        // The Done button belongs to the activity and gets this listener each time the view is
        // created. Without a network the alert is shown and no request starts.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCommonClass.CheckNetwork(mHomeActivity)) new SearchFilterAsync().execute();
                else showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        // Sets the shared toolbar for this screen with the Done button, back icon and title.
        mHomeActivity.showToolbar();
        mHomeActivity.showDone();
        mHomeActivity.showBackIcon();
        mHomeActivity.setTitle("Search Filters");
        super.onResume();
    }

    /**
     * Sends the stored filters to the server and reports the reply in a dialog.
     */
    class SearchFilterAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The stored switch strings become "1" or "0". For example, men on and women off gives
            // "1" and "0".
            int male,Female;
            if ((mSharedPreference.getString("men","true")).equalsIgnoreCase("true")){
                male=1;
            }else male=0;
            if ((mSharedPreference.getString("women","true")).equalsIgnoreCase("true")){
                Female=1;
            }else Female=0;
            // Arguments in order are min age, max age, men flag, women flag, the joined sector ids
            // and the keywords, with an empty string when no keywords are stored.
            return mAsync_functions.Search_Filters(String.valueOf(mSharedPreference.getInt("min_age",1)),
                    String.valueOf(mSharedPreference.getInt("max_age",100)),String.valueOf(male),String.valueOf(Female), GeoBizApp.SectorsArray,mSharedPreference.getString("discover_keywords",""));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before parsing, so a malformed reply shows a
            // connection error and the user stays on this screen.
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject=new JSONObject(result);
                // A "success" value of "1" leads to a dialog whose OK also closes this fragment.
                // Any other value shows the server message and keeps the screen open.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")){
                    // getString throws when "msg" is absent, so that case reaches the catch block
                    // rather than this test.
                    if (mJsonObject.getString("msg")!=null){
                        mCustomAlertDialog=new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                            @Override
                            public void setPositiveListener() {
                                mCustomAlertDialog.dismiss();
                                mHomeActivity.finishFragment();
                            }
                        });
                        mCustomAlertDialog.show();
                    }
                }else {
                    mCustomAlertDialog=new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex){
                Log.e("Error:",""+ex);
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }

    /**
     * Joins the strings with commas, then drops the last comma only when the array is not empty.
     * For example, {"3","7"} builds "3,7," and returns "3,7", while an empty array returns "".
     */
    public static String convert(String[] name) {
        StringBuilder sb = new StringBuilder();
        for (String st : name) {
            sb.append(st).append(',');
        }
        if (name.length != 0) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
    /**
     * Loads the current user's profile, stores it app-wide and derives the sector id string used
     * by the filter request.
     */
    class GetProfileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.GetProfile("");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject=new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")){
                    if (mJsonObject.getString("data")!=null){
                        GetProfile mGetProfile=new GetProfile();
                        mGetProfile=mGetProfile.parseGetProfile(mJsonObject.getString("data"));
                        // The parsed profile becomes the app user, is written to Paper under
                        // "USER_DETAILS" and is kept in GeoBizApp.mProfile, so all three refer to
                        // the same object.
                        GeoBizApp.getApp(mHomeActivity).resetmUser();
                        GeoBizApp.getApp(mHomeActivity).setmUser(mGetProfile);
                        Paper.book().write("USER_DETAILS",mGetProfile);
                        GeoBizApp.mProfile=new GetProfile();
                        GeoBizApp.mProfile=mGetProfile;
                        // The shared list is replaced only when the profile has at least one
                        // sector. Otherwise the earlier list, possibly null, is kept.
                        if (mGetProfile.getSectors()!=null && mGetProfile.getSectors().size()>0){
                            GeoBizApp.mArrayListSectors=new ArrayList<>();
                            GeoBizApp.mArrayListSectors.clear();
                            GeoBizApp.mArrayListSectors.addAll(mGetProfile.getSectors());
                        }
                        // The ids are built from the shared list even when it was not replaced
                        // here. For example, sectors with ids 4 and 9 give "4,9", and a null or
                        // empty list leaves SectorsArray unchanged.
                        if (GeoBizApp.mArrayListSectors!=null && GeoBizApp.mArrayListSectors.size()>0){
                            String[] mArray=new String[GeoBizApp.mArrayListSectors.size()];
                            for (int i=0;i<GeoBizApp.mArrayListSectors.size();i++){
                                mArray[i]=String.valueOf(GeoBizApp.mArrayListSectors.get(i).getId());
                            }
                            GeoBizApp.SectorsArray=convert(mArray);
                            Log.i("==SectorsArray =", GeoBizApp.SectorsArray.toString());
                        }
                    }
                }else {
                    // On a failure reply the server message is shown and no user or sector state
                    // is changed.
                    mCustomAlertDialog=new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex){
                // Any parse or field error shows a connection error, and the app state keeps
                // whatever was assigned before the failure.
                Log.e("Error:",""+ex);
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }
}
