/*
 * Turns off a ViewPager's touch handling while the lock flag is set: both overrides return false
 * without calling super, so drags are neither intercepted nor consumed and child views still get
 * their touches.
 */
package com.jalnelin.geobiz.config;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose page swiping can be switched off; pages still change through setCurrentItem.
 */
public class LockableViewPager extends ViewPager {

    /**
     * Starts false, so swiping works until setSwipeLocked(true).
     */
    private boolean mSwipeLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        mSwipeLocked = swipeLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mSwipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mSwipeLocked && super.onInterceptTouchEvent(event);
    }
}
