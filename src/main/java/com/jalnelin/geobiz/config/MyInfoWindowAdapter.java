/*
 * Supplies marker info-window contents for Google Maps from one view that is inflated once and
 * reused for every marker. Because getInfoWindow returns null, the map keeps its default frame and
 * uses getInfoContents for the body. Each marker's snippet holds connection text, which parseModel
 * turns into a model so its distance can be shown in miles. The parsed model is stored in a field
 * that each call overwrites.
 */
package com.jalnelin.geobiz.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.model.GetConnections;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    ItemClickListener mItemClickListener;
    GetConnections.GetConnectionsModel mGetConnectionsModel;
    private final View myContentsView;
    LayoutInflater inflater;
    Context mContext;

    public MyInfoWindowAdapter(Context context, ItemClickListener mItemClickListener) {
        this.mContext = context;
        this.mItemClickListener = mItemClickListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent because the map, not a layout, displays it.
        myContentsView = inflater.inflate(R.layout.custom_info_snippet_marker, null);
    }

    @Override
    public View getInfoContents(Marker marker) {

        TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.title));
        tvTitle.setText(marker.getTitle());
        TextView tvSnippet = ((TextView) myContentsView.findViewById(R.id.snippet));
        mGetConnectionsModel = GetConnections.GetConnectionsModel.parseModel(marker.getSnippet());
        // If getDistance gives 2.5, the snippet line reads "2.5 miles".
        tvSnippet.setText(mGetConnectionsModel.getDistance() + " miles");


        ImageView iv = (ImageView) myContentsView.findViewById(R.id.snippet_image_email);
        return myContentsView;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Callback type through which a caller receives a connection model.
     */
    public interface ItemClickListener {
        void onItemClick(GetConnections.GetConnectionsModel model);
    }

}
