package com.rentavan.clevx.otg.android.model;

/**
 * The purchase-verification server's answer: "valid" when the purchase token checks out.
 */
public class ResponseStatus {

    private String status;

    public String getStatus() {
        return status;
    }
}
