/*
 * Shows every sector from the server in a searchable, tickable list, pre-ticks the sectors the
 * user already has, and saves the ticked set when Done is pressed. getUserSectore loads the user's
 * saved sectors into mArrayListGetUSerSectors, and SectorsListAsync loads the full list into
 * mArrayListGetSectors, then marks matching ids as selected and shows it. The search box rebuilds
 * the adapter over a filtered subset that shares its element objects with the full list. Done
 * collects the selected entries from the full list and joins their ids into sectorStringUSer,
 * which UpdateSectorsUser sends to the server.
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
import com.jalnelin.geobiz.model.GetSectors;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentSelectSectorsUser extends BaseFragment {

    private RecyclerView mRecyclerViewSectorList;
    private LinearLayoutManager mLinearLayoutManager;
    private TextView mTextViewInfo;
    private SectorsListAdapter mSectorsListAdapter;
    /**
     * Full sector list as last loaded; it is reassigned by each SectorsListAsync result, and its
     * elements are the same objects shown in the filtered list, so their selected flags are
     * shared.
     */
    private ArrayList<GetSectors> mArrayListGetSectors = new ArrayList<>();
    /**
     * Holds the server's saved sectors until Done is pressed, then is rebuilt from the ticked
     * entries of the full list.
     */
    private ArrayList<GetSectors> mArrayListGetUSerSectors = new ArrayList<>();
    /**
     * Comma-joined sector ids read by UpdateSectorsUser in its background step; empty when nothing
     * is ticked.
     */
    private String sectorStringUSer = "";

    private EditText search_sector;

    /**
     * Reused for every search: cleared and refilled on each text change rather than reallocated.
     */
    private ArrayList<GetSectors> GetSectorsListFilter = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_sectors_list, container, false);

        mRecyclerViewSectorList = (RecyclerView) mView.findViewById(R.id.sectors_list_recyclerview);
        mTextViewInfo = (TextView) mView.findViewById(R.id.sectors_list_tv_no_data);
        search_sector = (EditText) mView.findViewById(R.id.search_sector);

        mLinearLayoutManager = new LinearLayoutManager(mHomeActivity);

        mRecyclerViewSectorList.setLayoutManager(mLinearLayoutManager);
        mRecyclerViewSectorList.setItemAnimator(new DefaultItemAnimator());

        // Neither task starts without a network, so the list stays empty and Done would send an
        // empty selection.
        if (mCommonClass.CheckNetwork(mHomeActivity)) {

            // The two tasks run in parallel, so the user's saved sectors may arrive after the full
            // list; pre-selection only marks them if this task finished first.
            new getUserSectore().execute();

            new SectorsListAsync().execute();

        } else {
            showAlertDialog("Connection Error", "Unable to connect with the server." +
                    "Check your internet connection and try again.");
        }

        // Done reads the selection from the full list, so ticked items that a search hides are
        // saved too.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first discards the server-loaded set, so what is saved is exactly what
                // is ticked now.
                if (mArrayListGetUSerSectors.size() > 0) {
                    mArrayListGetUSerSectors.clear();
                }
                // A null adapter means no list was ever shown, which leaves the selection empty
                // and sends "" to the server.
                if (mSectorsListAdapter != null && mArrayListGetSectors.size() > 0) {
                    for (int i = 0; i < mArrayListGetSectors.size(); i++) {
                        if (mArrayListGetSectors.get(i).isSelected()) {
                            mArrayListGetUSerSectors.add(mArrayListGetSectors.get(i));
                        }
                    }
                }
                if (mArrayListGetUSerSectors != null) {
                    if (mArrayListGetUSerSectors.size() > 0) {
                        String[] mArray;
                        mArray = new String[mArrayListGetUSerSectors.size()];
                        for (int i = 0; i < mArrayListGetUSerSectors.size(); i++) {
                            mArray[i] = String.valueOf( mArrayListGetUSerSectors.get(i).getId());
                        }
                        // For example, ticked ids 3 and 7 give the array {"3","7"}, which convert
                        // joins into "3,7".
                        sectorStringUSer = convert(mArray);

                        Log.i("==SectorsUSerArray =", sectorStringUSer.toString());
                    } else {
                        sectorStringUSer = "";
                    }
                }
                // The update runs without waiting for its reply before the fragment closes; its
                // result only shows a toast.
                new UpdateSectorsUser().execute();
                mHomeActivity.finishFragment();
            }
        });
        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
                // Hides the keyboard the search box may have opened, so it does not stay up after
                // the fragment closes.
                hideKeyboard(v);
            }
        });

        search_sector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                filterdataSet(search_sector.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            // Keeps the sectors whose title contains the query, ignoring case, so "agri" matches
            // "Agriculture"; it does nothing until the full list has loaded.
            private void filterdataSet(CharSequence s) {
                if(mArrayListGetSectors.size() > 0){
                    GetSectorsListFilter.clear();

                    int len =  mArrayListGetSectors.size();

                    for(int i=0;i<len;i++){

                        // Sectors with an empty title are left out of every filtered result, even
                        // when the query is empty.
                        if(!TextUtils.isEmpty( mArrayListGetSectors.get(i).getTitle())) {
                            final String filterableStringUser =  mArrayListGetSectors.get(i).getTitle().toLowerCase();
                            if (filterableStringUser.contains(s.toString().toLowerCase())) {
                                GetSectorsListFilter.add(mArrayListGetSectors.get(i));
                            }
                        }
                    }

                    // A fresh adapter is set on each keystroke, and it also becomes the adapter
                    // that Done's null check sees.
                    mSectorsListAdapter = new SectorsListAdapter(mHomeActivity,GetSectorsListFilter);
                    mRecyclerViewSectorList.setAdapter(mSectorsListAdapter);
                }

            }
        });

        return mView;
    }

    /**
     * Joins the strings with commas and drops the trailing one: {"3","7"} builds "3,7," and
     * returns "3,7"; an empty array returns "".
     */
    public static String convert(String[] name) {

        StringBuilder sb = new StringBuilder();
        for (String st : name) {
            sb.append(st).append(',');
        }

        // Guarded because deleting at index -1 on an empty builder would throw.
        if (name.length != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Sets up the shared toolbar each time the fragment is shown, with a back icon, the Done
     * button and the title "Sector".
     */
    @Override
    public void onResume() {
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Sector");
        super.onResume();
    }

    /**
     * Fetches the user's saved sectors; its result only matters if it arrives before the full
     * list, since pre-selection happens once when SectorsListAsync finishes.
     */
    class getUserSectore extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            return mAsync_functions.getFilterUser();
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {

                    // "data" is read as a string and parsed again, which accepts it whether the
                    // server sends it as a nested object or as a JSON string.
                    JSONObject data = new JSONObject(mJsonObject.getString("data"));

                // org.json's getString throws when the key is missing, so this test never sees
                // null; a missing array lands in the catch and shows the connection alert.
                if (data.getString("search_sectors_arr") != null) {
                    mArrayListGetUSerSectors = new ArrayList();
                    mArrayListGetUSerSectors =GetSectors.parseGetSectorsJson(data.getJSONArray("search_sectors_arr"));
                }
            } else {
                Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e("Error:", ex + "");
            showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
        }
    }
    }

    class UpdateSectorsUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The first argument is passed empty, so only the sector ids are sent with this
            // request.
            return mAsync_functions.setFiltersUser("", sectorStringUSer);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e("Error:", ex + "");
                Toast.makeText(mHomeActivity, "Unable to connect with the server.Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the full sector list, marks the user's saved sectors as selected, and either shows the
     * list or the no-data text.
     */
    class SectorsListAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            mCustomProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return mAsync_functions.GetSectorList();
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            mCustomProgressDialog.dismiss();

            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    // As above, getString never returns null here; a missing "sectors" key throws
                    // into the catch.
                    if (mJsonObject.getString("sectors") != null) {
                        mArrayListGetSectors = new ArrayList();
                        mArrayListGetSectors = GetSectors.parseGetSectorsJson(mJsonObject.getJSONArray("sectors"));

                        if (mArrayListGetSectors != null && mArrayListGetSectors.size() > 0) {
                            mTextViewInfo.setVisibility(View.GONE);

                            // Pre-select the sectors the user already has
                            if(mArrayListGetUSerSectors != null && mArrayListGetUSerSectors.size() > 0){
                                // Marks a sector as selected when its id equals any saved id, so
                                // with saved ids {2,5}, sector 5 is ticked and sector 4 is not;
                                // this costs one pass over the saved list per sector.
                                for (int i = 0; i < mArrayListGetSectors.size(); i++) {
                                    boolean flag = true;
                                    for (int j = 0; j < mArrayListGetUSerSectors.size(); j++) {
                                        if (mArrayListGetSectors.get(i).getId() == mArrayListGetUSerSectors.get(j).getId() ) {
                                            flag = false;
                                        }
                                    }
                                    if (!flag)
                                    {
                                        mArrayListGetSectors.get(i).setSelected(true);
                                    }
                                }
                            }


                            // The adapter is built over the full list, so a search that clears the
                            // query shows a filtered copy instead of this adapter.
                            mSectorsListAdapter = new SectorsListAdapter(mHomeActivity, mArrayListGetSectors);
                            mRecyclerViewSectorList.setAdapter(mSectorsListAdapter);
                        } else {
                            mTextViewInfo.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A reply other than success shows the server's message in a single-button
                    // dialog that just closes itself.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception er) {
                Log.e("Error:", er + "");
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }

}
