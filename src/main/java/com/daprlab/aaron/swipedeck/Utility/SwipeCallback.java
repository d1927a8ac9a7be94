package com.daprlab.aaron.swipedeck.Utility;

import android.view.View;

/**
 * Interface for defining callback to
 * listen for an event for card swipe.
 */
public interface SwipeCallback {

    boolean isDragEnabled();

    /**
     * The swipe callbacks receive the card view that was swiped.
     */
    void cardSwipedLeft(View card);

    void cardSwipedRight(View card);

    void cardUndo();

    void cardOffScreen(View card);

    void cardActionDown();

    void cardActionUp();
}
