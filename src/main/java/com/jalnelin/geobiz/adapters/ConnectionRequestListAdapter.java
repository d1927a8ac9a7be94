/*
 * Binds connection-request rows from a list the adapter shares with its caller. Taps on a row, its
 * accept button or its reject button go to one ItemClickListener. The listeners are attached once,
 * when a holder is built, and look the item up by adapter position at tap time, so a recycled
 * holder reports the request it currently shows.
 */
package com.jalnelin.geobiz.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalnelin.geobiz.HomeActivity;
import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.model.GetConnectionRequestModel;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;

/**
 * Rows of the connection requests received: photo, name, job title, distance, and the accept and
 * reject buttons.
 */
public class ConnectionRequestListAdapter extends RecyclerView.Adapter<ConnectionRequestListAdapter.myViewHolder> {

    /**
     * Used as the Glide context, which ties image loads to this activity.
     */
    private HomeActivity mHomeActivity;
    private ArrayList<GetConnectionRequestModel.GetConnectionRequestModelData> mList;
    /**
     * Receives the taps of all rows.
     */
    private ItemClickListener mItemClickListener;

    /**
     * The position passed with accept and reject is the adapter position at the moment of the tap.
     */
    public interface ItemClickListener {
        void onAcceptItemClick(GetConnectionRequestModel.GetConnectionRequestModelData mGetConnectionRequestModelData, int position);

        void onRejectItemClick(GetConnectionRequestModel.GetConnectionRequestModelData mGetConnectionRequestModelData, int position);

        // the row itself: open the requester's profile
        void onRowItemClick(GetConnectionRequestModel.GetConnectionRequestModelData mGetConnectionRequestModelData);
    }

    public ConnectionRequestListAdapter(HomeActivity mHomeActivity, ArrayList<GetConnectionRequestModel.GetConnectionRequestModelData> list, ItemClickListener mItemClickListener) {
        this.mHomeActivity = mHomeActivity;
        // The caller's list is kept, not copied: later pages are appended to it through getmList.
        this.mList = list;
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * This is the same list the rows read from. Items appended through it appear only after the
     * caller notifies this adapter.
     */
    public ArrayList<GetConnectionRequestModel.GetConnectionRequestModelData> getmList() {
        return mList;
    }

    @Override
    public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_connection_request_list, parent, false);
        return new myViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final myViewHolder holder, int position) {
        GetConnectionRequestModel.GetConnectionRequestModelData model = mList.get(position);

        holder.mTextViewName.setText(model.getFirstname() + " " + model.getLastname());
        holder.mTextViewTitle.setText(model.getProfile_title());
        // A null or empty distance leaves the field blank; otherwise " miles" is added, so "2.4"
        // shows as "2.4 miles".
        holder.mTextViewDistance.setText(TextUtils.isEmpty(model.getDistance()) ? "" : model.getDistance() + " miles");

        // No fade-in. The user icon shows while the photo loads and stays if loading fails.
        Glide.with(mHomeActivity)
                .load(model.getProfile_image())
                .dontAnimate()
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .into(holder.mImageViewProfile);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds the row's views; its constructor also wires the three click targets.
     */
    public class myViewHolder extends RecyclerView.ViewHolder {
        CircularImageView mImageViewProfile;
        TextView mTextViewName, mTextViewTitle, mTextViewDistance, mTextViewAccept, mTextViewReject;

        public myViewHolder(View itemView) {
            super(itemView);
            mImageViewProfile = itemView.findViewById(R.id.row_request_iv_profile);
            mTextViewName = itemView.findViewById(R.id.row_request_tv_name);
            mTextViewTitle = itemView.findViewById(R.id.row_request_tv_title);
            mTextViewDistance = itemView.findViewById(R.id.row_request_tv_distance);
            mTextViewAccept = itemView.findViewById(R.id.row_request_tv_accept);
            mTextViewReject = itemView.findViewById(R.id.row_request_tv_reject);

            // getAdapterPosition is NO_POSITION (-1) while the list is being changed; such taps
            // are dropped.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mItemClickListener.onRowItemClick(mList.get(getAdapterPosition()));
                    }
                }
            });

            // The accept button has its own listener, so a tap on it does not also reach the row's
            // listener.
            mTextViewAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read once, so the item and the index handed on refer to the
                    // same row.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mItemClickListener.onAcceptItemClick(mList.get(position), position);
                    }
                }
            });

            // Follows the same pattern as accept and ends in onRejectItemClick.
            mTextViewReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mItemClickListener.onRejectItemClick(mList.get(position), position);
                    }
                }
            });
        }
    }
}
