/*
 * Lists sectors from the caller's list, each row showing a title and an on/off switch, and flips a
 * sector's selected flag when its switch is tapped. It uses the same row layout as the sector
 * list. Because the list is stored rather than copied, the flags set here are seen by whoever
 * holds it, including through getmList.
 */
package com.jalnelin.geobiz.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.model.GetSectors;

import java.util.ArrayList;

public class ServiceUserListAdapter extends RecyclerView.Adapter<ServiceUserListAdapter.myViewHolder> {

    ArrayList<GetSectors> mArrayListGetSectors = new ArrayList<>();
    public Context mContext;

    public interface ItemClickListener {
        void onItemClick(GetSectors getSectors);

    }

    public ServiceUserListAdapter(Context mContext, ArrayList<GetSectors> list) {
        this.mContext = mContext;
        this.mArrayListGetSectors = list;
    }

    @Override
    public ServiceUserListAdapter.myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sector_list, parent, false);
        return new myViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final myViewHolder holder, final int i) {

        // Null and empty titles both show as blank text, clearing any name a recycled row still
        // carries.
        if (mArrayListGetSectors.get(i).getTitle() != null && !TextUtils.isEmpty(mArrayListGetSectors.get(i).getTitle())) {
            holder.mTextViewSectorName.setText(mArrayListGetSectors.get(i).getTitle());
        } else {
            holder.mTextViewSectorName.setText("");
        }

        // The tap handler reads the bound index back from the switch's tag; the tag and i are set
        // in this same bind, so both refer to the same sector.
        holder.mRelativeLayoutToggle.setTag(i);

        // The drawable is chosen from the flag on every bind, so a recycled row shows its new
        // sector's state.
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
                // Writes the negation of the current flag; a sector that was off turns on.
                mArrayListGetSectors.get(i).setSelected(!mGetSectors.isSelected());

                try {
                    // Rebinds just this row so the new drawable appears. If this throws, for
                    // instance during a layout pass, notifyDataSetChanged redraws all rows.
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
        // Ids equal indexes, so a row's id changes when items are inserted or removed before it.
        return position;
    }

    public ArrayList<GetSectors> getmList() {
        return mArrayListGetSectors;
    }

    public class myViewHolder extends RecyclerView.ViewHolder {

        TextView mTextViewSectorName;
        RelativeLayout mRelativeLayoutToggle;
        LinearLayout mainLL;

        public myViewHolder(View view) {
            super(view);
            mTextViewSectorName = view.findViewById(R.id.row_tv_secor_name);
            mRelativeLayoutToggle = view.findViewById(R.id.row_rv_toggle);
            mainLL = view.findViewById(R.id.mainLL);
        }
    }
}
