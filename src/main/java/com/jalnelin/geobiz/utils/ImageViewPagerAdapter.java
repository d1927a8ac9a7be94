/*
 * Feeds a ViewPager one FragmentImageGallery per GetImages entry, position for position. The list
 * is kept by reference, so its current size is the page count. As a FragmentStatePagerAdapter, it
 * may save and destroy the fragments of pages that are off screen.
 */
package com.jalnelin.geobiz.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalnelin.geobiz.fragments.FragmentImageGallery;
import com.jalnelin.geobiz.model.GetImages;

import java.util.ArrayList;

/**
 * Pages of the full-screen profile gallery, one FragmentImageGallery per image.
 */
public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<GetImages> mArrayListImages;

    public ImageViewPagerAdapter(FragmentManager fm, ArrayList<GetImages> mArrayListImages) {
        super(fm);
        this.mArrayListImages = mArrayListImages;
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentImageGallery.getInstance(mArrayListImages.get(position));
    }

    @Override
    public int getCount() {
        return mArrayListImages.size();
    }
}
