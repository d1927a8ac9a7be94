/*
 * Shows a photo handed in as a bitmap argument, with a description and a link, and lets the user
 * upload it as media. The description, link and upload path live in static fields on GeoBizApp
 * rather than in the fragment, so other screens and this one read and write the same values. The
 * Done button uploads through AddMediaAsync when GeoBizApp.MediaImagePath is set. Otherwise it
 * clears the description and link, closes the screen and resends the whole stored profile through
 * UpdateProfileAsync. Back asks before uploading, and a successful upload appends the returned
 * image to the shared profile's image list.
 */
package com.jalnelin.geobiz.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetImages;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentAddPhoto extends BaseFragment {

    ImageView mImageViewPhoto;
    TextView mTextViewDesc, mTextViewLink;
    RelativeLayout mRelativeLayoutLink;
    /**
     * Set from the "image_bitmap" argument in onCreate; it stays null when no arguments were
     * given, and then the image view keeps whatever its layout shows.
     */
    Bitmap mBitmap;
    Bundle mBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mBundle = getArguments();
            mBitmap = mBundle.getParcelable("image_bitmap");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_add_photo, container, false);
        mImageViewPhoto = (ImageView) mView.findViewById(R.id.add_photo_imageview);
        mTextViewDesc = (TextView) mView.findViewById(R.id.add_photo_txt_desc);
        mTextViewLink = (TextView) mView.findViewById(R.id.add_photo_txt_link);
        mRelativeLayoutLink = (RelativeLayout) mView.findViewById(R.id.add_photo_rl_link);

        // The text comes from the shared static fields, not the arguments, so whatever values they
        // hold when the view is built are shown.
        mTextViewDesc.setText(GeoBizApp.ImageDesc);
        mTextViewLink.setText(GeoBizApp.ImageLink);

        if (mBitmap != null) {
            mImageViewPhoto.setImageBitmap(mBitmap);
        }

        // These listeners go on the activity's shared toolbar views, replacing whatever listener
        // the previous screen installed there, and they stay until another fragment sets its own.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty path means no photo file is pending, so nothing is uploaded on
                // this branch.
                if (GeoBizApp.MediaImagePath != null && !GeoBizApp.MediaImagePath.equalsIgnoreCase("")) {
                    hideKeyboard(v);
                    new AddMediaAsync().execute();
                } else {
                    // Description and link are cleared and the screen closed before the profile
                    // update starts; the task then reports its result through mHomeActivity.
                    GeoBizApp.ImageDesc = "";
                    GeoBizApp.ImageLink = "";
                    mHomeActivity.finishFragment();
                    new UpdateProfileAsync().execute();
                    hideKeyboard(v);
                }
            }
        });

        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a photo pending, Back asks first: yes uploads exactly as Done would, no
                // closes the screen but leaves the shared path, description and link as they are.
                if (GeoBizApp.MediaImagePath != null && !GeoBizApp.MediaImagePath.equalsIgnoreCase("")) {
                    hideKeyboard(v);
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, "Are you sure want to Add Image",
                            new CustomAlertDialog.ItemClickListener() {
                                @Override
                                public void setPositiveListener() {
                                    mCustomAlertDialog.dismiss();
                                    new AddMediaAsync().execute();
                                }

                                @Override
                                public void setNegativeListener() {
                                    mCustomAlertDialog.dismiss();
                                    mHomeActivity.finishFragment();
                                }
                            });
                    mCustomAlertDialog.show();
                } else {
                    // Without a photo, Back only clears description and link and closes; unlike
                    // Done it sends no profile update.
                    GeoBizApp.ImageDesc = "";
                    GeoBizApp.ImageLink = "";
                    mHomeActivity.finishFragment();
                    hideKeyboard(v);
                }
            }
        });

        mTextViewDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description row opens a fresh FragmentEditImageComment with no arguments;
                // the link row below does the same with FragmentEditImageLink.
                FragmentEditImageComment mFragmentEditImageComment = new FragmentEditImageComment();
                mHomeActivity.replaceFragment(mFragmentEditImageComment, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        mRelativeLayoutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEditImageLink mFragmentEditImageLink = new FragmentEditImageLink();
                mHomeActivity.replaceFragment(mFragmentEditImageLink, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        // Toolbar state is set again on every resume, with back and done icons shown and the title
        // fixed.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Add Photo");
        super.onResume();
    }

    /**
     * Resends the complete profile held in GeoBizApp.mProfile together with the stored image paths
     * and the services and sectors arrays. The three leading flags are false and the last two
     * strings empty. The reply is JSON text whose "success" value "1" marks success, and its "msg"
     * is shown as a toast in both outcomes.
     */
    class UpdateProfileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.UpdateProfile(false, false, false, GeoBizApp.mProfile.getCompany_name(), GeoBizApp.mProfile.getLastname(), GeoBizApp.mProfile.getEmail(), GeoBizApp.mProfile.getAddress(),
                    GeoBizApp.mProfile.getLatitude(), GeoBizApp.mProfile.getLongitude(), GeoBizApp.ProfileImagePath, GeoBizApp.CoverImagePath, GeoBizApp.ServicesArray, GeoBizApp.SectorsArray,
                    GeoBizApp.mProfile.getAbout_me(), GeoBizApp.mProfile.getProfile_title(), GeoBizApp.mProfile.getMobile(), GeoBizApp.mProfile.getFirstname(), "", "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();

            try {

                // A null or non-JSON result throws here; the catch says the server could not be
                // reached.
                JSONObject mJsonObject = new JSONObject(result);

                // If the reply has no "success" key, getString throws and control goes to the
                // catch, which shows the connection toast even though the server did answer.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // A null reply, text that is not JSON or a missing key all end here.
                Log.e("Error:", "" + ex);
                Toast.makeText(mHomeActivity, "Unable to connect with the server.Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Uploads the file at GeoBizApp.MediaImagePath with the shared description and link and an
     * empty third argument. On success it adds the returned image to the shared profile and only
     * clears the shared fields once the user confirms. On failure it leaves everything in place so
     * Done can send again.
     */
    class AddMediaAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.AddMedia(GeoBizApp.ImageDesc, GeoBizApp.ImageLink, "", GeoBizApp.MediaImagePath);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();

            try {

                // A null or non-JSON reply throws here and is reported by the catch below as a
                // connection error dialog.
                JSONObject mJsonObject = new JSONObject(result);

                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {

                        if (mJsonObject.getString("data") != null) {
                            // The "data" value is parsed as a single image record.
                            GetImages mGetImages = GetImages.parseGetImageJson(mJsonObject.getString("data"));
                            // A new list is built from the existing images followed by the new
                            // one, so the upload appears last. For example, three stored images
                            // give a list of four.
                            ArrayList<GetImages> mArrayListImages = new ArrayList<>();
                            if (GeoBizApp.mProfile.getUser_images() != null) {
                                mArrayListImages.addAll(GeoBizApp.mProfile.getUser_images());
                                mArrayListImages.add(mGetImages);
                                // The old list is emptied only after its entries were copied, and
                                // setUser_images then installs the copy in its place.
                                GeoBizApp.mProfile.getUser_images().clear();
                            } else {
                                mArrayListImages.add(mGetImages);
                            }
                            GeoBizApp.mProfile.setUser_images(mArrayListImages);
                        }


                        // The shared path, description and link are cleared, and the screen
                        // closed, only when the user taps OK on the success dialog.
                        mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                            @Override
                            public void setPositiveListener() {
                                GeoBizApp.MediaImagePath = "";
                                GeoBizApp.ImageDesc = "";
                                GeoBizApp.ImageLink = "";
                                mHomeActivity.finishFragment();
                                mCustomAlertDialog.dismiss();
                            }
                        });
                        mCustomAlertDialog.show();
                    }
                } else {
                    // On a failed upload OK only dismisses the dialog, keeping the screen and the
                    // shared fields so the upload can be retried.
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
                // showAlertDialog comes from BaseFragment and is used here instead of a toast.
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }

    }


}
