/*
 * Binds offer records from a caller-owned list to list-view rows, inflating each row once and
 * caching its child views in a holder kept on the row's tag. The row count is captured at
 * construction and refreshed only in notifyDataSetChanged, so a caller can append to the list
 * freely and then call notifyDataSetChanged to publish the new size. Only rows whose offer_view
 * value is zero get their thumbnail, texts and install action bound. The install action opens a
 * tracking URL built from the row's offer ID.
 */
package com.sybenex.sdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sybenex.sdk.R;
import com.sybenex.sdk.getset.TempOfferWallGetSet;
import com.sybenex.sdk.imageloader.ImageLoader;
import com.sybenex.sdk.utils.Utils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class OfferWallListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    private ArrayList<TempOfferWallGetSet> tempOfferWallGetSet;
    // A page's rows are added to the shared list while they are still being judged; the list
    // view is shown them only at notifyDataSetChanged, or its next layout throws.
    private int count;

    ImageLoader imageLoader;

    /**
     * Keeps a reference to the caller's list rather than a copy, so getItem and getView see later
     * additions at once, while getCount still reports the size taken here.
     */
    public OfferWallListAdapter(Context context, ArrayList<TempOfferWallGetSet> tempOfferWallGetSet) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.tempOfferWallGetSet = tempOfferWallGetSet;
        count = tempOfferWallGetSet.size();
    }

    /**
     * Cached on each inflated row through setTag, so a recycled row skips the findViewById lookups
     * and reuses the same ImageLoader.
     */
    private class ViewHolder {
        RoundedImageView img_offer_icon;
        TextView txt_offer_name,txt_offer_category,txt_offer_size;
        Button btn_offer_install;
        ImageLoader imageLoader;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.offer_view_cell, null);

            holder = new ViewHolder();

            holder.img_offer_icon = rowView.findViewById(R.id.img_offer_icon);

            // One loader per inflated row, not per bind, so recycling a row keeps its loader.
            holder.imageLoader = new ImageLoader(context.getApplicationContext());

            holder.txt_offer_name = rowView.findViewById(R.id.txt_offer_name);
            holder.txt_offer_category = rowView.findViewById(R.id.txt_offer_category);
            holder.txt_offer_size = rowView.findViewById(R.id.txt_offer_size);
            holder.btn_offer_install = rowView.findViewById(R.id.btn_offer_install);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // For any offer_view other than zero the row's views are left as they are.
        if(tempOfferWallGetSet.get(position).getOffer_view() == 0) {
            holder.imageLoader.DisplayImage(tempOfferWallGetSet.get(position).getOffer_thumbnail(),
                    holder.img_offer_icon);
            holder.txt_offer_name.setText(tempOfferWallGetSet.get(position).getOffer_name());
            holder.txt_offer_category.setText(tempOfferWallGetSet.get(position).getOffer_category());
            holder.txt_offer_size.setText(tempOfferWallGetSet.get(position).getOffer_size());
            // The listener is replaced on every bind so it captures this row's position. The offer
            // is read from the list at click time, so the click uses whatever item sits at that
            // position when tapped.
            holder.btn_offer_install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "***" in the tracking template is the offer id placeholder
                    String trackUrl = Utils.TRACKING_URL.replace("***", tempOfferWallGetSet.get(position).getOffer_ID());
                    // For a template "A***B" and offer ID 42 this gives "A42B" followed by the
                    // affiliate ID.
                    trackUrl = trackUrl + Utils.AFFILIATE_ID;
                    // The context may not be an activity, and starting an activity from a
                    // non-activity context without FLAG_ACTIVITY_NEW_TASK throws.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(trackUrl)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The size is refreshed before observers are told, so the list view's next getCount
        // already returns it.
        count = tempOfferWallGetSet.size();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return tempOfferWallGetSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable when items shift.
        return position;
    }
}
