/*
 * Application subclass that keeps process-wide state in static fields and lazily creates one
 * shared image loader and the chat service. onCreate sets up Paper storage, asks for the XMPP
 * service, then creates the image loader. The logged-in user's profile is cached in memory and
 * stored as JSON under "user_json" in the "USER" preferences. getmUser reloads the profile from
 * there whenever the cache is empty, and resetmUser clears only the cache.
 */
package com.jalnelin.geobiz.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.jalnelin.geobiz.imageloader.ImageLoaders;
import com.jalnelin.geobiz.model.GetImages;
import com.jalnelin.geobiz.model.GetLoginDetails;
import com.jalnelin.geobiz.model.GetProfile;
import com.jalnelin.geobiz.model.GetSectors;
import com.jalnelin.geobiz.xmpp.services.OnBootReceiver;
import com.jalnelin.geobiz.xmpp.services.XmppService;

import io.paperdb.Paper;

import java.util.ArrayList;

public class GeoBizApp extends MultiDexApplication {
    public static String Device_id = "";
    public static String User_Id = "";
    public static String Receiver_ID = "";
    public static String ServicesArray = "";
    public static String SectorsArray = "";
    public static String ImageDesc = "";
    public static String ImageLink = "";
    public static String ProfileImagePath = "";
    public static String CoverImagePath = "";
    public static String MediaImagePath = "";
    public static String GcmRegistrationToken = "";
    public static ArrayList<GetImages> mGetImage = new ArrayList<>();
    public static GetLoginDetails mGetLoginDetails;
    public static GetProfile mProfile;
    public static Bitmap mBitmapProfile;
    public static Bitmap mBitmapCover;
    public static Bitmap mBitmapMedia;

    public static ArrayList<GetSectors> mArrayListSectors;
    public static String DiscoverKeywordArray = "";
    private static ImageLoaders mImageLoaders;
    private GetProfile mUser;

    /**
     * Builds the loader on the first call only; later calls return that instance and ignore the
     * context they pass.
     */
    public static ImageLoaders getImageLoaderInstance(Context context){
        if (mImageLoaders == null) {
            mImageLoaders = new ImageLoaders(context);
        }
        return mImageLoaders;
    }

    /**
     * Returns the running service if there is one. Otherwise it broadcasts START_SERVICE to
     * OnBootReceiver and reads the instance again straight away. sendBroadcast is asynchronous, so
     * that second read may still be null.
     */
    public static XmppService getXmppService(Context context){
        XmppService xmppService = XmppService.getInstance();
        if (xmppService != null) {
            return xmppService;
        } else {
            Intent intent = new Intent(context, OnBootReceiver.class);
            intent.putExtra("START_SERVICE", 0);
            context.sendBroadcast(intent);

            return XmppService.getInstance();
        }
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate runs, so classes in secondary dex
        // files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Paper local storage
        Paper.init(this);

        // Any exception while reaching the chat service is swallowed, so startup still goes on to
        // create the image loader.
        try {
            //Service start for xmpp
            getXmppService(this);
        } catch (Exception e){

        }

        getImageLoaderInstance(this);

    }

    public static GeoBizApp getApp(Context context) {
        return (GeoBizApp) context.getApplicationContext();
    }

    /**
     * Fills the cache from saved JSON on first use. It stays null while nothing has been saved.
     */
    public GetProfile getmUser() {
        if (mUser == null) {

            SharedPreferences userPrefs = getSharedPreferences("USER", Context.MODE_PRIVATE);
            if (userPrefs.contains("user_json")) {
                String userJson = userPrefs.getString("user_json", "");
                mUser = GetProfile.parseGetProfile(userJson);
            }
        }

        return mUser;
    }

    /**
     * Null is ignored, which leaves both the cache and the stored JSON unchanged. Otherwise the
     * cache is replaced and the JSON is written asynchronously through apply.
     */
    public void setmUser(GetProfile userObj) {
        if (userObj != null) {

            mUser = userObj;

            SharedPreferences userPrefs = getSharedPreferences("USER", Context.MODE_PRIVATE);
            userPrefs.edit()
                    .putString("user_json", userObj.toJson())
                    .apply();

        }
    }

    /**
     * Only the in-memory copy is dropped. The stored JSON stays, so the next getmUser call parses
     * it again.
     */
    public void resetmUser() {
        mUser = null;
    }

}
