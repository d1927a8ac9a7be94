/*
 * Shows the signed-in user's connections as a paged list, sorted by newest or by distance, and
 * opens chat, profile or map screens from it. A GetConnectionListAsync task fetches one page of 10
 * rows at a time. onResume and the two sort tabs start again at page 1, and the scroll listener
 * asks for the next page when the last row comes into view. Paging state lives in mCurrentPage,
 * mHasMoreResultsToPull, isPullingMoreResults and the last parsed GetConnections model. Each
 * loaded page also updates the launcher badge and records each connection's chat name in the local
 * Connection_Data table, while a receiver registered in onStart and removed in onStop passes
 * counter updates to the adapter.
 */
package com.jalnelin.geobiz.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.adapters.ConnectionsListAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.Constants;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.DataHolder;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.PermissionManager;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.model.GetConnections;
import com.jalnelin.geobiz.model.GetLoginDetails;
import com.jalnelin.geobiz.swipy.ItemsDecorator;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FragmentConnections extends BaseFragment
{
    TextView mTextViewLatest,mTextViewDistance;
    LinearLayoutManager mLinearLayoutManager;
    /**
     * Sort order sent with each request and handed to the adapter; it is either "latest" or
     * "distance", and the two tabs set it before they start a reload.
     */
    String mStringOrder="latest";
    private RecyclerView mRecyclerView;
    private ConnectionsListAdapter mConnectionsListAdapter;
    private TextView mConnectionListNodata;
    GetConnections mGetConnectionModel;
    /**
     * Page number of the last request, starting at 1. Scrolling raises it before asking; a failed
     * reply lowers it again so the same page is asked for next time.
     */
    private int mCurrentPage = 1;
    /**
     * Set after each page from its size: a page of fewer than 10 rows marks the end.
     */
    protected boolean mHasMoreResultsToPull = true;
    /**
     * Rows shown so far. After an appended page it is the adapter's own list, so the map tab gets
     * every loaded row.
     */
    private ArrayList<GetConnections.GetConnectionsModel> mArrayListConnection;
    /**
     * True while a next-page request is out, so repeated scroll events don't start a second one;
     * onPostExecute clears it, and an empty page sets it again so scrolling stops asking.
     */
    protected boolean isPullingMoreResults;
    protected int pastVisiblesItems, visibleItemCount, totalItemCount;
    protected Parcelable lastRecyclerViewState;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Same action string that onReceive checks, so the receiver only reacts to counter updates.
     */
    IntentFilter mIntentFilter = new IntentFilter("com.counter.update");
    /**
     * Copied from Constants.isConnection once per view creation; later changes to the constant are
     * not seen here.
     */
    private boolean isConnectionEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_connections, container, false);

        if(Constants.isConnection)
            isConnectionEnabled = true;

        mRecyclerView = (RecyclerView) view.findViewById(R.id.connections_recycler_view_list);
        mConnectionListNodata = (TextView) view.findViewById(R.id.connection_list_tv_no_data);
        // A text saved under "Empty_Connection" replaces the layout's default empty-list message;
        // with none saved, the layout text stays.
        if(!TextUtils.isEmpty(mSharedPreference.getString("Empty_Connection")))
        {
            mConnectionListNodata.setText(mSharedPreference.getString("Empty_Connection"));
        }
        mTextViewLatest=(TextView)view.findViewById(R.id.connections_tv_latest);
        mTextViewDistance=(TextView)view.findViewById(R.id.connections_tv_distance);

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // Gap between rows is 15 dp turned into pixels; at a density of 2.0 this gives 30 pixels.
        int space = (int) (15.0 * CommonClass.getDensity(getContext()));
        mRecyclerView.addItemDecoration(new ItemsDecorator(space, 4));


        // Each tab sets the order and its highlight before checking the network, so offline the
        // tab still switches and only the reload is refused with a dialog.
        mTextViewLatest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStringOrder="latest";
                mTextViewLatest.setBackgroundResource(R.drawable.button_rounded_corner_blue);
                mTextViewLatest.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
                mTextViewDistance.setBackgroundResource(R.color.transparent);
                mTextViewDistance.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_dark));
                if (mCommonClass.CheckNetwork(mHomeActivity))
                {
                    // Going back to page 1 makes onPostExecute build a new adapter with the new
                    // order instead of appending to the old rows.
                    mCurrentPage=1;
                    new GetConnectionListAsync().execute(String.valueOf(10), String.valueOf(mCurrentPage));                }
                else
                {
                    showAlertDialog("Connection Error","Unable to connect with the server.Check your internet connection and try again.");
                }
            }
        });


        mTextViewDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mStringOrder="distance";
                mTextViewLatest.setBackgroundResource(R.color.transparent);
                mTextViewLatest.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_dark));
                mTextViewDistance.setBackgroundResource(R.drawable.button_rounded_corner_blue);
                mTextViewDistance.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
                if (mCommonClass.CheckNetwork(mHomeActivity))
                {
                    mCurrentPage=1;
                    new GetConnectionListAsync().execute(String.valueOf(10), String.valueOf(mCurrentPage));                }
                else
                {
                    showAlertDialog("Connection Error","Unable to connect with the server.Check your internet connection and try again.");
                }
            }
        });


        // These handlers sit on views owned by the activity, so they replace whatever another
        // fragment set there, each time this view is created.
        mHomeActivity.mImageViewDrawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mHomeActivity.removeAllBackFragments();
                FragmentHome mFragmentHome = new FragmentHome();
                mHomeActivity.replaceFragment(mFragmentHome, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        mHomeActivity.mTextViewMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without permission 4 it is asked for, and the map is not opened from this tap.
                if(PermissionManager.checkPermission(mHomeActivity,4))
                {
                    mHomeActivity.turnGPSOn();
                    Bundle mBundle=new Bundle();
                    FragmentConnectionMap mFragmentConnectionMap=new FragmentConnectionMap();
                    // The map receives every row loaded so far. The list is null before the first
                    // successful load.
                    mBundle.putParcelableArrayList("MAP_ARRAY",mArrayListConnection);
                    mFragmentConnectionMap.setArguments(mBundle);
                    mHomeActivity.replaceFragment(mFragmentConnectionMap,true,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                else
                {
                    PermissionManager.askForPermission(4,mHomeActivity);
                }
            }
        });


        // Loads the next page when scrolling settles at the end of the list, but only while the
        // last reply said has_more is "1" and no other page request is out.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mGetConnectionModel != null && mGetConnectionModel.isHas_more().equalsIgnoreCase("1"))
                {
                    visibleItemCount = mLinearLayoutManager.getChildCount();
                    totalItemCount = mLinearLayoutManager.getItemCount();
                    pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                    if (!isPullingMoreResults)
                    {
                        // End test: first visible position plus visible rows reaches the total.
                        // With 10 rows, first visible at 6 and 4 on screen, 6 + 4 = 10 and page 2
                        // is asked for.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Both branches raise the page and ask for it, so
                            // mHasMoreResultsToPull does not stop the request here; has_more and
                            // isPullingMoreResults are what limit it.
                            if (mHasMoreResultsToPull) {
                                if (!isPullingMoreResults)
                                {
                                    // The flag is set before execute so a scroll event arriving
                                    // before the reply sees the request as out.
                                    isPullingMoreResults = true;
                                    ++mCurrentPage;

                                    new GetConnectionListAsync().execute(String.valueOf(10), String.valueOf(mCurrentPage));
                                }
                            } else {
                                mCurrentPage++;
                                isPullingMoreResults = true;
                                new GetConnectionListAsync().execute(String.valueOf(10), String.valueOf(mCurrentPage));
                            }
                        }
                    }
                }
            }
        });

        // Built here and registered in onStart, which runs after onCreateView, so the receiver
        // exists by the time it is registered.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.counter.update")) {
                    try {
                        // Both the extra and an adapter are needed, so a broadcast before the
                        // first page is loaded is ignored. Any error in the adapter call is
                        // printed and dropped.
                        if (intent.hasExtra("COUNTER_UPDATE_FILTER_UID") && mConnectionsListAdapter != null)
                            mConnectionsListAdapter.notifyData(intent.getStringExtra("COUNTER_UPDATE_FILTER_UID"));
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
        };

        return view;
    }

    /**
     * In a pager the fragment can be resumed while hidden; calling onResume when it becomes
     * visible makes the page-1 reload run on each switch to this tab.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 is handled; other codes pass through the switch without action.
        switch (requestCode)
        {
            case 4:
                // Request 4 is expected to return two results, and both must be granted before the
                // map opens. A refusal is told, not asked again at once, which would loop.
                if(grantResults.length > 1)
                {
                    // A grant opens the map with every loaded row and no centring flag, whether
                    // the request came from the map tab or from a row tap.
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    {
                        mHomeActivity.turnGPSOn();
                        Bundle mBundle=new Bundle();
                        FragmentConnectionMap mFragmentConnectionMap=new FragmentConnectionMap();
                        mBundle.putParcelableArrayList("MAP_ARRAY",mArrayListConnection);
                        mFragmentConnectionMap.setArguments(mBundle);
                        mHomeActivity.replaceFragment(mFragmentConnectionMap,true,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    }
                    else
                    {
                        Toast.makeText(mHomeActivity, "Permission is not granted", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    public void update(Context mContext) {
        intiAgain(mContext);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is only active while the fragment
        // is started.
        mHomeActivity.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHomeActivity.unregisterReceiver(mBroadcastReceiver);
        Log.d("stop", "stop");
    }

    @Override
    public void onResume() {
        super.onResume();
       // Redraws the current rows at once, before the fresh page 1 arrives.
       if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
            mRecyclerView.getAdapter().notifyDataSetChanged();

        // Hidden pager pages skip the reload; setUserVisibleHint triggers it later when the page
        // is shown.
        if (getUserVisibleHint())
        {
            if(mCommonClass.CheckNetwork(mHomeActivity))
            {
                if (mCommonClass.CheckNetwork(mHomeActivity)) {
                    // Starting over at page 1 makes the reply replace the list rather than append
                    // to it.
                    mCurrentPage = 1;
                    if (mCommonClass.CheckNetwork(mHomeActivity)) {
                        new GetConnectionListAsync().execute(String.valueOf(10), String.valueOf(mCurrentPage));
                    } else {
                        showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
                    }
                }
                else
                {
                    showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
                }
            }
            else
            {
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }

    }


    /**
     * Runs one page request. The first argument is 10 on every call, the same size onPostExecute
     * treats as a full page, and the second is the page number, both as strings. The reply is
     * handled on the main thread, where it updates paging state, the badge, the local connection
     * table and the list.
     */
    private class GetConnectionListAsync extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute() {
            // With no progress dialog the request still runs; onPostExecute dismisses the dialog
            // under the same null check.
            if(mCustomProgressDialog!=null)
                mCustomProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // mStringOrder is read when the task runs, so a tab changes the order of the request
            // it starts.
            return mAsync_functions.GetConnectionsList(Integer.valueOf(params[0]),Integer.valueOf(params[1]),mStringOrder);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Cleared before any parsing so a failed reply lets scrolling request again; an empty
            // page sets it back further down.
            isPullingMoreResults = false;
            if(mCustomProgressDialog != null)
            {
                mCustomProgressDialog.dismiss();
            }
            try
            {
                JSONObject mJsonObject=new JSONObject(result);
                // Anything other than "1" in success shows the server's msg in a dialog and rolls
                // the page number back.
                if(mJsonObject.getString("success").equalsIgnoreCase("1"))
                {
                    // The badge is stored under "count" before it is parsed. A badge that is not a
                    // number only skips the launcher update in the inner catch, so the list still
                    // loads.
                    String badge = mJsonObject.getString("badge");
                    Log.e("badge connection",mJsonObject.getString("badge"));
                    mSharedPreference.setString("count", badge);
                    try
                    {
                        ShortcutBadger.applyCount(mHomeActivity, Integer.parseInt(badge));
                    }
                    catch (Exception e)
                    { }

                    // getString throws when the key is absent, so a reply without
                    // connection_requests goes to the outer catch instead of this branch.
                    if(mJsonObject.getString("connection_requests") != null)
                    {
                        mConnectionListNodata.setVisibility(View.GONE);
                        mArrayListConnection=new ArrayList<>();
                        mArrayListConnection.clear();
                        mGetConnectionModel = new GetConnections();
                        // If the parser returns null, nothing below runs: the empty-list text is
                        // already hidden, mArrayListConnection is a new empty list and the rows on
                        // screen are left as they were.
                        mGetConnectionModel=GetConnections.parseGetDataJson(mJsonObject.getString("connection_requests"));
                        if(mGetConnectionModel != null)
                        {
                            mArrayListConnection=mGetConnectionModel.getData();

                            DataHolder mDataHolder = new DataHolder();

                            // The signed-in person's chat name: GeoBizApp.mProfile is not loaded yet after signing in
                            GetLoginDetails mLoginDetails = Paper.book("user_details").read("user_details");
                            // Chat names already saved locally, read so each connection's chat
                            // name is inserted only once.
                            mDataHolder = mDbHelper.read("SELECT ToUser_ID  FROM Connection_Data");
                            if(mDataHolder.getmRow().size()>0)
                            {
                                for (int i = 0; i < mArrayListConnection.size(); i++)
                                {
                                    // The lookup uses map equality, so it matches rows that hold
                                    // exactly the one ToUser_ID column selected above with the
                                    // same value. A connection not found gets a row tying the
                                    // user's chat name to it with "true".
                                    if(!mDataHolder.getmRow().contains(Collections.singletonMap("ToUser_ID", String.valueOf(mArrayListConnection.get(i).getXmpp_username()))))
                                    {
                                        // Each insert has its own catch, so a null login record or
                                        // a failed insert skips only that row and the loop goes
                                        // on.
                                        try
                                        {
                                            mDbHelper.insertConnectionData(String.valueOf(mLoginDetails.getXmpp_username()),String.valueOf(mArrayListConnection.get(i).getXmpp_username()),"true");
                                        }
                                        catch (Exception e){}
                                    }

                                }
                            }
                            else
                            {
                                // With no stored rows there is nothing to compare against, so
                                // every connection in the page is inserted.
                                for (int i = 0; i < mArrayListConnection.size(); i++)
                                {
                                    try
                                    {
                                        mDbHelper.insertConnectionData(String.valueOf(mLoginDetails.getXmpp_username()),String.valueOf(mArrayListConnection.get(i).getXmpp_username()),"true");
                                    }
                                    catch (Exception e){}
                                }
                            }

                            // A page of 10 means more may follow; 7 rows, for example, marks the
                            // last page.
                            if(mArrayListConnection.size() < 10)
                            {
                                mHasMoreResultsToPull = false;
                            }
                            else
                            {
                                mHasMoreResultsToPull = true;
                            }

                            // An empty page blocks further scroll requests until another reload
                            // clears the flag.
                            if(mArrayListConnection.size() == 0)
                            {
                                isPullingMoreResults = true;
                            }

                            // Rows are appended only for pages after the first with an adapter
                            // already in place; page 1, or no adapter yet, goes to the rebuild
                            // branch.
                            if(mConnectionsListAdapter != null && mConnectionsListAdapter.getmList() != null && mCurrentPage > 1)
                            {
                                mConnectionListNodata.setVisibility(View.GONE);
                                // The layout state is saved before adding rows and restored after,
                                // so the list keeps its scroll position when the new rows come in.
                                lastRecyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                                mConnectionsListAdapter.getmList().addAll(mArrayListConnection);
                                // From here the field and the adapter share one list, so the map
                                // tab and later appends see all pages.
                                mArrayListConnection = mConnectionsListAdapter.getmList();
                                if(lastRecyclerViewState != null)
                                {
                                    mRecyclerView.getLayoutManager().onRestoreInstanceState(lastRecyclerViewState);
                                }
                                mConnectionsListAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                if(mArrayListConnection.size() > 0)
                                {
                                    mConnectionListNodata.setVisibility(View.GONE);
                                    // The new layout manager is stored in mLinearLayoutManager;
                                    // the scroll listener reads that field on each event, so it
                                    // follows the new manager.
                                    mLinearLayoutManager = new LinearLayoutManager(getContext());
                                    mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                    mRecyclerView.setHasFixedSize(true);
                                    mRecyclerView.setLayoutManager(mLinearLayoutManager);
                                    // The adapter gets this page's list and the current order; its
                                    // three callbacks open chat, a single-row map and the profile.
                                    mConnectionsListAdapter=new ConnectionsListAdapter(mHomeActivity,mStringOrder,mArrayListConnection, new ConnectionsListAdapter.ItemClickListener() {
                                        @Override
                                        public void onInboxItemClick(GetConnections.GetConnectionsModel modelData) {
                                            Bundle mBundle=new Bundle();
                                            FragmentChat mFragmentChat=new FragmentChat();
                                            mBundle.putParcelable("Chat", modelData);
                                            mFragmentChat.setArguments(mBundle);
                                            mHomeActivity.replaceFragment(mFragmentChat,true,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                                        }

                                        @Override
                                        public void onRowItemClick(GetConnections.GetConnectionsModel modelData) {

                                            // The row map needs permissions 4 and 2 in turn; the
                                            // first one missing is asked for and the map is not
                                            // opened from this tap.
                                            if(PermissionManager.checkPermission(mHomeActivity,4))
                                            {
                                                if(PermissionManager.checkPermission(mHomeActivity,2))
                                                {
                                                    mHomeActivity.turnGPSOn();
                                                    Bundle mBundle=new Bundle();
                                                    ArrayList<GetConnections.GetConnectionsModel>models=new ArrayList<>();
                                                    models.add(modelData);
                                                    FragmentConnectionMap mFragmentConnectionMap=new FragmentConnectionMap();
                                                    // Only the tapped connection goes to the map, with
                                                    // CENTER_MAP set, unlike the map tab, which sends
                                                    // every loaded row.
                                                    mBundle.putParcelableArrayList("MAP_ARRAY",models);
                                                    mBundle.putBoolean("CENTER_MAP",true);
                                                    mFragmentConnectionMap.setArguments(mBundle);
                                                    mHomeActivity.replaceFragment(mFragmentConnectionMap,true,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                                }
                                                else
                                                {
                                                    PermissionManager.askForPermission(2,mHomeActivity);
                                                }
                                            }
                                            else
                                            {
                                                PermissionManager.askForPermission(4,mHomeActivity);
                                            }
                                        }

                                        @Override
                                        public void onOpenProfile(GetConnections.GetConnectionsModel modelData) {
                                            // The profile fragment gets no arguments; the id goes
                                            // into the static GeoBizApp.User_Id and a "connection"
                                            // flag goes into preferences before it opens.
                                            GeoBizApp.User_Id = String.valueOf(modelData.getId());
                                            FragmentProfile mFragmentProfile=new FragmentProfile();
                                            mSharedPreference.setBoolean("connection", true);
                                            mHomeActivity.replaceFragment(mFragmentProfile, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                                        }


                                    });
                                    mRecyclerView.setAdapter(mConnectionsListAdapter);
                                }
                                else
                                {
                                    // An empty first page shows the no-data text and removes the
                                    // adapter from the view; the old adapter object stays in the
                                    // field.
                                    mConnectionListNodata.setVisibility(View.VISIBLE);
                                    mRecyclerView.setAdapter(null);
                                }
                                if(mConnectionsListAdapter != null)
                                    mConnectionsListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                else
                {   mCustomAlertDialog=new CustomAlertDialog(mHomeActivity,mJsonObject.getString("msg"),"OK", new CustomAlertDialog.SinglesItemClickListener() {
                    @Override
                    public void setPositiveListener() {
                        mCustomAlertDialog.dismiss();
                    }
                });
                    mCustomAlertDialog.show();
                    // Stepping back one page means the next scroll asks for the same page again; a
                    // failed page 3 leaves mCurrentPage at 2, and the next scroll asks for 3. Page
                    // 1 is never lowered.
                    if(mCurrentPage > 1)
                        mCurrentPage--;
                }
            }

            catch (Exception ex){
                // Any parsing or view error ends up here. The list stays as it was, the paging
                // flag has already been cleared and the page is asked for again on the next scroll.
                Log.e("Error:",""+ex);
                if(mCurrentPage > 1)
                    mCurrentPage--;
            }

        }
    }
}
