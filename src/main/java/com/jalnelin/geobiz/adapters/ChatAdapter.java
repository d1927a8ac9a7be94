/*
 * Feeds a RecyclerView with chat messages held in one list in display order, oldest at index 0.
 * Lists that arrive newest first are copied and reversed by the constructor and addDatasReverse,
 * addDatas keeps the order it is given, and addData appends one message at the bottom. Each
 * message's view type chooses between two holder classes. Binding fills the text and time, plus
 * either a status tick or the partner's picture.
 */
package com.jalnelin.geobiz.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.model.GetChatMessages;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Chat bubbles, oldest at the top: the user's own messages on the right with a tick (sent,
 * delivered, read), the partner's on the left with the partner's picture.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Display-order list. addDatasReverse and addDatas replace this reference, so a list taken
     * earlier from getResults stops tracking the contents.
     */
    private ArrayList<GetChatMessages> mResults = new ArrayList<>();
    private LayoutInflater mInflater;
    private String mPartnerProfileImage;
    /**
     * Used for string lookups and as the Glide context.
     */
    Context mContext;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    // The list comes newest first (as read from the database) and is shown oldest first.
    public ChatAdapter(Context context, ArrayList<GetChatMessages> data, String partnerProfileImage) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mPartnerProfileImage = partnerProfileImage;
        // Copying first leaves the caller's list unreversed. For example, given [C, B, A] newest
        // first, the adapter holds [A, B, C] with A at position 0.
        mResults.addAll(data);
        Collections.reverse(mResults);
    }

    // Appends one new message at the bottom
    public void addData(GetChatMessages message) {
        mResults.add(message);
        // The notify comes after the add, so size - 1 is the new item's index: with 5 messages,
        // the new one is inserted at 5.
        notifyItemInserted(mResults.size() - 1);
    }

    // Replaces the contents with the whole list, given newest first
    public void addDatasReverse(ArrayList<GetChatMessages> data) {
        // The copy is reversed, not the caller's list. A full refresh follows because every
        // position may have changed.
        mResults = new ArrayList<>(data);
        Collections.reverse(mResults);
        notifyDataSetChanged();
    }

    // Replaces the contents with the whole list, in the order given
    public void addDatas(ArrayList<GetChatMessages> data) {
        mResults = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    // The shown list, in display order: index i is adapter position i
    public ArrayList<GetChatMessages> getResults() {
        // Returns the live list itself, so edits made through it are not announced to the
        // RecyclerView.
        return mResults;
    }

    @Override
    public int getItemViewType(int position) {
        // Each message stores its view type. onCreateViewHolder turns SENDER into the own-message
        // row and any other value into the partner row.
        return mResults.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GetChatMessages.SENDER) {
            return new OwnViewHolder(mInflater.inflate(R.layout.row_chat_own, parent, false));
        }
        return new PartnerViewHolder(mInflater.inflate(R.layout.row_chat_partner, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GetChatMessages message = mResults.get(position);
        // Shown as a two-digit day, short month name and 24-hour time.
        String time = DateFormat.format("dd MMM, HH:mm", message.getTimestamp()).toString();
        // The holder class decides which fields to fill; onCreateViewHolder chose it from the same
        // view type.
        if (holder instanceof OwnViewHolder) {
            OwnViewHolder ownViewHolder = (OwnViewHolder) holder;
            ownViewHolder.mTextViewMessage.setText(message.getContent());
            ownViewHolder.mTextViewTime.setText(time);
            // Status 3 shows the read tick and 2 the delivered tick; any other value falls to the
            // sent tick. Every case sets both the image and its spoken description, because a
            // recycled holder would otherwise keep the previous message's tick.
            switch (message.getStatusIndex()) {
                case 3:
                    ownViewHolder.mImageViewTick.setImageResource(R.drawable.chat_tick_read);
                    ownViewHolder.mImageViewTick.setContentDescription(mContext.getString(R.string.chat_tick_read));
                    break;
                case 2:
                    ownViewHolder.mImageViewTick.setImageResource(R.drawable.chat_tick_delivered);
                    ownViewHolder.mImageViewTick.setContentDescription(mContext.getString(R.string.chat_tick_delivered));
                    break;
                default:
                    ownViewHolder.mImageViewTick.setImageResource(R.drawable.chat_tick_sent);
                    ownViewHolder.mImageViewTick.setContentDescription(mContext.getString(R.string.chat_tick_sent));
                    break;
            }
        } else {
            PartnerViewHolder partnerViewHolder = (PartnerViewHolder) holder;
            partnerViewHolder.mTextViewMessage.setText(message.getContent());
            partnerViewHolder.mTextViewTime.setText(time);
            // Every partner row loads the one picture given at construction. The user icon shows
            // while it loads and when loading fails.
            Glide.with(mContext)
                    .load(mPartnerProfileImage)
                    .asBitmap()
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(partnerViewHolder.mImageViewProfile);
        }
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }

    class OwnViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewMessage;
        TextView mTextViewTime;
        ImageView mImageViewTick;

        OwnViewHolder(View itemView) {
            super(itemView);
            mTextViewMessage = (TextView) itemView.findViewById(R.id.row_chat_own_tv_message);
            mTextViewTime = (TextView) itemView.findViewById(R.id.row_chat_own_tv_time);
            mImageViewTick = (ImageView) itemView.findViewById(R.id.row_chat_own_iv_tick);
        }
    }

    class PartnerViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageViewProfile;
        TextView mTextViewMessage;
        TextView mTextViewTime;

        PartnerViewHolder(View itemView) {
            super(itemView);
            mImageViewProfile = (ImageView) itemView.findViewById(R.id.row_chat_partner_iv_profile);
            mTextViewMessage = (TextView) itemView.findViewById(R.id.row_chat_partner_tv_message);
            mTextViewTime = (TextView) itemView.findViewById(R.id.row_chat_partner_tv_time);
        }
    }
}
