/*
 * Shows connection requests fetched from the server in pages of 10 and lets each row be accepted,
 * rejected or opened as a profile. onResume resets to page 1 and starts
 * GetConnectionRequestListAsync; setUserVisibleHint also calls onResume when the fragment becomes
 * visible while resumed. The scroll listener requests the next page when the end of the list is on
 * screen. The list task's onPostExecute builds a new adapter for page 1 or appends later pages,
 * and it also stores the badge count and shows it on the launcher icon through ShortcutBadger. The
 * accept and reject tasks remove the row at itemPostion, and closing their success dialog reloads
 * page 1, all sharing mCurrentPage, the paging flags and the inherited progress and alert dialogs.
 */
package com.jalnelin.geobiz.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.adapters.ConnectionRequestListAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.model.GetConnectionRequestModel;
import com.jalnelin.geobiz.swipy.ItemsDecorator;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * Every list request passes a fixed page size of 10 and a 1-based page number, both as strings, to
 * GetConnectionRequestListAsync.
 */
public class FragmentConnectionRequest extends BaseFragment {
    private RecyclerView mRecyclerConnectionRequest;
    /**
     * 1-based number of the last page requested. It is reset to 1 on resume and after an accepted
     * or rejected row, raised by one before each load-more, and lowered again when a later page
     * fails.
     */
    private int mCurrentPage = 1;
    private LinearLayoutManager mLinearLayoutManager;
    private ConnectionRequestListAdapter mConnectionRequestListAdapter;
    /**
     * Scratch values that the scroll listener recomputes on each scroll-state change to test
     * whether the last row is on screen.
     */
    protected int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * isPullingMoreResults blocks a second load-more while one is running and after an empty page.
     * mHasMoreResultsToPull turns false when the last page held fewer than 10 rows.
     */
    protected boolean isPullingMoreResults, mHasMoreResultsToPull = true;
    protected Parcelable lastRecyclerViewState;
    /**
     * The last parsed page. Its has_more flag gates the scroll listener, so no further page is
     * requested until a first page has been parsed.
     */
    GetConnectionRequestModel mGetConnectionRequestModel;
    /**
     * Rows currently shown. After a load-more this field points at the adapter's own list, so
     * removing by adapter position changes the rows on screen.
     */
    private ArrayList<GetConnectionRequestModel.GetConnectionRequestModelData> mArrayListGetRequestModels;
    private TextView mConnectionListNodata;
    /**
     * Adapter position of the row last sent for accept or reject. It is removed from the list once
     * the server answers with success.
     */
    private int itemPostion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_request, container, false);
        mRecyclerConnectionRequest = view.findViewById(R.id.recycler_connection_request);
        mConnectionListNodata = view.findViewById(R.id.connection_request_list_tv_no_data);

        // A non-empty text stored under Empty_Request in shared preferences replaces the layout's
        // default no-data message.
        if (!TextUtils.isEmpty(mSharedPreference.getString("Empty_Request")))
            mConnectionListNodata.setText(mSharedPreference.getString("Empty_Request"));

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerConnectionRequest.setHasFixedSize(true);
        mRecyclerConnectionRequest.setLayoutManager(mLinearLayoutManager);
        // Row spacing is 15 converted with the screen density. For example, a density of 2.0 gives
        // (int) 30.0 = 30 px.
        mRecyclerConnectionRequest.addItemDecoration(new ItemsDecorator((int) (15.0 * CommonClass.getDensity(getContext())), 4));
        mRecyclerConnectionRequest.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Nothing is loaded before a page has been parsed or when the last parsed page
                // reported has_more false.
                if (mGetConnectionRequestModel != null && mGetConnectionRequestModel.isHas_more()) {
                    // For example, 5 rows on screen whose first visible position is 5, in a 10-row
                    // list, gives 5 + 5 >= 10, so page 2 is requested.
                    visibleItemCount = mLinearLayoutManager.getChildCount();
                    totalItemCount = mLinearLayoutManager.getItemCount();
                    pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                    // load the next page once the end of the list is reached
                    if (!isPullingMoreResults && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (mHasMoreResultsToPull && !isPullingMoreResults) {
                            {
                                // The flag is raised before the task starts, so scroll events that
                                // arrive while the page loads do not start duplicate requests.
                                isPullingMoreResults = true;
                                mCurrentPage = mCurrentPage + 1;
                                new GetConnectionRequestListAsync().execute(String.valueOf(10),
                                        String.valueOf(mCurrentPage));
                            }
                        } else {
                            {
                                mCurrentPage = mCurrentPage + 1;
                                isPullingMoreResults = true;
                                new GetConnectionRequestListAsync().execute(String.valueOf(10),
                                        String.valueOf(mCurrentPage));
                            }
                        }
                    }
                }

            }
        });
        return view;
    }

    /**
     * Calls onResume directly so that a fragment already resumed, and now made visible, fetches
     * page 1 again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    public void update(Context mContext){

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Only a visible fragment fetches. Each resume restarts at page 1, so the list is rebuilt
     * rather than appended to. With no network, an alert is shown and the existing rows stay as
     * they were.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            if (mCommonClass.CheckNetwork(mHomeActivity)) {
                mCurrentPage = 1;
                new GetConnectionRequestListAsync().execute(String.valueOf(10),
                        String.valueOf(mCurrentPage));
            } else {
                showAlertDialog("Connection Error", "Please check your Network Connection.");
            }
        }
    }


    /**
     * Sends a reject for the request id in params[0]. On a success value of "1" it drops the row
     * at itemPostion, then shows the server's msg.
     */
    class RejectRequestAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.RejectRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                // success is compared as text, so "1" counts as success. A missing field, or a
                // result that is not JSON, throws and is only logged, leaving the row in place.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    //parse data
                    mArrayListGetRequestModels.remove(itemPostion);
                    // The whole list is redrawn after the removal, so the positions handed to
                    // later accept or reject clicks match the shortened list.
                    mConnectionRequestListAdapter.notifyDataSetChanged();
                    if (mJsonObject.getString("msg") != null) {
                        mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                            @Override
                            public void setPositiveListener() {
                                mCustomAlertDialog.dismiss();
                                // Closing the dialog reloads page 1, which replaces the locally
                                // edited rows with the server's current list.
                                mCurrentPage = 1;
                                new GetConnectionRequestListAsync().execute(String.valueOf(10),
                                        String.valueOf(mCurrentPage));
                            }
                        });
                        mCustomAlertDialog.show();
                    }
                } else {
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
            }
        }
    }

    /**
     * Works like RejectRequestAsync for the accept call: the same progress dialog, removal of the
     * row at itemPostion on success, and a page-1 reload after the message is dismissed.
     */
    class AcceptRequestAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.AcceptRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    //parse data
                    if (mJsonObject.getString("msg") != null) {
                        mArrayListGetRequestModels.remove(itemPostion);
                        mConnectionRequestListAdapter.notifyDataSetChanged();
                        mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                            @Override
                            public void setPositiveListener() {
                                mCustomAlertDialog.dismiss();
                                mCurrentPage = 1;
                                new GetConnectionRequestListAsync().execute(String.valueOf(10),
                                        String.valueOf(mCurrentPage));
                            }
                        });
                        mCustomAlertDialog.show();
                    }
                } else {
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
            }
        }
    }



    /**
     * Fetches one page of requests. params[0] is the page size and params[1] the page number, both
     * parsed back to integers for the server call.
     */
    private class GetConnectionRequestListAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // The progress dialog is null-checked here because this task can start from onResume
            // as well as from scrolling.
            if (mCustomProgressDialog != null)
                mCustomProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.GetConnectionRequestsList(Integer.valueOf(params[0]), Integer.valueOf(params[1]));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mCustomProgressDialog != null)
                mCustomProgressDialog.dismiss();
            // Cleared once the answer is in, so the scroll listener can ask for the next page.
            isPullingMoreResults = false;
            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    // The badge is saved as text under count and applied to the launcher icon. A
                    // non-numeric badge makes parseInt throw, and the empty catch swallows it so
                    // the list still loads.
                    String mStringBadge = mJsonObject.getString("badge");
                    Log.e("badge connection",mJsonObject.getString("badge"));
                    mSharedPreference.setString("count",mStringBadge);
                    try {
                        ShortcutBadger.applyCount(mHomeActivity, Integer.parseInt(mStringBadge));
                    }catch (Exception e){

                    }
                    //parse data
                    if (mJsonObject.getString("connection_requests") != null) {
                        mConnectionListNodata.setVisibility(View.GONE);
                        // Each response first replaces this list with the newly parsed page. For
                        // later pages it is then pointed at the adapter's list further down.
                        mArrayListGetRequestModels = new ArrayList<>();
                        mGetConnectionRequestModel = new GetConnectionRequestModel();
                        // parseGetDataJson receives the connection_requests value as a string. A
                        // null result skips all list handling, and the no-data text stays hidden.
                        mGetConnectionRequestModel = GetConnectionRequestModel.parseGetDataJson(mJsonObject
                                .getString("connection_requests"));

                        if (mGetConnectionRequestModel != null) {
                            mArrayListGetRequestModels = mGetConnectionRequestModel.getData();

                            // A short page ends paging. For example, 7 rows set
                            // mHasMoreResultsToPull to false, while exactly 10 rows leave it true.
                            if (mArrayListGetRequestModels.size() < 10) {
                                mHasMoreResultsToPull = false;
                            } else {
                                mHasMoreResultsToPull = true;
                            }

                            // After an empty page the flag stays raised, so the scroll listener
                            // requests nothing more until a later load clears it.
                            if (mArrayListGetRequestModels.size() == 0) {
                                isPullingMoreResults = true;
                            }

                            // Page 1, or a missing adapter or adapter list, rebuilds the list from
                            // scratch. Any later page with an existing adapter appends instead.
                            if (mConnectionRequestListAdapter == null || mConnectionRequestListAdapter.getmList() == null || mCurrentPage <= 1) {
                                if (mArrayListGetRequestModels.size() > 0) {
                                    mConnectionListNodata.setVisibility(View.GONE);
                                    // The field is replaced so that the scroll listener reads its
                                    // counts from the layout manager now attached. This also
                                    // resets the scroll position on every first-page load.
                                    mLinearLayoutManager = new LinearLayoutManager(getContext());
                                    mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                    mRecyclerConnectionRequest.setHasFixedSize(true);
                                    mRecyclerConnectionRequest.setLayoutManager(mLinearLayoutManager);
                                    //set adapter
                                    mConnectionRequestListAdapter = new ConnectionRequestListAdapter(mHomeActivity, mArrayListGetRequestModels, new ConnectionRequestListAdapter.ItemClickListener() {
                                        @Override
                                        public void onAcceptItemClick(GetConnectionRequestModel.GetConnectionRequestModelData mGetConnectionRequestModelData, int position) {

                                            // Accept and reject run only when a non-empty user_ID
                                            // is stored. itemPostion is set after execute returns,
                                            // yet before onPostExecute runs later on the main
                                            // thread, so the task reads this position.
                                            if (mGetConnectionRequestModelData != null && mSharedPreference != null && !mSharedPreference.getString("user_ID", "").equalsIgnoreCase("")) {
                                                new AcceptRequestAsync().execute(String.valueOf(mGetConnectionRequestModelData.getId()));
                                                itemPostion = position;
                                            }

                                        }

                                        @Override
                                        public void onRejectItemClick(GetConnectionRequestModel.GetConnectionRequestModelData mGetConnectionRequestModelData, int position) {
                                            if (mGetConnectionRequestModelData != null && mSharedPreference != null && !mSharedPreference.getString("user_ID", "").equalsIgnoreCase("")) {
                                                new RejectRequestAsync().execute(String.valueOf(mGetConnectionRequestModelData.getId()));
                                                itemPostion = position;
                                            }
                                        }

                                        @Override
                                        public void onRowItemClick(GetConnectionRequestModel.GetConnectionRequestModelData mGetConnectionRequestModelData) {
                                            // The row's id is written to the shared
                                            // GeoBizApp.User_Id, and con_request is set true,
                                            // before FragmentProfile replaces this fragment.
                                            GeoBizApp.User_Id = String.valueOf(mGetConnectionRequestModelData.getId());
                                            FragmentProfile mFragmentProfile = new FragmentProfile();

                                            mSharedPreference.setBoolean("con_request",true);

                                            // The true argument is passed through to
                                            // replaceFragment.
                                            mHomeActivity.replaceFragment(mFragmentProfile, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                        }
                                    });

                                    mRecyclerConnectionRequest.setAdapter(mConnectionRequestListAdapter);
                                } else {
                                    // An empty first page shows the no-data text and detaches the
                                    // adapter. The adapter field keeps its old instance, and
                                    // mCurrentPage is 1, so the next load rebuilds it anyway.
                                    mConnectionListNodata.setVisibility(View.VISIBLE);
                                    mRecyclerConnectionRequest.setAdapter(null);
                                }
                            } else if (mConnectionRequestListAdapter != null && mConnectionRequestListAdapter.getmList() != null && mCurrentPage > 1) {
                                mConnectionListNodata.setVisibility(View.GONE);
                                // The scroll position is saved before appending and restored
                                // afterwards, so adding rows does not move the list back to the
                                // top.
                                lastRecyclerViewState = mRecyclerConnectionRequest.getLayoutManager().onSaveInstanceState();

                                // New rows go into the adapter's own list, which accept and reject
                                // then remove from by position.
                                mConnectionRequestListAdapter.getmList().addAll(mArrayListGetRequestModels);
                                mArrayListGetRequestModels = mConnectionRequestListAdapter.getmList();

                                if (lastRecyclerViewState != null)
                                    mRecyclerConnectionRequest.getLayoutManager().onRestoreInstanceState(lastRecyclerViewState);
                                mConnectionRequestListAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                } else {
                    // A non-success answer shows the server's msg and steps the page back. For
                    // example, a failed page 3 returns mCurrentPage to 2, and a failed page 1
                    // stays at 1.
                    if (mCustomProgressDialog != null)
                        mCustomProgressDialog.dismiss();
                    //show general error
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });

                    mCustomAlertDialog.show();
                    if (mCurrentPage > 1)
                        mCurrentPage--;
                }
            } catch (Exception ex) {
                // Any failure while parsing JSON or updating the views is only logged, and a
                // failed page is asked for again on the next scroll. The progress dialog is
                // dismissed so it does not stay on screen.
                Log.e("Error:", "" + ex);
                if (mCustomProgressDialog != null)
                    mCustomProgressDialog.dismiss();
                if (mCurrentPage > 1)
                    mCurrentPage--;
            }
        }
    }
}
