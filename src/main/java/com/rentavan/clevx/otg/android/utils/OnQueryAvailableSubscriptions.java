/*
 * Callback that receives the product details list when a subscription query succeeds.
 */
package com.rentavan.clevx.otg.android.utils;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public abstract class OnQueryAvailableSubscriptions {
    public abstract void onAvailableSubscriptions(List<ProductDetails> productDetailsList);
}
