/*
 * Connects to the Play Billing client to check for an active subscription and to run the
 * subscription purchase flow. Once setup succeeds it starts a query for owned subscriptions and
 * calls onSetupFinished without waiting for that query. queryAvailableSubscriptions fetches the
 * single subscription product, whose details feed launchSubscriptionPurchaseFlow. Each purchased
 * update is posted with Volley to a verification server, and only a "valid" reply leads to
 * acknowledging the purchase and calling onPurchaseComplete. The isSubscribed field and the stored
 * "isSubscribed" preference hold the result, and a subscription found missing after being stored
 * restarts the activity.
 */
package com.rentavan.clevx.otg.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.rentavan.clevx.otg.android.app.OnSubscriptionSetupFinished;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.ResponseStatus;
import com.rentavan.clevx.otg.android.model.SubscriptionPurchase;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBilling {

    private static final String TAG = "PlayStoreBilling";
    OnSubscriptionSetupFinished onSubscriptionSetupFinished;

    /**
     * Shown while a purchase is being verified. The field keeps only the most recently created
     * dialog, and that is the one the response callbacks dismiss.
     */
    ProgressDialog dialog;
    /**
     * Set true by queryPurchases when it finds a PURCHASED subscription. Nothing here sets it back
     * to false, so later queries cannot clear it.
     */
    public boolean isSubscribed = false;

    private BillingClient billingClient;
    public PlayStoreBilling(Activity mContext, OnSubscriptionSetupFinished onSubscriptionSetupFinished) {

        this.onSubscriptionSetupFinished = onSubscriptionSetupFinished;

        // The purchases listener below receives the results of launchBillingFlow. Pending
        // purchases are enabled for one-time products.
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases(
                        PendingPurchasesParams
                                .newBuilder()
                                .enableOneTimeProducts()
                                .build())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // Only an OK result with a non-null list is verified, one purchase at a
                        // time. verifyValidSignature skips any purchase not in the PURCHASED
                        // state, such as a pending one.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            Log.e(TAG, "onPurchasesUpdated ==>>>>>>>> " + list.size() );
                            for (Purchase purchase : list) {
                                verifyValidSignature(purchase, mContext);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ) {
                            Log.e(TAG, "onPurchasesUpdated ==>>>>>>>> ERROR ===>>>> " + billingResult.getResponseCode() );
                        } else {
                            Log.e(TAG, "onPurchasesUpdated ==>>>>>>>> OTHER ERROR ===>>>> " + billingResult.getResponseCode() );
                        }
                    }
                })
                .build();

        //you can connect with the google play by the following code.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result does anything. Other codes, like a disconnect, are just
                // logged, and onSetupFinished is not called.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "onBillingSetupFinished ==>>>>>>>> " + billingResult.getResponseCode() );
                    // The BillingClient is ready.
                    // query purchases here.
                    queryPurchases(mContext);
                    // queryPurchases is asynchronous, so this runs before its result arrives, and
                    // isSubscribed may still be false here.
                    onSubscriptionSetupFinished.onSetupFinished();

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "==>>>>>>>> onBillingServiceDisconnected ==>>>>>>>> " );
            }
        });
    }

    /**
     * Asks for the details of one subscription product. The callback fires only on an OK result
     * with a non-null list; otherwise only the response code is logged.
     */
    public void queryAvailableSubscriptions(OnQueryAvailableSubscriptions onQueryAvailableSubscriptions) {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // adding all subscriptions/one time purchases /... product Id's and product types.
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.photosaver.iap.12m")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {

                            Log.e(TAG, "onProductDetailsResponse: ====>>>>> " + productDetailsList.size());
                            onQueryAvailableSubscriptions.onAvailableSubscriptions(productDetailsList);

                        } else {
                            // Handle the error
                            Log.e(TAG, "onProductDetailsResponse: ====>>>>> " + billingResult.getResponseCode());
                        }
                    }
                }
        );
    }

    /**
     * Uses the first offer's token, so productDetails must be a subscription product with at least
     * one offer, as returned by queryAvailableSubscriptions. The returned result is only logged;
     * the purchase outcome arrives later in onPurchasesUpdated.
     */
    public void launchSubscriptionPurchaseFlow(ProductDetails productDetails, Activity mContext) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        Log.e(TAG, "launchSubscriptionPurchaseFlow: ===>>>>> 1");
        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)

                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                        .build());
        Log.e(TAG, "launchSubscriptionPurchaseFlow: ===>>>>> 2");
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult result = billingClient.launchBillingFlow(mContext, billingFlowParams);
        Log.e(TAG, "launchSubscriptionPurchaseFlow: ===>>>>> " +result.getResponseCode());
    }

    /**
     * Returns false only when the purchase is not PURCHASED. True means the verification request
     * was queued, not that the server accepted it. The dialog is non-cancelable and is shown only
     * if the activity is not finishing. The body sent is a JSON object holding the purchase token.
     */
    public boolean verifyValidSignature(final Purchase purchase, Activity activity) {
        if (!(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
            return false;
        }

        dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setMessage("Please wait! This may take a moment.");
        if (!activity.isFinishing()) {
            dialog.show();
        }
        Log.e(TAG, "verifyValidSignature: " + purchase.getOrderId());
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("purchaseToken",  purchase.getPurchaseToken());
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        // Built once and returned by getBody, where getBytes uses the platform default charset,
        // which is UTF-8 on Android.
        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://purchase-verify.example/app/verify_purchase.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Lenient mode lets one reader yield several top-level JSON values in a row. The
                // first value is read as SubscriptionPurchase and the next as ResponseStatus, so
                // the status has to be the reply's second value.
                Gson gson = new Gson();
                JsonReader jsonReader = new JsonReader(new StringReader(response));
                jsonReader.setLenient(true);
                SubscriptionPurchase subscriptionPurchase = gson.fromJson(jsonReader, SubscriptionPurchase.class);
                ResponseStatus responseStatus = gson.fromJson(jsonReader, ResponseStatus.class);
                Log.e(TAG, "onResponse: " + response);
                // Any status other than "valid", in any letter case, ends here without reporting
                // completion.
                if (responseStatus.getStatus().equalsIgnoreCase("valid")) {

                    // An unacknowledged purchase is acknowledged first, and completion is reported
                    // only if that returns OK. An already acknowledged purchase completes at once.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    dialog.dismiss();
                                    onSubscriptionSetupFinished.onPurchaseComplete();
                                }

                            }
                        });

                    } else {
                        dialog.dismiss();
                        onSubscriptionSetupFinished.onPurchaseComplete();
                    }


                }
            }
        }, new Response.ErrorListener() {
            // A network or server error is only logged; nothing is reported to
            // onSubscriptionSetupFinished.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error.getMessage());

            }
        }) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };


        requestQueue.add(stringRequest);


        return true;
    }

    /**
     * Lists owned subscriptions and stops at the first PURCHASED one. If one is found, the
     * preference is set true and onPurchaseComplete runs. Otherwise the activity is restarted only
     * when the stored flag was true. Example: stored true and no purchased subscription gives a
     * stored false plus a relaunch; stored false only logs.
     */
    public void queryPurchases(Activity mContext) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        Log.e(TAG, "onQueryPurchasesResponse: " + purchases.size() );
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                Log.e(TAG, "onQueryPurchasesResponse: " + purchase.getProducts());
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // The subscription with the given SKU is active
                                    isSubscribed = true;
                                    break;
                                }
                            }
                            if(isSubscribed){
                                Preferences.getInstance(mContext).setBooleanValue("isSubscribed", true);
                                onSubscriptionSetupFinished.onPurchaseComplete();
                                Log.e("Subscription Status", "Subscription is active");
                            } else {
                                // The activity restarts by finishing itself and starting the
                                // intent it was launched with, so it runs again with the cleared
                                // flag.
                                if(Preferences.getInstance(mContext).getBooleanValue("isSubscribed")){
                                    // Subscription lapsed: reset the flag and restart the activity
                                    Preferences.getInstance(mContext).setBooleanValue("isSubscribed", false);
                                    Intent intent = mContext.getIntent();
                                    mContext.finish();
                                    mContext.startActivity(intent);
                                }

                                Log.e("Subscription Status", "Subscription is inactive");
                            }
                        } else {
                            Log.e("Subscription Status", "Error querying purchases: " + billingResult.getDebugMessage());
                        }
                    }
                }
        );
    }
}
