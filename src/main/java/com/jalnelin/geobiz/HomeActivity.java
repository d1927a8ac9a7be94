/*
 * Hosts every screen of the app as a fragment in one container, choosing the splash or home screen
 * at launch from a stored login flag. It also opens a chat screen when the launching or a new
 * intent carries a connections model. It runs the toolbar that fragments show, hide and retitle,
 * and it shows a banner while the network is not connected. The activity also starts the
 * registration service and copies the bundled database once, guarded by a Paper flag. Back presses
 * go first to the current BaseFragment and then to the back stack. With an empty back stack, chat
 * returns to home and any other screen asks before exiting.
 */
package com.jalnelin.geobiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnelin.geobiz.config.Async_functions;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.CustomFragmentActivity;
import com.jalnelin.geobiz.config.DBHelper;
import com.jalnelin.geobiz.config.DebugLog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.RegistrationService;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;
import com.jalnelin.geobiz.fragments.FragmentChat;
import com.jalnelin.geobiz.fragments.FragmentHome;
import com.jalnelin.geobiz.fragments.FragmentSplash;
import com.jalnelin.geobiz.model.GetConnections;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.linkedin.platform.LISessionManager;

import io.paperdb.Paper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * Fragments reach the shared toolbar views through the public fields and show/hide methods below
 * rather than owning a toolbar of their own.
 */
public class HomeActivity extends CustomFragmentActivity {

    public ImageView mImageViewDrawerIcon, mImageViewBack, mImageViewSettings, mImageViewChat;
    public TextView mTextViewTitle, mTextViewDone, mTextViewEdit, mTextViewMap;
    Toolbar mToolbar;
    CustomAlertDialog mCustomAlertDialog;
    RelativeLayout mRelativeLayoutInternetConnectivity;
    SharedPreferencesUtils mSharedPreferencesUtils;
    private DBHelper mDBHelper = null;
    private SQLiteDatabase mSQLiteDatabase = null;
    private Async_functions mAsync_functions;
    /**
     * Kept so onDestroy can dispose the connectivity subscription; it is assigned in onCreate, so
     * onDestroy depends on onCreate having reached that line.
     */
    private Disposable mDisposableNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to precede
        // setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mAsync_functions = new Async_functions(this);
        mSharedPreferencesUtils = new SharedPreferencesUtils(this);
        mImageViewDrawerIcon = (ImageView) findViewById(R.id.home_imageview_drawer);
        mImageViewBack = (ImageView) findViewById(R.id.home_imageview_back);
        mTextViewTitle = (TextView) findViewById(R.id.home_textview_title);
        mTextViewDone = (TextView) findViewById(R.id.home_textview_done);
        mTextViewEdit = (TextView) findViewById(R.id.home_textview_edit);
        mTextViewMap = (TextView) findViewById(R.id.home_textview_map);
        mImageViewSettings = (ImageView) findViewById(R.id.home_imageview_settings);
        mImageViewChat = (ImageView) findViewById(R.id.home_imageview_chat);
        mRelativeLayoutInternetConnectivity = (RelativeLayout) findViewById(R.id.main_internet_rl);
        // Stores the device's ANDROID_ID in a static field of the application class for other code
        // to read.
        GeoBizApp.Device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            // the title is home_textview_title, not the action bar's own
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Runs before the intent check below, so when a chat model is present the chat transaction
        // is committed after the splash or home one and replaces it in the container.
        LoadSplash();

        // Emits on each connectivity change; after a 500 ms delay the banner is hidden only for
        // state CONNECTED, and any other state or a null value shows it.
        mDisposableNetwork = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
             .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).delay(500, TimeUnit.MILLISECONDS)
             .subscribe(new Consumer<Connectivity>() {
                @Override
                public void accept(@NonNull final Connectivity connectivity) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connectivity != null && connectivity.state().toString().equalsIgnoreCase("CONNECTED")) {
                                mRelativeLayoutInternetConnectivity.setVisibility(View.GONE);
                            } else {
                                mRelativeLayoutInternetConnectivity.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });

        // Starts the registration service on every creation of the activity.
        Intent i = new Intent(this, RegistrationService.class);
        startService(i);

        // A "model" extra opens chat directly, passing the model on under the key "Chat"; other
        // extras or a null model leave the screen chosen by LoadSplash.
        if(getIntent().getExtras() != null){
            GetConnections.GetConnectionsModel model = new GetConnections.GetConnectionsModel();
            model = getIntent().getExtras().getParcelable("model");
            if (model != null){
                Bundle mBundle = new Bundle();
                FragmentChat mFragmentChat = new FragmentChat();
                mBundle.putParcelable("Chat",model);
                mFragmentChat.setArguments(mBundle);
                replaceFragment(mFragmentChat,false,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        }

        copyDatabase();
    }

    public void LoadSplash() {

        // The login flag is stored as the string "true", so a missing key (default "false") or any
        // other value shows the splash; for a logged-in user the detail request is fired and home
        // is shown without waiting for it.
        if (mSharedPreferencesUtils != null && mSharedPreferencesUtils.getString("login", "false").equalsIgnoreCase("true")) {
            new UserBasicDetail().execute();
            FragmentHome mFragmentHome = new FragmentHome();
            replaceFragment(mFragmentHome, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        } else {
            FragmentSplash mFragmentSplash = new FragmentSplash();
            replaceFragment(mFragmentSplash, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
    }

    /**
     * Swaps the container's fragment with slide animations. The transaction argument is a
     * FragmentTransaction TRANSIT_ constant, and the back stack is only used when isAddToBackStack
     * is true.
     */
    public void replaceFragment(final Fragment fragment, boolean isAddToBackStack, int transaction) {
        FragmentTransaction transactionFragment = getSupportFragmentManager().beginTransaction();
        transactionFragment.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        transactionFragment.replace(R.id.container, fragment);
        transactionFragment.setTransition(transaction);
        if (isAddToBackStack) transactionFragment.addToBackStack(null);
        // Allowing state loss lets this run after state has been saved (for example from
        // onActivityResult) without an IllegalStateException, at the cost of the change possibly
        // not being restored.
        transactionFragment.commitAllowingStateLoss();
    }

    @Override
    public void removeOldFragment(FragmentChat fragment) {
        super.removeOldFragment(fragment);
        FragmentManager fm = getSupportFragmentManager();
        // Finds the first back-stack entry whose name equals the fragment's class name, ignoring
        // case; String.valueOf turns an unnamed entry's null into "null" so the comparison cannot
        // throw.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            if (String.valueOf(fm.getBackStackEntryAt(i).getName()).equalsIgnoreCase(fragment.getClass().getName())) {
                fm.beginTransaction().remove((Fragment) fm.getBackStackEntryAt(i)).commit();
                break;
            }
        }
    }

    @Override
    public void finishFragment() {
        onBackPressed();
    }

    public void removeAllBackFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count stays the same during the loop and one pop is
        // queued per entry present when it starts.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager manager = getSupportFragmentManager();
        Fragment mFragmentback;
        try {
            mFragmentback = getSupportFragmentManager().findFragmentById(R.id.container);
            // A BaseFragment that returns true from onBackPressed has handled the press itself,
            // and the activity does nothing more.
            if (mFragmentback instanceof BaseFragment) {

                if (((BaseFragment) mFragmentback).onBackPressed()) {
                    return;
                }
            }
        } catch (Exception e) {

        }

        // replaceFragment is called with isAddToBackStack false throughout this class, so an empty
        // stack is the usual case here. Chat then goes to a new home screen, and any other screen
        // asks to exit.
        if (manager.getBackStackEntryCount() == 0) {
            mFragmentback = getSupportFragmentManager().findFragmentById(R.id.container);
            if (mFragmentback instanceof BaseFragment) {
                if (((BaseFragment) mFragmentback).onBackPressed()) {
                    return;
                }
            }
            if (mFragmentback instanceof FragmentChat) {
                FragmentHome mFragmentHome = new FragmentHome();
                replaceFragment(mFragmentHome, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            } else {
                mCustomAlertDialog = new CustomAlertDialog(HomeActivity.this, "Do you really want to exit application?", new CustomAlertDialog.ItemClickListener() {
                    @Override
                    public void setPositiveListener() {
                        // Finishes the activity on confirmation; the negative button only closes
                        // the dialog and keeps the current screen.
                        finish();
                        mCustomAlertDialog.dismiss();
                    }

                    @Override
                    public void setNegativeListener() {
                        mCustomAlertDialog.dismiss();
                    }
                });
                mCustomAlertDialog.show();
            }
        } else {
            super.onBackPressed();
        }
    }


    public void showToolbar() {
        mToolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
    }

    public void setTitle(String mTitle) {
        mTextViewTitle.setText(mTitle);
    }

    /**
     * The left slot shows either the drawer icon or the back icon, never both; hideLeftIcon clears
     * it.
     */
    public void showDrawerIcon() {
        mImageViewDrawerIcon.setVisibility(View.VISIBLE);
        mImageViewBack.setVisibility(View.GONE);
    }

    public void hideLeftIcon() {
        mImageViewDrawerIcon.setVisibility(View.GONE);
        mImageViewBack.setVisibility(View.GONE);
    }

    public void hideRightIcon() {
        mImageViewSettings.setVisibility(View.GONE);
        mImageViewChat.setVisibility(View.GONE);
        mTextViewDone.setVisibility(View.GONE);
        mTextViewEdit.setVisibility(View.GONE);
        mTextViewMap.setVisibility(View.GONE);
    }

    public void showBackIcon() {
        mImageViewDrawerIcon.setVisibility(View.GONE);
        mImageViewBack.setVisibility(View.VISIBLE);
    }

    /**
     * Each show method makes exactly one of the five right-side items visible and hides the other
     * four; showNone and hideRightIcon hide all five.
     */
    public void showSettings() {
        mImageViewSettings.setVisibility(View.VISIBLE);
        mImageViewChat.setVisibility(View.GONE);
        mTextViewDone.setVisibility(View.GONE);
        mTextViewEdit.setVisibility(View.GONE);
        mTextViewMap.setVisibility(View.GONE);
    }

    public void showChatIcon() {
        mImageViewSettings.setVisibility(View.GONE);
        mImageViewChat.setVisibility(View.VISIBLE);
        mTextViewDone.setVisibility(View.GONE);
        mTextViewEdit.setVisibility(View.GONE);
        mTextViewMap.setVisibility(View.GONE);
    }

    public void showDone() {
        mImageViewSettings.setVisibility(View.GONE);
        mImageViewChat.setVisibility(View.GONE);
        mTextViewDone.setVisibility(View.VISIBLE);
        mTextViewEdit.setVisibility(View.GONE);
        mTextViewMap.setVisibility(View.GONE);
    }

    public void showEdit() {
        mImageViewSettings.setVisibility(View.GONE);
        mImageViewChat.setVisibility(View.GONE);
        mTextViewDone.setVisibility(View.GONE);
        mTextViewEdit.setVisibility(View.VISIBLE);
        mTextViewMap.setVisibility(View.GONE);
    }

    public void showMap() {
        mImageViewSettings.setVisibility(View.GONE);
        mImageViewChat.setVisibility(View.GONE);
        mTextViewDone.setVisibility(View.GONE);
        mTextViewEdit.setVisibility(View.GONE);
        mTextViewMap.setVisibility(View.VISIBLE);
    }

    public void showNone() {
        mImageViewSettings.setVisibility(View.GONE);
        mImageViewChat.setVisibility(View.GONE);
        mTextViewDone.setVisibility(View.GONE);
        mTextViewEdit.setVisibility(View.GONE);
        mTextViewMap.setVisibility(View.GONE);
    }

    /**
     * Checks the network location provider, not the GPS provider, and returns its state at call
     * time. When it is off, the prompt is shown but the method still returns false at once rather
     * than waiting for the user.
     */
    public boolean turnGPSOn(){

        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        boolean enabled = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        if (!enabled){
            showDialogGPS();
        }
        return enabled;
    }

    private void showDialogGPS() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through Enable, which opens the system
        // location settings, or Ignore.
        builder.setCancelable(false);
        builder.setTitle("Enable GPS");
        builder.setMessage("Please enable GPS");
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The LinkedIn session manager needs this callback to complete its sign-in. Any non-empty
        // stored access_token then switches the sign-in screen (no other) to home.
        LISessionManager.getInstance(this).onActivityResult(this,
                requestCode, resultCode, data);
        // getString with a default of "" and equalsIgnoreCase means only a non-empty stored token
        // switches screens, and only while the splash is showing.
        if (mSharedPreferencesUtils != null && !mSharedPreferencesUtils.getString("access_token").equalsIgnoreCase("")
                && getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSplash) {
            FragmentHome mFragmentHome = new FragmentHome();
            replaceFragment(mFragmentHome, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles a notification tapped while the activity already exists, with the same "model"
        // to "Chat" path used in onCreate.
        if(intent.getExtras() != null){
            GetConnections.GetConnectionsModel model = new GetConnections.GetConnectionsModel();
            model = intent.getParcelableExtra("model");
            if(model != null){
                Bundle mBundle = new Bundle();
                FragmentChat mFragmentChat = new FragmentChat();
                mBundle.putParcelable("Chat",model);
                mFragmentChat.setArguments(mBundle);
                replaceFragment(mFragmentChat,false,FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        }
    }

    private void OpenDatabase(Context context) {
        try {
            // Opens only when neither helper nor database is held, so repeated calls reuse the
            // open handle; failures are logged and leave the fields as they were.
            if (mDBHelper == null && mSQLiteDatabase == null) {
                mDBHelper = DBHelper.getInstance(context);
                mSQLiteDatabase = mDBHelper.getWritableDatabase();
            }
        } catch (Exception ex) {
            DebugLog.logE(ex.toString());
        }
    }

    private void CloseDataBase() {
        try {
            // Nulls both fields after closing so a later OpenDatabase can reopen them.
            if (mDBHelper != null && mSQLiteDatabase != null) {
                mSQLiteDatabase.close();
                mDBHelper.close();
                mSQLiteDatabase = null;
                mDBHelper = null;
            }
        } catch (Exception ex) {
            DebugLog.logE(ex.toString());
        }
    }

    private void copyDatabase() {

        // The Paper flag makes the copy run once per install; a failed copy stores false, so the
        // next launch retries it.
        if (!Paper.book().read("isDatabaseCopied", false)) {
            OpenDatabase(HomeActivity.this);
            mDBHelper = DBHelper.getInstance(HomeActivity.this);
            try {
                mDBHelper.copyDataBase();
                Paper.book().write("isDatabaseCopied", true);
            } catch (Exception ex) {
                System.out.println(ex);
                Paper.book().write("isDatabaseCopied", false);
            }
            CloseDataBase();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the stored fragment name in the UI_BOOK book while the activity is not in the
        // foreground.
        Paper.book("UI_BOOK").write("FRAGMENT_NAME","");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the launcher icon badge each time the activity returns to the foreground.
        ShortcutBadger.removeCount(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        mDisposableNetwork.dispose();
        super.onDestroy();
    }

    /**
     * Fetches the user's basic details off the main thread and only logs the reply; it changes no
     * state in the activity.
     */
    class UserBasicDetail extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.UserBasicDetail();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject mJsonObject = new JSONObject(result);
                // Logs msg only when success is the string "1"; a null result, malformed JSON or a
                // missing key throws and is caught and logged below.
                if (mJsonObject.getString("success").equalsIgnoreCase("1") && mJsonObject.getString("msg") != null) {
                    Log.e("user detail:", mJsonObject.getString("msg"));
                }
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
            }

        }
    }

}
