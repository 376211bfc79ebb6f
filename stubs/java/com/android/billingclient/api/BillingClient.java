/*
 * Stand-in for the Play billing library (not run here: no store, no account). It answers unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once, serves the products of billing-catalogue.json, and holds no purchase: a
 * purchase flow charges nobody and reports BILLING_UNAVAILABLE. Only test code, in this package,
 * can put a purchase into HELD_PURCHASES.
 */
public class BillingClient {
    static final String CATALOGUE = "/billing-catalogue.json";
    static final List<Purchase> HELD_PURCHASES = new ArrayList<>();
    static BillingFlowParams lastLaunchedFlow;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK on the next main-looper turn without binding to any service, unlike the real
        // client, which first connects to the Play Store.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        int code = BillingResponseCode.OK;
        try {
            JSONArray catalogue = new JSONArray(readCatalogue());
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject entry = catalogue.getJSONObject(i);
                    if (entry.getString("productId").equals(product.productId)
                            && entry.getString("type").equals(product.productType)) {
                        found.add(new ProductDetails(entry));
                    }
                }
            }
        } catch (Exception e) {
            code = BillingResponseCode.ERROR;
        }
        int responseCode = code;
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(responseCode), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(HELD_PURCHASES);
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    /**
     * Shows no purchase screen: it stores the params in lastLaunchedFlow and always answers
     * BILLING_UNAVAILABLE, both as the return value and posted to onPurchasesUpdated with a null
     * list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastLaunchedFlow = params;
        BillingResult unavailable = result(BillingResponseCode.BILLING_UNAVAILABLE);
        mainHandler.post(() -> listener.onPurchasesUpdated(unavailable, null));
        return unavailable;
    }

    /**
     * Answers OK for any token without checking that a purchase exists.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "No store on this device");
    }

    private static String readCatalogue() throws Exception {
        try (InputStream in = BillingClient.class.getResourceAsStream(CATALOGUE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The params are ignored, and build never checks that pending purchases were enabled,
         * which the real builder requires.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }
}
