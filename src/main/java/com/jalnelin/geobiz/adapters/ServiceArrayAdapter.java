/*
 * Shows each string of an array as one row's title. Subclasses choose the row layout and the title
 * view through the protected constructor, and the holders read that title id from the adapter.
 */
package com.jalnelin.geobiz.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.R;

/**
 * Shows the profile's service titles, one per cell of a grid; SectorArrayAdapter and
 * DiscServiceArrayAdapter show theirs in their own rows.
 */
public class ServiceArrayAdapter extends RecyclerView.Adapter<ServiceArrayAdapter.ViewHolder> {

    private String[] mData;
    private LayoutInflater mInflater;
    private int mLayout, mTitleId;

    public ServiceArrayAdapter(Context context, String[] data) {
        // The profile-service row and its title view are the defaults.
        this(context, data, R.layout.row_profile_service, R.id.row_profile_service_txt_title);
    }

    protected ServiceArrayAdapter(Context context, String[] data, int layout, int titleId) {
        this.mInflater = LayoutInflater.from(context);
        // The array is kept, not copied. Its length is the item count, and position i binds
        // element i.
        this.mData = data;
        this.mLayout = layout;
        this.mTitleId = titleId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTextViewTitle.setText(mData[position]);
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inner class reads mTitleId from its adapter, so each holder finds the title view
            // its subclass chose.
            mTextViewTitle = itemView.findViewById(mTitleId);
        }
    }
}
