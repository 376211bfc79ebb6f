/*
 * Callback interface passing the position of a chosen subscription item.
 */
package com.rentavan.clevx.otg.android.adapter;

public interface OnSubscriptionSelection {
    void onSelect(int position);
}
