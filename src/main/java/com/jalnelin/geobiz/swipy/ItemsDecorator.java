package com.jalnelin.geobiz.swipy;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space between the items of a list, along the list's direction, and a smaller margin of
 * space / divider across it.
 */
public class ItemsDecorator extends RecyclerView.ItemDecoration {
    private final int mSpace;
    private final int mDivider;

    public ItemsDecorator(int space, int divider) {
        this.mSpace = space;
        this.mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // While an item is being removed this can be -1, and then it gets the spacing of a later
        // item.
        int position = parent.getChildAdapterPosition(view);
        // This is integer division and divider must not be 0. For example, 16 / 3 gives 5 pixels
        // of margin across the list.
        int mEdge = mSpace / mDivider;
        boolean isHorizontal = parent.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;

        if (isHorizontal) {
            // the first item starts at the edge, every later one keeps space from the previous
            outRect.left = position == 0 ? 0 : mSpace;
            outRect.top = mEdge;
            outRect.bottom = mEdge;
        } else {
            outRect.top = position == 0 ? mEdge : mSpace;
            outRect.left = mEdge;
            outRect.right = mEdge;
        }
    }
}
