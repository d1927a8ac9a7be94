package com.jalnelin.geobiz.adapters;

import android.content.Context;

import com.jalnelin.geobiz.R;

/**
 * Shows a discover card's service titles, one per cell of a grid.
 */
public class DiscServiceArrayAdapter extends ServiceArrayAdapter {

    public DiscServiceArrayAdapter(Context context, String[] data) {
        // Same binding as ServiceArrayAdapter, with the discover card's own row layout and title
        // view.
        super(context, data, R.layout.row_disc_service, R.id.row_disc_service_txt_title);
    }
}
