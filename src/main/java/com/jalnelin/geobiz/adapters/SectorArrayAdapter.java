package com.jalnelin.geobiz.adapters;

import android.content.Context;

import com.jalnelin.geobiz.R;

/**
 * Shows the profile's sector titles, one per cell of a grid.
 */
public class SectorArrayAdapter extends ServiceArrayAdapter {

    public SectorArrayAdapter(Context context, String[] data) {
        // Same binding as ServiceArrayAdapter, with the profile sector row layout and its title
        // view.
        super(context, data, R.layout.row_profile_sector, R.id.row_profile_sector_txt_title);
    }
}
