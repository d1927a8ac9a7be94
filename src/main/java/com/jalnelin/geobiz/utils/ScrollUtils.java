package com.jalnelin.geobiz.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Scrolls a list to its last item once the pending layout has run.
 */
public class ScrollUtils {

    /**
     * This gives the adapter's pending change time to be laid out before scrolling.
     */
    private static final int SCROLL_DELAY_MS = 100;

    public static void scrollToBottomAfterDelay(final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The count is read when this runs, not when it is posted, so items added during
                // the delay are included. An empty list is left alone.
                if (adapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }, SCROLL_DELAY_MS);
    }
}
