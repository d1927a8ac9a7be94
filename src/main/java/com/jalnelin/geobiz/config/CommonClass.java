/*
 * Static and instance helpers for networking, storage, text encoding and display maths. Each
 * instance owns one OkHttpClient with two-minute timeouts. Every request method calls it
 * synchronously with execute(), so callers must run them off the main thread, and each returns the
 * response body as a string or an empty string on any exception. The encode and decode helpers are
 * static and stateless, while getRandomId keeps a static set of issued ids shared by all instances
 * for the life of the process.
 */
package com.jalnelin.geobiz.config;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;

public class CommonClass {

    /**
     * Content type given to every file part in the multipart request, whatever the file's
     * extension.
     */
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("*/*");
    /**
     * Matches text made only of letters, digits and the characters %, +, _ and -; isURLEncoded
     * uses it, so "a b" fails because of the space while "a%20b" passes.
     */
    private static final Pattern urlMatcher = Pattern.compile("^[a-zA-Z0-9%+_-]*$");
    /**
     * Overwritten by each network check; these fields hold nothing that is needed between calls.
     */
    private ConnectivityManager mConnectivityManager = null;
    private NetworkInfo mNetworkInfo = null;
    OkHttpClient client;
    /**
     * Static, so ids issued through any instance are remembered until the process ends;
     * getRandomId creates it on first use.
     */
    private static HashSet<Integer> OldIDs;


    public CommonClass(){
        // Connect, write and read each time out after two minutes, so a stalled request can block
        // the calling thread that long per phase.
        OkHttpClient.Builder mBuilder = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES);
        client = mBuilder.build();
    }
    public boolean CheckNetwork(Context mContext) {

        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected, for example while it
        // is still connecting.
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    public boolean CheckNetworkNoMessage(Context mContext) {
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    public static boolean IsServiceRunning(final Context context, final String package_class) {
        final ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services, so no limit cuts the search short.
        final List<ActivityManager.RunningServiceInfo> mRunningServiceInfos = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo runningServiceInfo : mRunningServiceInfos) {
            // Compares against the service's fully qualified class name, so package_class must
            // include the package.
            if (package_class.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public String PostConnection(String strUrl, FormEncodingBuilder mFormEncodingBuilder, String mToken) {
        DebugLog.logI("Request: " + mFormEncodingBuilder.toString());
        String mStringResponse = "";

        try {
            FormBody.Builder builder =  new FormBody.Builder();
            // Each value becomes a text field through String.valueOf, so a null value is sent as
            // the text "null" and numbers in decimal form.
            Iterator iter = mFormEncodingBuilder.keySet().iterator();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                builder.add(key,String.valueOf(mFormEncodingBuilder.get(key)));
            }
            RequestBody formBody1 = builder.build();
            // Sends the token in a header named token; PostConnectionForLogin builds the same
            // request without this header.
            Request request = new Request.Builder().addHeader("token",mToken).url(strUrl).post(formBody1).build();
            Response response = client.newCall(request).execute();
            // The body is read whatever the HTTP status, so the text of an error response is
            // returned just like a success.
            mStringResponse = response.body().string();

            DebugLog.logI("Response CC " + mStringResponse);
        } catch (Exception mEx) {
            DebugLog.logI("OKHTTP ERROR " + mEx);
            // Any failure, from a timeout to an unreadable body, yields an empty string.
            mStringResponse = "";
        }

        return mStringResponse;
    }

    public String PostConnectionForLogin(String strUrl, FormEncodingBuilder mFormEncodingBuilder) {
        DebugLog.logI("Request: " + mFormEncodingBuilder.toString());
        String mStringResponse = "";

        try {
            FormBody.Builder builder =  new FormBody.Builder();
            Iterator iter = mFormEncodingBuilder.keySet().iterator();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                builder.add(key,String.valueOf(mFormEncodingBuilder.get(key)));
            }
            RequestBody formBody1 = builder.build();
            Request request = new Request.Builder().url(strUrl).post(formBody1).build();
            Response response = client.newCall(request).execute();
            mStringResponse = response.body().string();

            DebugLog.logI("Response CC " + mStringResponse);
        } catch (Exception mEx) {
            DebugLog.logI("OKHTTP ERROR " + mEx);
            mStringResponse = "";
        }

        return mStringResponse;
    }

    public String GetConnection(String strUrl,String mToken) {
        String mStringResponse = "";

        try {
            Request request = new Request.Builder().addHeader("token",mToken).url(strUrl).build();
            Response response = client.newCall(request).execute();
            mStringResponse = response.body().string();
            DebugLog.logI("Response " + mStringResponse);
        } catch (Exception mEx) {
            DebugLog.logE("Error " + mEx);
            mStringResponse = "";
        }
        return mStringResponse;
    }

    public String GetConnection(String strUrl) {
        String mStringResponse = "";
        Response response = null;

        try {
            Request request = new Request.Builder().url(strUrl).build();
            response = client.newCall(request).execute();
            mStringResponse = response.body().string();
            DebugLog.logI("Response " + mStringResponse);
        } catch (Exception mEx) {
            DebugLog.logE("Error " + mEx);
            mStringResponse = "";
        } finally {
            // response stays null when execute() itself throws, so there is no body to close.
            if (response != null) {
                response.body().close ();
            }
        }
        return mStringResponse;
    }

    public String PostConnectionMultiPart(String strUrl, FormEncodingBuilder mFormEncodingBuilder, String mToken) {

        String mStringResponse = "";

        try {

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            // Values that look like media file paths are sent as file parts, the rest as plain fields
            Iterator iter = mFormEncodingBuilder.keySet().iterator();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                // The checks are case-sensitive on the value's text, so "/x/pic.png" becomes a
                // file part while "/x/PIC.PNG" is sent as a plain field.
                if(String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".jpg") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".jpeg")
                        || String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".png") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".mp3") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".wav") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".mp4") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".mpeg") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".mpg") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".avi") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".jpg") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".gif") ||
                        String.valueOf(mFormEncodingBuilder.get(key)).endsWith(".svg")) {
                    if (!(String.valueOf(mFormEncodingBuilder.get(key)) == null)) {
                        // The part's file name is the last path segment, so "/x/a/pic.png" gives
                        // "pic.png". The file is read only when the request is written, so a
                        // missing file fails inside execute() and the method returns an empty
                        // string.
                        builder.addFormDataPart(key, FilenameUtils.getName(String.valueOf(mFormEncodingBuilder.get(key))), RequestBody.create(MEDIA_TYPE_PNG, new File(String.valueOf(mFormEncodingBuilder.get(key)))));

                    }
                }
                else {
                    builder.addFormDataPart(key,String.valueOf(mFormEncodingBuilder.get(key)));
                    System.out.println(key + " :" + String.valueOf(mFormEncodingBuilder.get(key)));

                }

            }

            Request request = new Request.Builder().addHeader("token",mToken)
                    .url(strUrl)
                    .post(builder.build())
                    .build();

            // Logs the request line and every parameter, including file paths.
            Log.i("==Request==", request.toString() + "\nParameters==> "+ mFormEncodingBuilder.toString());

            Response response = client.newCall(request).execute();
            mStringResponse = response.body().string();
        } catch (Exception mEx) {
            Log.i("OKHTTP ERROR", "" + mEx);
            mStringResponse = "";
        }

        return mStringResponse;
    }


    /**
     * True only for MEDIA_MOUNTED; a card that is mounted read-only returns false.
     */
    public static Boolean MemoryCardCheck() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any existing content and writes with the platform default charset; failures are
     * only printed.
     */
    public void WriteString(String FilePath, String Text) {
        try {
            File mFile = new File(FilePath);
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream mFileOutputStream = new FileOutputStream(mFile)) {
                OutputStreamWriter mOutputStreamWriter = new OutputStreamWriter(mFileOutputStream);
                mOutputStreamWriter.write(Text);
                mOutputStreamWriter.flush();
                mOutputStreamWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEmailValid(String mStringUserEmailId) {
        Pattern pattern;
        Matcher matcher;
        // The name must end in a label of at least two letters, and domain labels allow only
        // letters and digits. So a local part with dots passes, but a domain label with a hyphen
        // fails.
        final String USERNAME_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(USERNAME_PATTERN);
        matcher = pattern.matcher(mStringUserEmailId);
        return matcher.matches();
    }

    /**
     * Compares era, year and day of year, each in its calendar's own time zone; a null on either
     * side gives false.
     */
    public boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null)
            return false;
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }


    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline, so 10 dp at densityDpi 480 gives 10 × 3 = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    public static int getRandomId() {
        int id;
        if(OldIDs==null)
            OldIDs = new HashSet<>();
        // Ids fall in 0 to 149999; the draw repeats until it finds an id not issued before, and
        // that id is then recorded.
        id=new Random().nextInt(150000);
        try{
            while (OldIDs.contains(id)){
                id=new Random().nextInt(150000);
            }
            OldIDs.add(id);
        }catch(Exception w){
            return id;
        }
        return id;
    }

    public static double getDensity(Context context) {
        // Scale factor of 3 returned when no context is given.
        double density = 3;
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }
        return density;
    }

    /**
     * URL-decodes as UTF-8, so "a%2Fb" becomes "a/b" and "+" becomes a space. If decoding throws,
     * as for a stray "%" in "50%", the text's platform-default bytes are read again as UTF-8. If
     * that also fails, the input is returned unchanged. Always uses UTF-8.
     */
    public static String decode(final String message, final String charSet) {
        String mTempMessage = message;
        try {
            mTempMessage = URLDecoder.decode(message, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mTempMessage = new String(message.getBytes(), "UTF-8");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return mTempMessage;
    }

    public static String decode(final String message) {
        return decode(message, "UTF-8");
    }

    /**
     * Reads the UTF-8 bytes back as ISO-8859-1, one character per byte, so "é" (two UTF-8 bytes)
     * becomes two characters while ASCII text stays the same.
     */
    public static String getUniCode(String word) {
        try {
            word = new String(word.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {

        }
        return word;
    }

    public static String encode(final String message, final String charSet) {
        String mTempMessage = message;
        // Text made only of URL-safe characters is returned as is, so "abc" and "a%20b" are
        // unchanged while "a b" becomes "a+b"; encoding always uses UTF-8.
        if (!isURLEncoded(message)) {
            try {
                mTempMessage = URLEncoder.encode(message, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return mTempMessage;
    }

    public static String encode(final String message) {

        return encode(message, "UTF-8");
    }

    public static boolean isURLEncoded(String value) {
        return urlMatcher.matcher(value).matches();
    }
/*-+++++++++++++++++++++++++ Method to open link in any browser +++++++++++++++++++++++++++++++++*/
    public static void openAppInBrowser(Context mContext, String appUrl) {
        if (!appUrl.startsWith("https://") && !appUrl.startsWith("http://")) {
            appUrl = "http://" + appUrl;
        }
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        try {
            mContext.startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            // No app took the link: the chooser lets the user pick one, or says there is none.
            mContext.startActivity(Intent.createChooser(mIntent, null));
        }
    }

    /**
     * Copies a file, named relative to the device data directory, to the root of external storage
     * under the backup name, replacing any file already there. Nothing happens when external
     * storage is not writable or the source is missing, and errors are only logged.
     */
    public static void DatabaseBackup(String Databasename,String Backuname, String Messagetext,Context mContext)
    {
       try
       {
               File sd = Environment.getExternalStorageDirectory();
               File data = Environment.getDataDirectory();

               if (sd.canWrite()) {
                   File currentDB = new File(data, Databasename);
                   File backupDB = new File(sd, Backuname);

                   // Shows the source path before checking that the file exists.
                   Toast.makeText(mContext,""+currentDB.getAbsolutePath(),Toast.LENGTH_SHORT).show();
                   if (currentDB.exists()) {
                       try (FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                           // Copies the whole file by channel from position 0; both channels close
                           // when the block ends.
                           dst.transferFrom(src, 0, src.size());
                       }
                       Toast.makeText(mContext,Messagetext, Toast.LENGTH_SHORT).show();
                   }
               }

       }
       catch (Exception mException)
       {
           DebugLog.logE(mException.toString());
       }
    }


}
