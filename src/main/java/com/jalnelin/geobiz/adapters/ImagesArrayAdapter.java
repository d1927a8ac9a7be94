/*
 * Fills a RecyclerView with images from a string array, handing each string to Glide as the load
 * source and showing an upload placeholder meanwhile. Rows report taps and long presses to two
 * separate listeners with the row's adapter position. removePosition rebuilds the array without
 * one entry and redraws every row.
 */
package com.jalnelin.geobiz.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.RoundRectCornerImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

public class ImagesArrayAdapter extends RecyclerView.Adapter<ImagesArrayAdapter.ViewHolder> {

    /**
     * The constructor replaces this with the caller's array, which must not be null because
     * getItemCount reads its length.
     */
    private String[] mData = new String[0];
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private ItemSingleClickListener mItemSingleClickListener;
    Context mContext;

    // data is passed into the constructor
    public ImagesArrayAdapter(Context context, String[] data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        mContext = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_images, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view holder in each cell
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String mString = mData[position];
        Glide.with(mContext)
                .load(mString)
                .placeholder(R.drawable.ic_upload_image)
                .into(holder.mImageView);
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return mData.length;
    }

    /**
     * Builds a new array one entry shorter; for [a, b, c] and position 1 the result is [a, c]. A
     * position outside the array makes remove throw before mData changes, and a null entry that
     * stays comes back as the text "null" from String.valueOf.
     */
    public void removePosition(int position) {
        ArrayList<String> mStrings = new ArrayList<>();
        Collections.addAll(mStrings, mData);
        mStrings.remove(position);

        String[] mNewData = new String[mStrings.size()];

        for (int i = 0; i < mStrings.size(); i++) {
            mNewData[i] = String.valueOf(mStrings.get(i));
        }

        mData = mNewData;
        notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        public RoundRectCornerImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.row_imageprofile_imageview);
            // Listeners are attached once per holder, not on each bind. getAdapterPosition is read
            // at tap time, so it follows the row's current place, and it can be
            // RecyclerView.NO_POSITION (-1) while updates are pending.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemSingleClickListener != null) {
                        mItemSingleClickListener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v != null && mClickListener != null) {
                        mClickListener.onItemClick(v, getAdapterPosition());
                    }
                    // Returning true consumes the long press even when no listener is set, so no
                    // tap follows it.
                    return true;
                }
            });

        }
    }

    // allows long-click events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemSingleClickListener {
        void onItemClick(View view, int position);

    }

    public void setmItemSingleClickListener(ItemSingleClickListener mItemSingleClickListener) {
        this.mItemSingleClickListener = mItemSingleClickListener;
    }

    // implemented to respond to long-click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // convenience method for getting data at click position
    public String getItem(int id) {
        // Reads the current array, so after removePosition the same index may name a different
        // image.
        return mData[id];
    }

}
