/*
 * Lets the user pick the services they search for. It loads the user's saved services and the full
 * service list from the server, then marks the saved ones as selected in a RecyclerView. The two
 * loading tasks fill fragment fields that the selection marking, the search filter and the Done
 * handler all read. The search box rebuilds the adapter over a filtered list that holds the same
 * service objects, so the selection flags live on the objects rather than in either list. Done
 * joins the selected ids with convert and hands the result to UpdateSectorsUser through the
 * serviceStringUSer field.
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
import com.jalnelin.geobiz.adapters.ServiceUserListAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.model.GetSectors;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentEditServicesUser extends BaseFragment {

    private RecyclerView mRecyclerViewServiceList;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Services the user already has, as returned by getUserService; the Done handler later clears
     * and reuses it to collect the current selection before sending.
     */
    private ArrayList<GetSectors> mArrayListGetUserService = new ArrayList<>();
    private TextView mTextViewInfo;
    private ServiceUserListAdapter mServicesListAdapter;
    private EditText search_service;
    /**
     * Full service list from the server; the filter and the Done handler always read this list,
     * never the filtered one.
     */
    private ArrayList<GetSectors> mArrayListServices = new ArrayList<>();
    /**
     * Rows shown while searching; it holds the same GetSectors objects as mArrayListServices, so a
     * selection flag set through the filtered adapter is seen when Done scans the full list.
     */
    private ArrayList<GetSectors> ServicesListFilter = new ArrayList<>();
    /**
     * Comma-joined ids sent by UpdateSectorsUser; the Done handler sets it just before starting
     * that task, because doInBackground reads the field rather than taking an argument.
     */
    private String serviceStringUSer = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_user_service_list, container, false);

        mRecyclerViewServiceList = (RecyclerView) mView.findViewById(R.id.sectors_list_recyclerview);
        mTextViewInfo = (TextView) mView.findViewById(R.id.sectors_list_tv_no_data);
        search_service = (EditText) mView.findViewById(R.id.search_service);
        mLinearLayoutManager = new LinearLayoutManager(mHomeActivity);
        mRecyclerViewServiceList.setLayoutManager(mLinearLayoutManager);
        mRecyclerViewServiceList.setItemAnimator(new DefaultItemAnimator());

        if (mCommonClass.CheckNetwork(mHomeActivity)) {
            // The selection marking in ServicesListAsync only sees the user's services if
            // getUserService has posted its result first; both are started with execute(), which
            // runs tasks one at a time, in the order started, on the platform's default serial
            // executor.
            new getUserService().execute();
            new ServicesListAsync().execute();
        } else {
            showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");

        }
        // Done rebuilds the selection from the full list, so selected rows that the current search
        // text hides are sent too.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server's copy of the user's services is dropped here and replaced by
                // whatever is selected now.
                if (mArrayListGetUserService.size() > 0) {
                    mArrayListGetUserService.clear();
                }
                // With no adapter the service list never loaded, so nothing is collected and an
                // empty string is sent.
                if (mServicesListAdapter != null) {
                    if (mArrayListServices.size() > 0) {
                        for (int j = 0; j < mArrayListServices.size(); j++) {
                            if (mArrayListServices.get(j).isSelected()) {
                                mArrayListGetUserService.add(mArrayListServices.get(j));
                            }
                        }
                    }
                }
                if (mArrayListGetUserService != null) {
                    if (mArrayListGetUserService.size() > 0) {
                        // Ids are turned into strings and joined by convert; for selected services
                        // with ids 4 and 9 the field becomes "4,9".
                        String sectorUSerarray[] = new String[mArrayListGetUserService.size()];
                        for (int j = 0; j < mArrayListGetUserService.size(); j++) {
                            sectorUSerarray[j] = String.valueOf(mArrayListGetUserService.get(j).getId());
                        }
                        serviceStringUSer = convert(sectorUSerarray);
                        Log.i("==SectorsUSerArray =", serviceStringUSer.toString());
                    } else {
                        // An empty selection still reaches the server as an empty string through
                        // UpdateSectorsUser.
                        serviceStringUSer = "";
                    }

                }

                // The task is started before the fragment is finished, and it reports its result
                // as a toast on the activity rather than on this fragment's views.
                new UpdateSectorsUser().execute();
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });
        search_service.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the box itself rather than s; each keystroke builds a new adapter over the
                // matching rows.
                filterdataSet(search_service.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        // Shows the activity's Done button, whose click listener onCreateView installed.
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Search Services");
        super.onResume();

    }

    /**
     * Case-insensitive substring match on the title: "car" keeps both "Car Wash" and "Scar
     * Repair". Services with a null or empty title never appear, and empty search text keeps every
     * titled service. Does nothing until the full list has loaded; after that,
     * mServicesListAdapter points at the filtered adapter.
     */
    private void filterdataSet(CharSequence s) {

        if (mArrayListServices.size() > 0) {
            ServicesListFilter.clear();
            String filterableStringUser;
            int len = mArrayListServices.size();
            for (int i = 0; i < len; i++) {
                if (!TextUtils.isEmpty(mArrayListServices.get(i).getTitle())) {
                    filterableStringUser = mArrayListServices.get(i).getTitle().toLowerCase();
                    if (filterableStringUser.contains(s.toString().toLowerCase())) {
                        ServicesListFilter.add(mArrayListServices.get(i));
                    }
                }
            }
            mServicesListAdapter = new ServiceUserListAdapter(mHomeActivity, ServicesListFilter);
            mRecyclerViewServiceList.setAdapter(mServicesListAdapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Joins with commas, then drops the trailing one: {"4","9"} gives "4,9," and then "4,9". An
     * empty array gives "", and the length check keeps deleteCharAt from running on an empty
     * builder.
     */
    public static String convert(String[] name) {
        StringBuilder sb = new StringBuilder();
        for (String st : name) {
            sb.append(st).append(',');
        }
        if (name.length != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    class ServicesListAsync  extends AsyncTask<String,String,String>{
        @Override
        protected void onPreExecute() {
            mCustomProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return mAsync_functions.GetServicesList();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject=new JSONObject(s);
                // "success" is compared as text. Any other value shows the server's msg in a
                // dialog, and a parse error or a missing key lands in the catch block as a
                // connection error.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")){
                    if (mJsonObject.getString("services") !=null){
                        mArrayListServices=new ArrayList<>();
                        mArrayListServices = GetSectors.parseGetSectorsJson(mJsonObject.getJSONArray("services"));
                        if (mArrayListServices!=null&&mArrayListServices.size()>0){
                            mTextViewInfo.setVisibility(View.GONE);
                            // Saved ids {2,5} against a list with ids {1,2,3,5} select rows 2 and
                            // 5; rows are only ever set to selected here, never cleared.
                            if (null != mArrayListGetUserService && mArrayListGetUserService.size() > 0) {
                                // mark the services the user already has as selected
                                for (int j = 0; j < mArrayListServices.size(); j++) {
                                    boolean notPicked = true;
                                    for (int i = 0; i < mArrayListGetUserService.size(); i++) {
                                        if (mArrayListServices.get(j).getId() == mArrayListGetUserService.get(i).getId()) {
                                            notPicked = false;
                                        }
                                    }
                                    if (!notPicked) {
                                        mArrayListServices.get(j).setSelected(true);
                                    }
                                }
                            }
                            // If the parsed list is null or empty, the no-data text stays visible
                            // and no adapter is set.
                            mServicesListAdapter = new ServiceUserListAdapter(mHomeActivity, mArrayListServices);
                            mRecyclerViewServiceList.setAdapter(mServicesListAdapter);
                        }

                    }

                }
                else {
                    mCustomAlertDialog=new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            }catch (Exception ex){
            Log.e("Error:" ,""+ex);
            showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }
    class getUserService extends AsyncTask<String,String,String> {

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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject=new JSONObject(s);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    // The data field is read as a string and parsed again as its own object.
                    // getString throws for a missing key, so an absent array ends in the catch
                    // block rather than at the null check.
                    JSONObject data=new JSONObject(mJsonObject.getString("data"));
                    if(data.getString("search_services_arr") !=null){
                        mArrayListGetUserService = new ArrayList<>();
                        // Only stores the saved services; they take effect when ServicesListAsync
                        // marks the matching rows.
                        mArrayListGetUserService = GetSectors.parseGetSectorsJson(data.getJSONArray("search_services_arr"));
                        }
                } else {
                    Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){
                Log.e("Error:", ""+ex);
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
            String mResponse = null;
            // Sends the joined ids with an empty second argument.
            mResponse = mAsync_functions.setFiltersUser(serviceStringUSer, "");
            return mResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(s);
                // The server's msg is shown as a toast whether or not the call succeeded; a parse
                // error shows a fixed connection message instead.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){
                Log.e("Error:",""+ex);
                Toast.makeText(mHomeActivity, "Unable to connect with the server.Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
