/*
 * Callbacks for billing setup being ready and a finished purchase.
 */
package com.rentavan.clevx.otg.android.app;

public interface OnSubscriptionSetupFinished {
    void onSetupFinished();
    void onPurchaseComplete();
}
