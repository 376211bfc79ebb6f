package com.rentavan.clevx.otg.android.model;

/**
 * The subscription record that the purchase-verification server returns with its status.
 */
public class SubscriptionPurchase {

    private String orderId;
    private String startTimeMillis;
    private String expiryTimeMillis;
    private boolean autoRenewing;
    private int paymentState;
}
