/*
 * Lists Play Billing subscription products in a RecyclerView, one row per ProductDetails, and
 * passes a tapped row's adapter position to the OnSubscriptionSelection callback given to the
 * constructor. onCreateViewHolder inflates a row and hands the callback to its ViewHolder, which
 * wires the row click. onBindViewHolder fills the row's title and a yearly price line from the
 * product's first subscription offer.
 */
package com.rentavan.clevx.otg.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.rentavan.clevx.otg.android.R;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {

    /**
     * Stored as given, not copied, so getItemCount and binding read the caller's list directly,
     * and any change to it shows only after the adapter is notified.
     */
    private List<ProductDetails> itemList;
    private OnSubscriptionSelection onSubscriptionSelection;

    public SubscriptionAdapter(List<ProductDetails> itemList, OnSubscriptionSelection onSubscriptionSelection) {
        this.itemList = itemList;
        this.onSubscriptionSelection = onSubscriptionSelection;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View contactView = inflater.inflate(R.layout.layout_subscription_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView, onSubscriptionSelection);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductDetails item = itemList.get(position);
        holder.tvTitleSub.setText(item.getName());
        // A second pricing phase means the first one is the free trial
        if (item.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() > 1){
            // With phases [trial, paid], the second phase's price is shown, for example its
            // formatted price followed by "/year after free trial".
            holder.tvDescSub.setText(item.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/year after free trial");
        } else {
            // With a single phase, that phase's own price is shown with "/year".
            holder.tvDescSub.setText(item.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/year");
        }

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder  {

        public TextView tvTitleSub, tvDescSub;
        public Button btnPriceSub;
        private OnSubscriptionSelection mOnSubscriptionSelection;

        public ViewHolder(View itemView, OnSubscriptionSelection onSubscriptionSelection) {
            super(itemView);
            this.mOnSubscriptionSelection = onSubscriptionSelection;
            tvTitleSub = (TextView) itemView.findViewById(R.id.subtitle);
            tvDescSub = (TextView) itemView.findViewById(R.id.subdesc);
            // getAdapterPosition is read at click time, so the callback gets the row's current
            // position; RecyclerView returns NO_POSITION (-1) while a row is pending removal, and
            // that value is passed on unchanged.
            itemView.setOnClickListener(v -> mOnSubscriptionSelection.onSelect(getAdapterPosition()));

        }


    }
}
