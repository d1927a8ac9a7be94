/*
 * Lets the user pick a birth date for the edit profile fragment, keeping its state in that
 * fragment's Calendar fields. onCreateDialog seeds the picker from the fragment's selected date.
 * onDateSet first writes the choice into the temp calendar and rejects any date after the
 * fragment's current date with an alert. Otherwise it stores the date in the selected calendar and
 * shows it as d-M-yyyy. It then converts the date to yyyy-MM-dd for the shared profile and sends
 * the profile to the server in a background task whose JSON reply is shown as a toast.
 */
package com.jalnelin.geobiz.config;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import com.jalnelin.geobiz.HomeActivity;
import com.jalnelin.geobiz.fragments.FragmentEditProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class is used to select the date, from date picker dialog and update it.
 */
public class DatePickerDialogBirthDate extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    // Reference of the edit profile fragment.
    FragmentEditProfile mFragmentEditProfile;

    /**
     * Must run before the dialog is shown, because onCreateDialog and onDateSet both read the
     * fragment; it also hands the fragment the activity used for alerts and toasts.
     */
    public void setDatePickerDialogBirthDate(FragmentEditProfile mFragmentEditProfile, HomeActivity mHomeActivity) {
        this.mFragmentEditProfile = mFragmentEditProfile;
        this.mFragmentEditProfile.mHomeActivity = mHomeActivity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int cur_year = mFragmentEditProfile.mCalendarTempDate.get(Calendar.YEAR);
        int cur_month = mFragmentEditProfile.mCalendarTempDate.get(Calendar.MONTH);
        int cur_date = mFragmentEditProfile.mCalendarTempDate.get(Calendar.DATE);
        // The picker opens on the previously accepted date; the month is zero-based, as
        // DatePickerDialog expects.
        int year = mFragmentEditProfile.mCalendarSelectedDate.get(Calendar.YEAR);
        int month = mFragmentEditProfile.mCalendarSelectedDate.get(Calendar.MONTH);
        int day = mFragmentEditProfile.mCalendarSelectedDate.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
        mFragmentEditProfile.mCalendarTempDate.set(Calendar.YEAR, year);
        // The candidate goes into the temp calendar first, so a rejected date leaves the selected
        // calendar at its last accepted value.
        mFragmentEditProfile.mCalendarTempDate.set(Calendar.MONTH, month);
        mFragmentEditProfile.mCalendarTempDate.set(Calendar.DATE, day);

        // Check the selected date is before of current date.
        if(mFragmentEditProfile.mCalendarTempDate.after(mFragmentEditProfile.mCalendarGetCurrentDateTime)) {
            // Show error message if selected date is after the current date.
            mFragmentEditProfile.mCustomAlertDialog=new CustomAlertDialog(mFragmentEditProfile.mHomeActivity
                    ,"Please select the date before current date.","OK", new CustomAlertDialog.SinglesItemClickListener() {
                // Closes both the alert and the picker, leaving the selected date unchanged.
                @Override
                public void setPositiveListener() {
                    // Dismiss the custom alert dialog.
                    mFragmentEditProfile.mCustomAlertDialog.dismiss();
                    // Dismiss the date picker dialog.
                    dismiss();
                }
            });
            mFragmentEditProfile.mCustomAlertDialog.show();
        }
        else{
            // The selected calendar changes only once the date passes the check.
            mFragmentEditProfile.mCalendarSelectedDate.set(Calendar.YEAR, year);
            mFragmentEditProfile.mCalendarSelectedDate.set(Calendar.MONTH, month);
            mFragmentEditProfile.mCalendarSelectedDate.set(Calendar.DATE, day);

            // The picker's month is zero-based, so 5 March 1990 arrives as 5, 2, 1990 and becomes
            // "5-3-1990" with no zero padding.
            mFragmentEditProfile.mStringSelectedDate=""+day+"-"+(month+1)+"-"+year;
            // Show selected date in log cat.
            Log.i("== selected date ==",""+mFragmentEditProfile.mStringSelectedDate);
            mFragmentEditProfile.mTextViewBirthDate.setText(mFragmentEditProfile.mStringSelectedDate);

            // changeDate turns "5-3-1990" into "1990-03-05" for the shared profile before the
            // upload starts.
            GeoBizApp.mProfile.setBirth_date(changeDate(mFragmentEditProfile.mStringSelectedDate));
            new UpdateProfileAsync().execute();
        }
    }

    /**
     * Sends the profile update off the UI thread; onPostExecute handles the reply back on the UI
     * thread.
     */
    class UpdateProfileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result="";
            // Every other field is resent from the shared app state, and the birth date is
            // recomputed from the string shown to the user.
            result=mFragmentEditProfile.mAsync_functions.UpdateProfile(false, false, false,
                    GeoBizApp.mProfile.getCompany_name(), // coumpany name
                    GeoBizApp.mProfile.getLastname(), //lastname
                    GeoBizApp.mProfile.getEmail(), //email address
                    GeoBizApp.mProfile.getAddress(),// address
                    GeoBizApp.mProfile.getLatitude(), //latitude
                    GeoBizApp.mProfile.getLongitude(), //longitude
                    GeoBizApp.ProfileImagePath, // profile_image_url
                    GeoBizApp.CoverImagePath, // company_image
                    GeoBizApp.ServicesArray, // JSONArray company_services
                    GeoBizApp.SectorsArray, // JSONArray company_filters
                    GeoBizApp.mProfile.getAbout_me(), //Company Details
                    GeoBizApp.mProfile.getProfile_title(), //Company title
                    GeoBizApp.mProfile.getMobile(), //Mobile number
                    GeoBizApp.mProfile.getFirstname(), //Firstname
                    "",
                    changeDate(mFragmentEditProfile.mStringSelectedDate)); //Birthdate
            return result;

        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or non-JSON result, or a missing "success" or "msg" key, throws into the
            // catch and shows the connection message.
            try {
                JSONObject mJsonObject=new JSONObject(result);
                // Both branches show the server's "msg": the first for "1" in any case, the second
                // for any other value.
                if(mJsonObject.getString("success").equalsIgnoreCase("1")) {

                    if (mJsonObject.getString("msg")!=null) {

                        Toast.makeText(mFragmentEditProfile.mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

                    }

                }else{
                    Toast.makeText(mFragmentEditProfile.mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex) {
                Log.e("Error:",""+ex);
                Toast.makeText(mFragmentEditProfile.mHomeActivity, "Unable to connect with the server.Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parses the d-M-yyyy display string leniently and formats it as yyyy-MM-dd; leniency rolls
     * overflow forward, so "32-1-2000" becomes "2000-02-01".
     */
    private String changeDate(String old_date) {
        String new_date="";
        SimpleDateFormat changeDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat oldDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        oldDate.setLenient(true);
        Date date = null;
        try {
            date = oldDate .parse(old_date );
        } catch (ParseException e) {
            e.printStackTrace();
        }
        new_date = changeDate.format(date);
        return new_date;
    }
}
