/*
 * Displays a single GetImages item. onCreate takes the image from the arguments that getInstance
 * set. onViewCreated loads the image through the app's shared image loader, fills in the
 * description and shows the link, which opens in the browser when tapped.
 */
package com.jalnelin.geobiz.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CommonClass;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetImages;

/**
 * Shows one gallery image with its description and link; the image is passed in through
 * getInstance, in the arguments, before the fragment is attached.
 */
public class FragmentImageGallery extends BaseFragment {

    private ImageView iv_image;
    private TextView tv_description;
    private TextView tv_weblink;
    private GetImages getImages;

    /**
     * Empty public constructor, which the framework uses to recreate the fragment; the image then
     * comes from the arguments in onCreate.
     */
    public FragmentImageGallery (){

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments outlive a recreation of the fragment; the field does not.
        if (getArguments() != null) {
            getImages = getArguments().getParcelable("image");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_item, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an image, the whole view is hidden rather than left blank.
        if(getImages!=null){
            view.setVisibility(View.VISIBLE);
            iv_image = (ImageView) view.findViewById(R.id.iv_image);
            tv_description = (TextView) view.findViewById(R.id.tv_description);
            tv_weblink = (TextView) view.findViewById(R.id.tv_weblink);
            GeoBizApp.getImageLoaderInstance(mHomeActivity).DisplayImage(getImages.getImage(), iv_image);
                tv_weblink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a link matching Patterns.WEB_URL is opened. Any exception from
                        // opening it is swallowed, so a tap on an unusable link does nothing.
                        if (getImages != null && getImages.getLink() != null && Patterns.WEB_URL.matcher(getImages.getLink()).matches()) {
                            try {
                                CommonClass.openAppInBrowser(mHomeActivity, getImages.getLink());
                            } catch (Exception ex) {

                            }
                        }
                    }
                });
                // A description that is null or only whitespace hides its TextView instead of
                // leaving an empty line.
                if (getImages.getDescription() != null && getImages.getDescription().trim().length() > 0) {
                    tv_description.setText(getImages.getDescription());
                }
                else {
                    tv_description.setVisibility(View.GONE);
                }
                tv_weblink.setText(getImages.getLink());
        }else{
            view.setVisibility(View.GONE);
        }
    }

    public static Fragment getInstance(GetImages getImages) {
        FragmentImageGallery mFragmentImageGallery= new FragmentImageGallery();
        // Setting the field as well as the arguments makes the image available on this instance
        // even before onCreate reads the arguments.
        mFragmentImageGallery.setImages(getImages);
        Bundle mBundle = new Bundle();
        mBundle.putParcelable("image", getImages);
        mFragmentImageGallery.setArguments(mBundle);
        return mFragmentImageGallery;
    }

    public void setImages(GetImages getImages) {
        this.getImages=getImages;
    }

}
