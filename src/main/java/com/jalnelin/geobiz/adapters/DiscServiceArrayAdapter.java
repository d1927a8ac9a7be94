package com.jalnelin.geobiz.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.R;

/**
 * Shows a discover card's service titles, one per cell of a grid.
 */
public class DiscServiceArrayAdapter extends RecyclerView.Adapter<DiscServiceArrayAdapter.ViewHolder> {

    private String[] mData;
    private LayoutInflater mInflater;

    public DiscServiceArrayAdapter(Context context, String[] data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_disc_service, parent, false);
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
            mTextViewTitle = itemView.findViewById(R.id.row_disc_service_txt_title);
        }
    }
}
