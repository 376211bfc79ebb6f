package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Test-only access to the billing stand-in: the one way to make it paid. */
public final class TestBilling {

    public static void reset() {
        BillingClient.HELD_PURCHASES.clear();
        BillingClient.lastLaunchedFlow = null;
    }

    public static void addPurchase(String productId) throws JSONException {
        BillingClient.HELD_PURCHASES.add(new Purchase("{\"orderId\":\"GPA.test\",\"purchaseToken\":\"token-" + productId
                + "\",\"purchaseState\":1,\"acknowledged\":true,\"productIds\":[\"" + productId + "\"]}", "signature"));
    }

    /** The offer token of the last purchase flow launched, or null when none was. */
    public static String lastLaunchedOfferToken() {
        return BillingClient.lastLaunchedFlow == null ? null
                : BillingClient.lastLaunchedFlow.productDetailsParamsList.get(0).offerToken;
    }

    public static ProductDetails product(String json) throws JSONException {
        return new ProductDetails(new JSONObject(json));
    }
}
