/*
 * Hosts three child pages (discover, connections and connection requests) in a pager under a tab
 * strip, and keeps the host activity's toolbar in step with the page on screen. onCreate reads the
 * starting page from the "TAB_POS" argument. onCreateView builds the pager, moves to that page and
 * configures the toolbar after a short delay. After that, a page-change listener records the new
 * position, asks that page to refresh itself and locks swiping only while the first page shows.
 * onResume reapplies the toolbar for whichever page is current, and it only does so once the view
 * has been built.
 */
package com.jalnelin.geobiz.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.LockableViewPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabDiscover extends BaseFragment {

    /**
     * Pager whose swiping can be switched off; it starts locked because the first page is shown by
     * default.
     */
    LockableViewPager mViewPager;
    ViewPagerAdapter adapter;
    android.support.design.widget.TabLayout mTabLayout;
    /**
     * Index of the selected page, from the argument at creation and then from every page change;
     * the delayed toolbar call reads it when it runs.
     */
    public int position = 0;
    Bundle mBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        if(mBundle != null){
            // The index arrives as a string, so "2" opens the Requests page and a missing key
            // gives "0". A non-numeric value throws NumberFormatException here.
            position = Integer.parseInt(mBundle.getString("TAB_POS", "0"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tab_discover, container, false);
        /********************** getting views from rootView ***************************/
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tablayout_connection);
        mViewPager = (LockableViewPager) rootView.findViewById(R.id.pager_connection);
        /***************************** Setup View ************************************/
        mViewPager.setSwipeLocked(true);
        // The tab titles are taken from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
        setupViewPager(mViewPager);
        // With a limit of 1, one page on each side of the current one stays alive, so from the
        // middle page both neighbours are kept.
        mViewPager.setOffscreenPageLimit(1);
        // This runs before the listener below is added, so the starting page does not go through
        // onPageSelected; the delayed showToolbar call covers its toolbar instead.
        mViewPager.setCurrentItem(position);

        // The Handler is created on the thread running onCreateView and runs the toolbar update
        // 100 ms later. It uses position as it is at that moment, not as it was when posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showToolbar(position);
            }
        }, 100);

        /***************************** Listener ************************************/
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int pos) {
            }

            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            // Runs on every page change: it stores the index, syncs the tab, then applies the
            // toolbar, swipe lock and refresh for that page.
            public void onPageSelected(int pos) {
                position = pos;
                // instantiateItem returns the page already on screen (getItem would build a new one),
                // so update below acts on it.
                Fragment fragment = (Fragment) adapter.instantiateItem(mViewPager, pos);
                mTabLayout.getTabAt(pos).select();
                // FragmentPagerAdapter's default getItemPosition reports pages as unchanged, so
                // this keeps the existing page fragments.
                adapter.notifyDataSetChanged();
                // Only the Discover page locks swiping, so leaving it takes a tab tap; Connections
                // and Requests unlock it. Each refresh runs only if the page has the expected
                // type.
                if(pos == 0) {
                    showToolbar(0);
                    mViewPager.setSwipeLocked(true);
                    if(fragment instanceof FragmentDiscover){
                        ((FragmentDiscover)fragment).update(mHomeActivity);
                    }
                } else if(pos == 1) {
                    showToolbar(1);
                    mViewPager.setSwipeLocked(false);
                    if(fragment instanceof FragmentConnections){
                        ((FragmentConnections)fragment).update(mHomeActivity);
                    }
                } else if(pos == 2) {
                    showToolbar(2);
                    mViewPager.setSwipeLocked(false);
                    if(fragment instanceof FragmentConnectionRequest){
                        ((FragmentConnectionRequest)fragment).update(mHomeActivity);
                    }
                }
            }
        });

        return rootView;
    }

    // Add Fragment in ViewPager
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        // These three entries fix the page count at 3 and the titles; the page fragments actually
        // shown are the new instances that getItem builds.
        adapter.addFrag(new FragmentDiscover(), "Discover");
        adapter.addFrag(new FragmentConnections(), "Connections");
        adapter.addFrag(new FragmentConnectionRequest(), "Requests");
        viewPager.setAdapter(adapter);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * FragmentPagerAdapter calls this only when its manager holds no fragment for that
         * position yet; positions 0 to 2 get a new page and any other gives null.
         */
        @Override
        public Fragment getItem(int position) {
            BaseFragment mFragment = null;
            switch (position) {
                case 0:
                    return mFragment = new FragmentDiscover();

                case 1:
                    return mFragment = new FragmentConnections();

                case 2:
                    return mFragment = new FragmentConnectionRequest();

                default:
                    break;
            }
            return mFragment;
        }

        @Override
        public int getCount() {
            // Equals the number of addFrag calls, which is three as set up above.
            return mFragmentList.size();
        }

        /**
         * Both lists grow together, so the title at index i always belongs to the fragment at
         * index i.
         */
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the added titles throws IndexOutOfBoundsException.
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * The Discover toolbar is applied first. If the view already exists, the toolbar for the
     * current page then replaces it; resuming on page 2 ends with the title "Connection Requests".
     */
    @Override
    public void onResume() {
        mHomeActivity.showToolbar();
        mHomeActivity.showDrawerIcon();
        mHomeActivity.showSettings();
        mHomeActivity.setTitle("Discover");
        // The pager is null until onCreateView has run.
        if (mViewPager != null) {
            if (mViewPager.getAdapter() != null) {
                mViewPager.getAdapter().notifyDataSetChanged();
                showToolbar(mViewPager.getCurrentItem());
            }
        }
        super.onResume();
    }

    /**
     * All three cases show the toolbar and the drawer icon and differ only on the right side:
     * settings, map, or hidden. Any index other than 0 to 2 leaves the toolbar untouched.
     */
    private void showToolbar(int pos) {
        switch (pos) {
            case 0:
                mHomeActivity.showToolbar();
                mHomeActivity.showDrawerIcon();
                mHomeActivity.showSettings();
                mHomeActivity.setTitle("Discover");
                break;
            case 1:
                mHomeActivity.showToolbar();
                mHomeActivity.showDrawerIcon();
                mHomeActivity.showMap();
                mHomeActivity.setTitle("Connections");
                break;
            case 2:
                mHomeActivity.showToolbar();
                mHomeActivity.showDrawerIcon();
                mHomeActivity.hideRightIcon();
                mHomeActivity.setTitle("Connection Requests");
                break;
        }
    }
}
