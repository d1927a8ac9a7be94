/*
 * Fetches the sector list from the server in the background, marks the rows whose ids are already
 * in the shared GeoBizApp.mArrayListSectors selection, and shows them in a RecyclerView. Typing in
 * the search box rebuilds the adapter over a filtered subset that holds the same sector objects.
 * Pressing Done scans the full list for checked sectors and stores them in GeoBizApp. It then
 * builds an id string and a keyword string, saves the keyword string in shared preferences, posts
 * a profile update and closes the fragment. The selection only carries over if SectorsListAsync
 * has finished before Done is pressed; otherwise the adapter is still null and the empty-selection
 * branch runs.
 */
package com.jalnelin.geobiz.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.adapters.SectorsListAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.model.GetSectors;

import java.util.ArrayList;

import org.json.JSONObject;

/***
 * Fragment that lets the user pick company sectors from a searchable list.
 */
public class FragmentSelectSectors extends BaseFragment {
    private RecyclerView mRecyclerViewSectorList;
    private TextView mTextViewInfo;

    /**
     * Full server list, null until SectorsListAsync parses a response; Done and the search filter
     * both read from it.
     */
    private ArrayList<GetSectors> mArrayListGetSectors;

    // LinearLayoutManager view to show items in list
    private LinearLayoutManager mLinearLayoutManager;

    //SectorsListAdapter to display items in list
    private SectorsListAdapter mSectorsListAdapter;

    private EditText search_sector;


    /**
     * Reused across searches: cleared on each filter pass and handed to a new adapter, so it only
     * ever holds references taken from mArrayListGetSectors.
     */
    private ArrayList<GetSectors> mArrayGetSectorsFilter = new ArrayList<>();


    /**
     * Sector titles joined with "&&", saved under the "sector_keyword" preference when Done is
     * pressed.
     */
    private String sectorString ="";

    public FragmentSelectSectors() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and the layout manager are set up before the load starts, because onPostExecute
        // assigns the adapter to mRecyclerViewSectorList.
        View mView = inflater.inflate(R.layout.fragment_sectors_list, container, false);


        //find view by id
        mRecyclerViewSectorList = (RecyclerView) mView.findViewById(R.id.sectors_list_recyclerview);
        mTextViewInfo = (TextView) mView.findViewById(R.id.sectors_list_tv_no_data);

        // search sectors
        search_sector =(EditText) mView.findViewById(R.id.search_sector);

        mLinearLayoutManager = new LinearLayoutManager(mHomeActivity);
        mRecyclerViewSectorList.setLayoutManager(mLinearLayoutManager);
        mRecyclerViewSectorList.setItemAnimator(new DefaultItemAnimator());

        //Check Network, if Connected then Execute Sectors List Async
        if (mCommonClass.CheckNetwork(mHomeActivity)) {
            // Runs only when the network check passes; otherwise the list stays null and
            // filterdataSet returns without doing anything.
            new SectorsListAsync().execute();
        } else {
            showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
        }

        //Initialize listeners
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GeoBizApp.mArrayListSectors = new ArrayList<>();
                GeoBizApp.mArrayListSectors.clear();
                if (mSectorsListAdapter != null) {
                    // The full list is scanned, so checked rows that the search text hides are
                    // kept too.
                    if (mArrayListGetSectors.size() > 0) {
                        for (int i = 0; i < mArrayListGetSectors.size(); i++) {
                            if (mArrayListGetSectors.get(i).isSelected()) {
                                GeoBizApp.mArrayListSectors.add(mArrayListGetSectors.get(i));
                            }
                        }
                    }
                }

                // Parallel arrays: index i holds the id and the title of the same selected sector.
                String[] mArray, mArraySector;
                if (GeoBizApp.mArrayListSectors != null) {
                    if (GeoBizApp.mArrayListSectors.size() > 0) {
                        mArray = new String[GeoBizApp.mArrayListSectors.size()];
                        mArraySector = new String[GeoBizApp.mArrayListSectors.size()];
                        for (int i = 0; i < GeoBizApp.mArrayListSectors.size(); i++) {
                            mArray[i] = String.valueOf(GeoBizApp.mArrayListSectors.get(i).getId());
                            mArraySector[i] = String.valueOf(GeoBizApp.mArrayListSectors.get(i).getTitle());
                        }

                        // For titles {"A","B"}, convertkeyword gives "A&&B&", and the trailing '&'
                        // is stripped below to give "A&&B".
                        sectorString = convertkeyword(mArraySector);
                        if (sectorString.length() > 0 && sectorString.endsWith("&")) {
                            sectorString = sectorString.substring(0, sectorString.length() - 1);
                        }
                        // Comma-joined ids, for example "3,7", which UpdateProfileAsync sends as
                        // the sector list.
                        GeoBizApp.SectorsArray = convert(mArray);
                        Log.i("==SectorsArray =", GeoBizApp.SectorsArray.toString());
                        mSharedPreference.setString("sector_keyword",sectorString);


                    }else {
                        sectorString ="";
                        GeoBizApp.SectorsArray = "";
                        GeoBizApp.mProfile.getSectors().clear();
                        mSharedPreference.setString("sector_keyword",sectorString);


                    }
                }
                // The update task reads GeoBizApp.SectorsArray when it runs, so that field must be
                // set above before this call; the fragment closes without waiting for the result.
                new UpdateProfileAsync().execute();
                mHomeActivity.finishFragment();

            }
        });

        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remove the current Fragment from Stack and Swap
                // with Previous Fragment
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });

        search_sector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on every keystroke using the field's current text, which matches the
                // CharSequence passed in.
                filterdataSet(search_sector.getText().toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        //return view
        return mView;
    }

    /**
     * Keeps rows whose title contains the query, ignoring case: "tech" matches "Biotechnology". An
     * empty query matches every titled row, and rows with a null or empty title are always
     * dropped. Because the kept rows are the same objects as in the full list, selection flags on
     * them are shared with it.
     */
    private void filterdataSet(CharSequence charSequence) {

        if (mArrayListGetSectors != null && mArrayListGetSectors.size() > 0) {
            mArrayGetSectorsFilter.clear();

            int len = mArrayListGetSectors.size();
            for (int i = 0; i < len; i++) {
                if (!TextUtils.isEmpty(mArrayListGetSectors.get(i).getTitle())) {
                    String filterableStringUser = mArrayListGetSectors.get(i).getTitle().toLowerCase();
                    if (filterableStringUser.contains(charSequence.toString().toLowerCase())) {
                        mArrayGetSectorsFilter.add(mArrayListGetSectors.get(i));
                    }
                }


            }
            mSectorsListAdapter = new SectorsListAdapter(mHomeActivity, mArrayGetSectorsFilter);
            mRecyclerViewSectorList.setAdapter(mSectorsListAdapter);

        }
    }


    /**
     * Appends a comma after each item, then deletes the last character: {"3","7"} gives "3,7," and
     * then "3,7". An empty array gives "" with no deletion.
     */
    public static String convert(String[] name) {
        StringBuilder sb = new StringBuilder();
        for (String st : name) {
            sb.append(st).append(',');
        }

        if (name.length != 0)
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Appends "&&" after each item, then deletes the second-to-last character, which leaves one
     * trailing '&': {"A"} gives "A&&" and then "A&". Callers strip that '&' themselves.
     */
    public static String convertkeyword(String[] name) {
        StringBuilder sb = new StringBuilder();
        for (String st : name) {
            sb.append(st).append("&&");
        }

        if (name.length != 0)
            sb.deleteCharAt(sb.length() - 2);

        return sb.toString();
    }

    /**
     * Loads the sector catalogue; the progress dialog is shown before the request and dismissed
     * before the response is parsed.
     */
    class SectorsListAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            mCustomProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.GetSectorList();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();

            try {
                JSONObject mJsonObject = new JSONObject(result);
                // The server reports success as the string "1"; a missing key makes getString
                // throw, which goes to the catch below.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("sectors") != null) {
                        mArrayListGetSectors = new ArrayList<>();
                        mArrayListGetSectors = GetSectors.parseGetSectorsJson(mJsonObject.getJSONArray("sectors"));
                        if (mArrayListGetSectors != null && mArrayListGetSectors.size() > 0) {
                            mTextViewInfo.setVisibility(View.GONE);
                            // Pre-checks rows already chosen earlier: a row is selected when its
                            // id matches any stored id. With stored ids {4} and list ids 3, 4, 5,
                            // only 4 is checked.
                            if (GeoBizApp.mArrayListSectors != null && GeoBizApp.mArrayListSectors.size() > 0) {
                                boolean flag;
                                for (int i = 0; i < mArrayListGetSectors.size(); i++) {
                                    flag = true;
                                    for (int j = 0; j < GeoBizApp.mArrayListSectors.size(); j++) {
                                        if (mArrayListGetSectors.get(i).getId() == GeoBizApp.mArrayListSectors.get(j).getId()) {
                                            flag = false;
                                        }
                                    }
                                    if (!flag) {
                                        mArrayListGetSectors.get(i).setSelected(true);
                                    }
                                }
                            }

                            mSectorsListAdapter = new SectorsListAdapter(mHomeActivity, mArrayListGetSectors);
                            mRecyclerViewSectorList.setAdapter(mSectorsListAdapter);
                        } else {
                            mTextViewInfo.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // On a server-reported failure, the server's own message is shown in a dialog
                    // that the OK button dismisses.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }


    // Async Task to Update Profile

    class UpdateProfileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.UpdateProfile(false, false, false, GeoBizApp.mProfile.getCompany_name(),
                    GeoBizApp.mProfile.getLastname(), GeoBizApp.mProfile.getEmail(), GeoBizApp.mProfile.getAddress(),
                    GeoBizApp.mProfile.getLatitude(), GeoBizApp.mProfile.getLongitude(),
                    GeoBizApp.ProfileImagePath, GeoBizApp.CoverImagePath, GeoBizApp.ServicesArray,
                    GeoBizApp.SectorsArray, GeoBizApp.mProfile.getAbout_me(), GeoBizApp.mProfile.getProfile_title(),
                    GeoBizApp.mProfile.getMobile(), GeoBizApp.mProfile.getFirstname(), "", "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();

            try {
                JSONObject mJsonObject = new JSONObject(result);
                // Both outcomes toast the server's "msg"; only the string "1" counts as success.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
                Toast.makeText(mHomeActivity, "Unable to connect with the server.Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        // Toolbar state is reapplied on every resume so that the Done action and the "Sector"
        // title are present while this fragment is visible.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Sector");
        super.onResume();
    }
}
