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
import com.jalnelin.geobiz.config.DBHelper;
import com.jalnelin.geobiz.model.GetConnections;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;

/**
 * Rows of the connections list: photo, name, company or job title, distance (order "distance")
 * or the date connected (order "latest"), and the number of unread chat messages.
 */
public class ConnectionsListAdapter extends RecyclerView.Adapter<ConnectionsListAdapter.myViewHolder> {

    private HomeActivity mHomeActivity;
    private String mStringOrder;
    private ArrayList<GetConnections.GetConnectionsModel> mList;
    private ItemClickListener mItemClickListener;
    private DBHelper mDbHelper;

    public interface ItemClickListener {
        // the chat button
        void onInboxItemClick(GetConnections.GetConnectionsModel modelData);

        // the row itself: show this connection on the map
        void onRowItemClick(GetConnections.GetConnectionsModel modelData);

        // the photo or the name
        void onOpenProfile(GetConnections.GetConnectionsModel modelData);
    }

    public ConnectionsListAdapter(HomeActivity mHomeActivity, String order, ArrayList<GetConnections.GetConnectionsModel> list, ItemClickListener mItemClickListener) {
        this.mHomeActivity = mHomeActivity;
        // Compared ignoring case at every bind; a null order throws there.
        this.mStringOrder = order;
        // The caller's list is kept, not copied: later pages are appended to it through getmList.
        this.mList = list;
        this.mItemClickListener = mItemClickListener;
        this.mDbHelper = DBHelper.getInstance(mHomeActivity);
    }

    public ArrayList<GetConnections.GetConnectionsModel> getmList() {
        return mList;
    }

    /**
     * A chat message from this xmpp user was stored: rebinding the row reads its new unread count.
     */
    public void notifyData(String xmppUid) {
        for (int i = 0; i < mList.size(); i++) {
            // String.valueOf turns a null username into "null" instead of throwing. The match
            // ignores case, and every matching row is rebound, not only the first.
            if (String.valueOf(mList.get(i).getXmpp_username()).equalsIgnoreCase(xmppUid)) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_connections_list, parent, false);
        return new myViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final myViewHolder holder, int position) {
        GetConnections.GetConnectionsModel model = mList.get(position);

        holder.mTextViewName.setText(model.getFirstname() + " " + model.getLastname());

        // The company is preferred; the job title shows when no company is given.
        if (!TextUtils.isEmpty(model.getCompany_name())) {
            holder.mTextViewCompany.setText(model.getCompany_name());
        } else {
            holder.mTextViewCompany.setText(model.getProfile_title());
        }

        // Any order other than "distance", in any letter case, shows the connection date instead.
        if (mStringOrder.equalsIgnoreCase("distance")) {
            // A null or empty distance leaves the view blank; "3.2" shows as "3.2 miles".
            holder.mTextViewInfo.setText(TextUtils.isEmpty(model.getDistance()) ? "" : model.getDistance() + " miles");
        } else {
            holder.mTextViewInfo.setText(model.getCreated_at());
        }

        // Read from the database at every bind, which is why notifyData only has to rebind the
        // row.
        int unread = mDbHelper.getUnreadCount(model.getXmpp_username());
        // Both branches set the visibility, since a reused holder may still show another row's
        // count.
        if (unread > 0) {
            holder.mTextViewUnread.setText(String.valueOf(unread));
            holder.mTextViewUnread.setVisibility(View.VISIBLE);
        } else {
            holder.mTextViewUnread.setVisibility(View.GONE);
        }

        // The user icon shows while the photo loads, and stays when there is none.
        Glide.with(mHomeActivity)
                .load(model.getProfile_image())
                .dontAnimate()
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .into(holder.mImageViewProfile);
    }

    @Override
    public int getItemCount() {
        // The list is shared with the caller, so rows appended through getmList show after a
        // notify call.
        return mList.size();
    }

    public class myViewHolder extends RecyclerView.ViewHolder {
        CircularImageView mImageViewProfile;
        TextView mTextViewName, mTextViewCompany, mTextViewInfo, mTextViewUnread, mTextViewChat;

        public myViewHolder(View itemView) {
            super(itemView);
            mImageViewProfile = itemView.findViewById(R.id.row_connections_iv_profile);
            mTextViewName = itemView.findViewById(R.id.row_connections_tv_name);
            mTextViewCompany = itemView.findViewById(R.id.row_connections_tv_company);
            mTextViewInfo = itemView.findViewById(R.id.row_connections_tv_info);
            mTextViewUnread = itemView.findViewById(R.id.row_connections_tv_unread);
            mTextViewChat = itemView.findViewById(R.id.row_connections_tv_chat);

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

            // One listener serves both the photo and the name.
            View.OnClickListener mOpenProfile = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mItemClickListener.onOpenProfile(mList.get(getAdapterPosition()));
                    }
                }
            };
            mImageViewProfile.setOnClickListener(mOpenProfile);
            mTextViewName.setOnClickListener(mOpenProfile);

            mTextViewChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mItemClickListener.onInboxItemClick(mList.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
