/*
 * Lets the signed-in user edit the profile held in GeoBizApp.mProfile: views are filled from it,
 * each change is written back into it, and UpdateProfileAsync sends the whole object with image
 * paths kept in GeoBizApp. Picked images are copied to the cache and decoded small, then either
 * uploaded as profile or cover or handed to FragmentAddPhoto. Job position, description and
 * services open their own screens, and the birth date goes through DatePickerDialogBirthDate.
 * Gender changes and profile or cover picks upload at once; Done saves the mobile number and
 * closes after the reply.
 */
package com.jalnelin.geobiz.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.adapters.ImagesArrayAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.DatePickerDialogBirthDate;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetImages;
import com.bumptech.glide.Glide;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Edit screen of the user's own profile, opened from the Profile's Edit; it works on GeoBizApp.mProfile.
 */
public class FragmentEditProfile extends BaseFragment {

    /**
     * Request codes for pickImage; onActivityResult tells the three picks apart by them, so they
     * must stay distinct.
     */
    private static final int REQUEST_PROFILE_IMAGE = 101;
    private static final int REQUEST_COVER_IMAGE = 102;
    private static final int REQUEST_MEDIA_IMAGE = 103;

    // Read and set by DatePickerDialogBirthDate.
    public Calendar mCalendarTempDate, mCalendarSelectedDate, mCalendarGetCurrentDateTime;
    /**
     * Stays "" when the profile has no birth date or it fails to parse, so the date field shows
     * empty.
     */
    public String mStringSelectedDate = "";
    public TextView mTextViewBirthDate;

    ImageView mImageViewCover, mImageViewProfile;
    TextView mTextViewJobPosition, mTextViewDescription, mTextViewServicesOffered, mTextViewAddPhoto, mTextViewNoImages;
    LinearLayout mLinearLayoutJobPosition, mLinearLayoutDescription, mLinearLayoutBirthDate;
    RadioGroup mRadioGroupGender;
    EditText mEditTextMobile;
    RecyclerView mRecyclerViewImages;
    /**
     * Created in showImages only when there are photos; DeleteMediaAsync updates it after a
     * delete.
     */
    ImagesArrayAdapter mImagesArrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three calendars start at the current time; only mCalendarSelectedDate is moved to
        // the stored birth date below.
        mCalendarGetCurrentDateTime = Calendar.getInstance();
        mCalendarTempDate = Calendar.getInstance();
        mCalendarSelectedDate = Calendar.getInstance();

        // The picker starts at the saved birth date (yyyy-MM-dd), shown as d-M-yyyy like the dialog writes it.
        if (!TextUtils.isEmpty(GeoBizApp.mProfile.getBirth_date())) {
            try {
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // Strict parsing: a date like 2020-02-30 throws instead of rolling over to March.
                // Example: "1990-07-04" is shown as "4-7-1990".
                mDateFormat.setLenient(false);
                mCalendarSelectedDate.setTime(mDateFormat.parse(GeoBizApp.mProfile.getBirth_date()));
                mStringSelectedDate = new SimpleDateFormat("d-M-yyyy", Locale.ENGLISH).format(mCalendarSelectedDate.getTime());
            } catch (Exception ex) {
                // On a parse failure setTime never ran, so the selected date stays at today and
                // the text stays empty.
                Log.e("Error:", "" + ex);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        mImageViewCover = (ImageView) mView.findViewById(R.id.edit_profile_imageview_cover);
        mImageViewProfile = (ImageView) mView.findViewById(R.id.edit_profile_imageview_profile);
        mLinearLayoutJobPosition = (LinearLayout) mView.findViewById(R.id.edit_profile_ll_job_position);
        mTextViewJobPosition = (TextView) mView.findViewById(R.id.edit_profile_txt_job_position);
        mLinearLayoutDescription = (LinearLayout) mView.findViewById(R.id.edit_profile_ll_description);
        mTextViewDescription = (TextView) mView.findViewById(R.id.edit_profile_txt_description);
        mTextViewServicesOffered = (TextView) mView.findViewById(R.id.edit_profile_txt_services_offered);
        mLinearLayoutBirthDate = (LinearLayout) mView.findViewById(R.id.edit_profile_ll_birth_date);
        mTextViewBirthDate = (TextView) mView.findViewById(R.id.edit_profile_txt_birth_date);
        mRadioGroupGender = (RadioGroup) mView.findViewById(R.id.edit_profile_rg_gender);
        mEditTextMobile = (EditText) mView.findViewById(R.id.edit_profile_edt_mobile);
        mTextViewAddPhoto = (TextView) mView.findViewById(R.id.edit_profile_txt_add_photo);
        mTextViewNoImages = (TextView) mView.findViewById(R.id.edit_profile_tv_no_images);
        mRecyclerViewImages = (RecyclerView) mView.findViewById(R.id.edit_profile_recyclerview_images);

        // Horizontal strip for the profile's photos.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewImages.setLayoutManager(mLinearLayoutManager);

        // A picture picked in this session is shown until the profile is loaded again.
        if (GeoBizApp.mBitmapProfile != null)
            mImageViewProfile.setImageBitmap(GeoBizApp.mBitmapProfile);
        else if (!TextUtils.isEmpty(GeoBizApp.mProfile.getProfile_image()))
            Glide.with(mHomeActivity).load(GeoBizApp.mProfile.getProfile_image()).into(mImageViewProfile);
        // Same order as for the profile picture: the session bitmap first, then the stored URL,
        // otherwise the layout's default.
        if (GeoBizApp.mBitmapCover != null)
            mImageViewCover.setImageBitmap(GeoBizApp.mBitmapCover);
        else if (!TextUtils.isEmpty(GeoBizApp.mProfile.getCover_image()))
            Glide.with(mHomeActivity).load(GeoBizApp.mProfile.getCover_image()).into(mImageViewCover);

        mTextViewJobPosition.setText(GeoBizApp.mProfile.getProfile_title());
        mTextViewDescription.setText(GeoBizApp.mProfile.getAbout_me());
        mTextViewBirthDate.setText(mStringSelectedDate);
        mEditTextMobile.setText(GeoBizApp.mProfile.getMobile());
        // Gender is stored as "1" for male or "2" for female; any other value leaves no button
        // checked.
        if ("1".equals(GeoBizApp.mProfile.getGender()))
            mRadioGroupGender.check(R.id.edit_profile_rb_male);
        else if ("2".equals(GeoBizApp.mProfile.getGender()))
            mRadioGroupGender.check(R.id.edit_profile_rb_female);
        showImages();

        // Set after the initial check, so only the user's choice is sent.
        mRadioGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than male counts as female. The upload passes finishAfter
                // false, so the screen stays open.
                GeoBizApp.mProfile.setGender(checkedId == R.id.edit_profile_rb_male ? "1" : "2");
                new UpdateProfileAsync(false).execute();
            }
        });

        mImageViewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(REQUEST_PROFILE_IMAGE);
            }
        });

        mImageViewCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(REQUEST_COVER_IMAGE);
            }
        });

        mTextViewAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(REQUEST_MEDIA_IMAGE);
            }
        });

        mLinearLayoutJobPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.replaceFragment(new FragmentEditJobPosition(), true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        mLinearLayoutDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.replaceFragment(new FragmentEditDescription(), true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        mTextViewServicesOffered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.replaceFragment(new FragmentServicesOffered(), true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        mLinearLayoutBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialogBirthDate mDatePickerDialogBirthDate = new DatePickerDialogBirthDate();
                mDatePickerDialogBirthDate.setDatePickerDialogBirthDate(FragmentEditProfile.this, mHomeActivity);
                mDatePickerDialogBirthDate.show(getFragmentManager(), "DatePickerDialogBirthDate");
            }
        });

        // Done saves the mobile number and closes once the server has answered, so the profile
        // loaded next already holds the change.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile number is read only on Done, trimmed of surrounding spaces; typing
                // alone changes nothing stored.
                GeoBizApp.mProfile.setMobile(mEditTextMobile.getText().toString().trim());
                hideKeyboard(v);
                new UpdateProfileAsync(true).execute();
            }
        });

        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without saving the mobile field, while gender and image changes have
                // already been sent.
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });

        return mView;
    }

    /**
     * Runs on every resume, so coming back from a child screen restores the back icon and Done
     * button whose listeners onCreateView bound.
     */
    @Override
    public void onResume() {
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Edit Profile");
        super.onResume();
    }

    /**
     * Shows the profile's photos; a long click asks before deleting one.
     */
    private void showImages() {
        // Null and empty lists both show the no-images text instead of the strip.
        final ArrayList<GetImages> mArrayListImages = GeoBizApp.mProfile.getUser_images();
        if (mArrayListImages != null && mArrayListImages.size() > 0) {
            mTextViewNoImages.setVisibility(View.GONE);
            mRecyclerViewImages.setVisibility(View.VISIBLE);

            // The adapter's array is built in list order, so an adapter position is also an index
            // into mArrayListImages.
            String[] mArray = new String[mArrayListImages.size()];
            for (int i = 0; i < mArrayListImages.size(); i++) {
                mArray[i] = String.valueOf(mArrayListImages.get(i).getImage());
            }
            mImagesArrayAdapter = new ImagesArrayAdapter(mHomeActivity, mArray);
            mImagesArrayAdapter.setClickListener(new ImagesArrayAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    // NO_POSITION (-1) would index out of range, so such a click is ignored.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    // Kept in the field so the anonymous listeners below can reach it and dismiss
                    // it.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, "Are you sure want to delete this image?",
                            new CustomAlertDialog.ItemClickListener() {
                                @Override
                                public void setPositiveListener() {
                                    mCustomAlertDialog.dismiss();
                                    // Dismiss first, then delete by the photo's server id; the
                                    // position is carried along to remove the same entry locally
                                    // after success.
                                    new DeleteMediaAsync(position, mArrayListImages.get(position).getId()).execute();
                                }

                                @Override
                                public void setNegativeListener() {
                                    mCustomAlertDialog.dismiss();
                                }
                            });
                    mCustomAlertDialog.show();
                }
            });
            mRecyclerViewImages.setAdapter(mImagesArrayAdapter);
        } else {
            mTextViewNoImages.setVisibility(View.VISIBLE);
            mRecyclerViewImages.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system picker for an image; the result comes back in onActivityResult.
     */
    private void pickImage(int requestCode) {
        Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.setType("image/*");
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with the same request code.
        startActivityForResult(mIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results end here with nothing changed.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;

        // Copied first, since both the upload and the decode need a real file path; a failed copy
        // drops the pick.
        String mStringPath = copyToLocalFile(data.getData());
        if (mStringPath == null)
            return;
        Bitmap mBitmap = decodeBitmap(mStringPath);

        // Profile and cover picks store their path for UpdateProfileAsync and their bitmap so
        // onCreateView shows it on return, then upload at once. A media pick is not uploaded here
        // but passed to FragmentAddPhoto as a Parcelable argument.
        if (requestCode == REQUEST_PROFILE_IMAGE) {
            GeoBizApp.ProfileImagePath = mStringPath;
            GeoBizApp.mBitmapProfile = mBitmap;
            mImageViewProfile.setImageBitmap(mBitmap);
            new UpdateProfileAsync(false).execute();
        } else if (requestCode == REQUEST_COVER_IMAGE) {
            GeoBizApp.CoverImagePath = mStringPath;
            GeoBizApp.mBitmapCover = mBitmap;
            mImageViewCover.setImageBitmap(mBitmap);
            new UpdateProfileAsync(false).execute();
        } else if (requestCode == REQUEST_MEDIA_IMAGE) {
            GeoBizApp.MediaImagePath = mStringPath;
            GeoBizApp.mBitmapMedia = mBitmap;
            Bundle mBundle = new Bundle();
            mBundle.putParcelable("image_bitmap", mBitmap);
            FragmentAddPhoto mFragmentAddPhoto = new FragmentAddPhoto();
            mFragmentAddPhoto.setArguments(mBundle);
            mHomeActivity.replaceFragment(mFragmentAddPhoto, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
    }

    /**
     * Copies the picked content to the cache folder under a name with an image extension, which
     * is what makes the multipart upload send it as a file. Returns null when it cannot be read.
     */
    private String copyToLocalFile(Uri mUri) {
        // The reported MIME type picks the extension: PNG and GIF keep theirs, and anything else,
        // including a null type, becomes .jpg.
        String mStringType = mHomeActivity.getContentResolver().getType(mUri);
        String mStringExtension = ".jpg";
        if ("image/png".equalsIgnoreCase(mStringType))
            mStringExtension = ".png";
        else if ("image/gif".equalsIgnoreCase(mStringType))
            mStringExtension = ".gif";

        // The millisecond timestamp gives each copy its own name, so a new pick does not overwrite
        // an earlier path stored in GeoBizApp.
        File mFile = new File(mHomeActivity.getCacheDir(), "image_" + System.currentTimeMillis() + mStringExtension);
        try {
            // Any failure to open, read or write lands in the catch and yields null.
            FileUtils.copyInputStreamToFile(mHomeActivity.getContentResolver().openInputStream(mUri), mFile);
        } catch (Exception ex) {
            Log.e("Error:", "" + ex);
            return null;
        }
        return mFile.getAbsolutePath();
    }

    /**
     * Decodes the file at most 400 px on a side, small enough to pass in fragment arguments.
     */
    private Bitmap decodeBitmap(String mStringPath) {
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        // First pass reads only the image size and allocates no pixels.
        mOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mStringPath, mOptions);
        int mSampleSize = 1;
        // Doubles the sample size until both sides fit within 400 px: a 3000×2000 image goes
        // through 1, 2, 4 and 8, giving 375×250.
        while (mOptions.outWidth / mSampleSize > 400 || mOptions.outHeight / mSampleSize > 400) {
            mSampleSize *= 2;
        }
        mOptions.inJustDecodeBounds = false;
        mOptions.inSampleSize = mSampleSize;
        // Second pass decodes the pixels at that sample size.
        return BitmapFactory.decodeFile(mStringPath, mOptions);
    }

    /**
     * Sends the stored profile with the picked image paths, gender and mobile; with
     * finishAfter set, the screen closes once the answer has come.
     */
    class UpdateProfileAsync extends AsyncTask<String, String, String> {
        /**
         * True only for the Done button; gender and image uploads pass false.
         */
        boolean finishAfter;

        UpdateProfileAsync(boolean finishAfter) {
            this.finishAfter = finishAfter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and dismissed in onPostExecute whatever the outcome.
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Every call sends the full profile plus GeoBizApp's image paths and service and
            // sector arrays, so one field's change re-sends the rest; the argument order must
            // match UpdateProfile's parameters.
            return mAsync_functions.UpdateProfile(false, false, false, GeoBizApp.mProfile.getCompany_name(), GeoBizApp.mProfile.getLastname(), GeoBizApp.mProfile.getEmail(), GeoBizApp.mProfile.getAddress(),
                    GeoBizApp.mProfile.getLatitude(), GeoBizApp.mProfile.getLongitude(), GeoBizApp.ProfileImagePath, GeoBizApp.CoverImagePath, GeoBizApp.ServicesArray, GeoBizApp.SectorsArray,
                    GeoBizApp.mProfile.getAbout_me(), GeoBizApp.mProfile.getProfile_title(), GeoBizApp.mProfile.getMobile(), GeoBizApp.mProfile.getFirstname(), GeoBizApp.mProfile.getGender(), "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                // A reply that is not JSON or lacks "msg" is only logged, and no toast appears.
                JSONObject mJsonObject = new JSONObject(result);
                Toast.makeText(mHomeActivity, "" + mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
            }
            // Closing happens even when the reply failed to parse, but only while
            // isFragmentUIActive() returns true.
            if (finishAfter && isFragmentUIActive())
                mHomeActivity.finishFragment();
        }
    }

    /**
     * Deletes one photo on the server, then from the stored profile and the list.
     */
    class DeleteMediaAsync extends AsyncTask<String, String, String> {
        /**
         * The adapter position at click time, used to remove the entry from both the stored list
         * and the adapter.
         */
        int mPosition;
        /**
         * Server id of the photo, sent as text.
         */
        int mId;

        DeleteMediaAsync(int mPosition, int mId) {
            this.mPosition = mPosition;
            this.mId = mId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.DeleteMedia(String.valueOf(mId));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                // Only "success" equal to "1", in any case, changes local state. Removing the same
                // index from the profile list and the adapter keeps them aligned, as showImages
                // built them in the same order.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    GeoBizApp.mProfile.getUser_images().remove(mPosition);
                    mImagesArrayAdapter.removePosition(mPosition);
                    // After the last photo goes, the empty-state text replaces the strip, as
                    // showImages does for an empty profile.
                    if (GeoBizApp.mProfile.getUser_images().size() == 0) {
                        mTextViewNoImages.setVisibility(View.VISIBLE);
                        mRecyclerViewImages.setVisibility(View.GONE);
                    }
                }
                // The message is shown for success and failure alike.
                Toast.makeText(mHomeActivity, "" + mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
            }
        }
    }
}
