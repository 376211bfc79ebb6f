/*
 * Bottom sheet that lists subscription products and has a button starting the purchase flow for
 * the first one. The caller must supply billing through setBilling. It must call setItemList only
 * after onCreateView has run, since setItemList writes to the inflated views and attaches the
 * adapter.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.OnSubscriptionSelection;
import com.rentavan.clevx.otg.android.adapter.SubscriptionAdapter;
import com.rentavan.clevx.otg.android.utils.PlayStoreBilling;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionBottomSheetFragment extends BottomSheetDialogFragment {


    private SubscriptionAdapter itemAdapter;
    private List<ProductDetails> itemList = new ArrayList<>();
    private RecyclerView recyclerView;
    private PlayStoreBilling billing;
    LinearLayout freeLinearLayout;
    TextView freeTitleTextView, freePriceTextView, buttonTextView;
    CardView buttonCardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.subscription_bottom_sheet_layout, container, false);

        recyclerView = rootView.findViewById(R.id.recycleViewSub);
        freeLinearLayout = rootView.findViewById(R.id.ll_free);
        freeTitleTextView = rootView.findViewById(R.id.freeTitle);
        freePriceTextView = rootView.findViewById(R.id.freePrice);
        buttonCardView = rootView.findViewById(R.id.cardViewButton);
        buttonTextView = rootView.findViewById(R.id.buttonTextView);
        // Needs billing to be set and itemList to be non-empty; the click always buys the first
        // product in the list.
        buttonCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billing.launchSubscriptionPurchaseFlow(itemList.get(0), getActivity());
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter wraps this itemList object, so setItemList refills the same list rather than
        // replacing it.
        itemAdapter = new SubscriptionAdapter(itemList, new OnSubscriptionSelection() {
            @Override
            public void onSelect(int position) {

            }
        });

        return rootView;
    }

    public void setBilling(PlayStoreBilling billing) {
        this.billing = billing;
    }

    public void setItemList(List<ProductDetails> itemList) {
        // Checks the first offer of the first product. With at most one pricing phase, the free
        // price is hidden and the title and button switch to plain subscription wording.
        if (itemList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() <= 1) {
            freePriceTextView.setVisibility(View.GONE);
            freeTitleTextView.setText("Subscription");
            buttonTextView.setText("Continue");
        } else {

            // Otherwise the second phase's formatted price keeps only its non-numeric characters
            // and gets "0.00" appended, so "$4.99" becomes "$0.00".
            freePriceTextView.setText(itemList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice().replaceAll("[\\d.,]", "") + "0.00");
        }
        this.itemList.clear();
        this.itemList.addAll(itemList);
        // The adapter is attached here rather than in onCreateView, so the list shows nothing
        // until products arrive.
        recyclerView.setAdapter(itemAdapter);
        itemAdapter.notifyDataSetChanged();
    }
}
