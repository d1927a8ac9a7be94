package com.jalnelin.geobiz.config;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.jalnelin.geobiz.fragments.FragmentChat;

import java.util.List;

/**
 * Base of HomeActivity: an AppCompat fragment host.
 */
public class CustomFragmentActivity extends AppCompatActivity {

    /**
     * The isAdded check skips a fragment that was never attached or is already removed.
     * commitAllowingStateLoss lets this run after onSaveInstanceState, where commit() would throw.
     */
    public void removeOldFragment(FragmentChat fragment) {
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Pops the top back-stack entry asynchronously; with an empty back stack nothing happens.
     */
    public void finishFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * PermissionManager asks through the activity, so the result is handed on to the fragments on
     * screen (also the visible page of a pager), whose onRequestPermissionsResult go on from there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dispatchPermissionsResult(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }

    /**
     * Recurses into child managers, so fragments nested in a pager page also get the result.
     */
    private void dispatchPermissionsResult(FragmentManager fragmentManager, int requestCode, String[] permissions, int[] grantResults) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            // the list keeps null slots for removed fragments
            if (fragment != null && fragment.isAdded() && fragment.getUserVisibleHint()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // Only a visible, added fragment passes the result on to its children, so hidden
                // pager pages and their children never get it.
                dispatchPermissionsResult(fragment.getChildFragmentManager(), requestCode, permissions, grantResults);
            }
        }
    }
}
