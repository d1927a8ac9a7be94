/*
 * Shows sectors as rows, each with a title and an on/off switch drawn from the sector's selected
 * flag, and flips that flag when the switch is tapped. The adapter keeps the caller's list rather
 * than a copy. Toggles therefore change those same GetSectors objects, and getmList hands the list
 * back for reading the choices.
 */
package com.jalnelin.geobiz.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.model.GetSectors;

import java.util.ArrayList;

public class SectorsListAdapter extends RecyclerView.Adapter<SectorsListAdapter.myViewHolder> {

    ArrayList<GetSectors> mArrayListGetSectors = new ArrayList<>();
    public Context mContext;
    public interface ItemClickListener {
        void onItemClick(GetSectors getSectors);

    }

    public SectorsListAdapter(Context mContext, ArrayList<GetSectors> list) {
        this.mContext = mContext;
        this.mArrayListGetSectors = list;
    }

    @Override
    public SectorsListAdapter.myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sector_list, parent, false);
        return new myViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final myViewHolder holder, final int i) {

        // A null title is shown as blank so a recycled row does not keep the previous sector's
        // name.
        if (mArrayListGetSectors.get(i).getTitle() != null) {
            holder.mTextViewSectorName.setText(mArrayListGetSectors.get(i).getTitle());
        } else {
            holder.mTextViewSectorName.setText("");
        }

        // The click reads this index back from the tag; the tag and i are set in the same bind, so
        // they name the same sector.
        holder.mRelativeLayoutToggle.setTag(i);

        if (mArrayListGetSectors.get(i).isSelected()){
            holder.mRelativeLayoutToggle.setBackgroundResource(R.drawable.ic_switch_active);
        } else {
            holder.mRelativeLayoutToggle.setBackgroundResource(R.drawable.ic_switch_inactive);
        }

        holder.mRelativeLayoutToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int getposition = (int) v.getTag();
                GetSectors mGetSectors = mArrayListGetSectors.get(getposition);
                // Stores the opposite of the current flag, so a selected sector becomes
                // unselected, and the rebind swaps the switch drawable.
                mArrayListGetSectors.get(i).setSelected(!mGetSectors.isSelected());

                // If the single-row notify throws, for instance while RecyclerView is computing a
                // layout or scrolling, the whole list is redrawn instead.
                try {
                    notifyItemChanged(getposition);
                } catch (Exception e) {
                    notifyDataSetChanged();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return mArrayListGetSectors.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's index, so it follows position rather than the sector.
        return position;
    }

    public ArrayList<GetSectors> getmList() {
        return mArrayListGetSectors;
    }

    public class myViewHolder extends RecyclerView.ViewHolder {

        TextView mTextViewSectorName;
        RelativeLayout mRelativeLayoutToggle;

        public myViewHolder(View view) {
            super(view);
            mTextViewSectorName = view.findViewById(R.id.row_tv_secor_name);
            mRelativeLayoutToggle = view.findViewById(R.id.row_rv_toggle);
        }
    }
}
