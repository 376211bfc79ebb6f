/*
 * Lists subscription products from a PlayStoreBilling helper and starts a purchase flow when one
 * is tapped. A new helper is built on every onStart. When its setup callback fires, products are
 * queried only if the "isSubscribed" preference is false, and the result refills the shared item
 * list on the UI thread. A completed purchase sets that preference, opens MainActivity with this
 * activity's intent action and data, and finishes.
 */
package com.rentavan.clevx.otg.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.OnSubscriptionSelection;
import com.rentavan.clevx.otg.android.adapter.SubscriptionAdapter;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.utils.OnQueryAvailableSubscriptions;
import com.rentavan.clevx.otg.android.utils.PlayStoreBilling;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends AppCompatActivity {


    private PlayStoreBilling billing;

    private RecyclerView recyclerView;

    private SubscriptionAdapter itemAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<ProductDetails> itemList;


    public SubscriptionActivity() {
        itemList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_subscription);

        recyclerView = findViewById(R.id.recycleViewSub);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built here but attached only when products arrive, so the list stays empty until then.
        itemAdapter = new SubscriptionAdapter(itemList, new OnSubscriptionSelection() {
            @Override
            public void onSelect(int position) {
                // Uses whatever helper the billing field holds at tap time, which each onStart
                // replaces.
                billing.launchSubscriptionPurchaseFlow(itemList.get(position), SubscriptionActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every start, discarding the previous helper reference.
        billing = new PlayStoreBilling(this, new OnSubscriptionSetupFinished() {
            @Override
            public void onSetupFinished() {
                if (!Preferences.getInstance(SubscriptionActivity.this).getBooleanValue("isSubscribed")) {
                    billing.queryAvailableSubscriptions(new OnQueryAvailableSubscriptions() {
                        @Override
                        public void onAvailableSubscriptions(List<ProductDetails> productDetails) {
                            // The list and views are changed only on the UI thread, so the
                            // callback posts its work there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    itemList.clear();
                                    itemList.addAll(productDetails);
                                    Log.e("TAG", "onAvailableSubscriptions: " + itemList.size() );
                                    recyclerView.setAdapter(itemAdapter);
                                    itemAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onPurchaseComplete() {
                Preferences.getInstance(SubscriptionActivity.this).setBooleanValue("isSubscribed", true);
                Intent i = new Intent(SubscriptionActivity.this, MainActivity.class);
                // Forwards the launch action and data, so MainActivity gets the request that
                // opened this screen.
                i.setAction(getIntent().getAction());
                i.setData(getIntent().getData());
                startActivity(i);
                finish();
            }
        });
    }
}
