/*
 * Checks the subscription gate end to end under Robolectric: MainActivity and SubscriptionActivity
 * run against the in-package billing client, which answers every purchase flow as unavailable and
 * reports only the purchases a test adds through TestBilling. Each test resets static state,
 * builds an activity, then idles the main looper so the billing callbacks posted to the main
 * handler run before anything is asserted. Results are read from the "isSubscribed" preference,
 * the bottom-sheet fragment, MainActivity.DEVICE_ID and the intents recorded by the shadows.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;
import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.app.SubscriptionActivity;
import com.rentavan.clevx.otg.android.app.fragment.SubscriptionBottomSheetFragment;
import com.rentavan.clevx.otg.android.content.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * With this shadow, requestPermission fires its PendingIntent at once, with
 * EXTRA_PERMISSION_GRANTED taken from hasPermission, so a USB permission request completes inside
 * the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.UsbManagerWithPermissionDialog.class)
public class SubscriptionTest {

    @Before
    public void setUp() throws Exception {
        // Preferences, SummaryFragment, the billing test state, the CopyService flags and
        // DEVICE_ID are static and outlive each test's application; without this reset, one test's
        // stored flag or purchase would change the next test.
        TestSupport.reset();
    }

    /**
     * Returns the first SubscriptionBottomSheetFragment attached to the activity, or null when
     * none is attached; the paid test uses null to show the sheet was dismissed.
     */
    private static SubscriptionBottomSheetFragment sheet(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubscriptionBottomSheetFragment) return (SubscriptionBottomSheetFragment) f;
        }
        return null;
    }

    @Test
    public void unpaidSheetButtonStartsThePurchaseFlowAndTheSheetStays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the billing connection and query callbacks, which the client posts rather than
        // calling directly; the sheet lookup below expects them to have run.
        ShadowLooper.idleMainLooper();
        SubscriptionBottomSheetFragment sheet = sheet(activity);

        // The tap should launch a billing flow; the client records its params and posts
        // BILLING_UNAVAILABLE, so the expected outcome is an unchanged unpaid state with the sheet
        // still added.
        sheet.getView().findViewById(R.id.cardViewButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("offer-12m-free-trial", TestBilling.lastLaunchedOfferToken());
        assertTrue(sheet.isAdded());
        assertFalse(Preferences.getInstance(activity).getBooleanValue("isSubscribed"));

        // A plan with a single pricing phase has no free price.
        sheet.setItemList(Collections.singletonList(TestBilling.product("{\"productId\":\"p\",\"type\":\"subs\","
                + "\"name\":\"Plan\",\"offers\":[{\"offerToken\":\"t\",\"pricingPhases\":[{\"formattedPrice\":\"$5.00\","
                + "\"priceAmountMicros\":5000000,\"billingPeriod\":\"P1Y\"}]}]}")));
        // These checks follow setItemList without idling the looper, so they hold only if the
        // sheet rebinds its views synchronously.
        View root = sheet.getView();
        assertEquals("Subscription", ((TextView) root.findViewById(R.id.freeTitle)).getText().toString());
        assertEquals("Continue", ((TextView) root.findViewById(R.id.buttonTextView)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.freePrice).getVisibility());
    }

    @Test
    public void paidStartStoresTheFlagDismissesTheSheetAndAsksForUsbPermission() throws Exception {
        // This must come before the activity is built: queryPurchasesAsync copies the held
        // purchases when it is called, so a purchase added later is invisible to that query.
        TestBilling.addPurchase("com.photosaver.iap.12m");
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice drive = TestSupport.drive(1234, 5678);
        shadowOf(usbManager).addOrUpdateUsbDevice(drive, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(Preferences.getInstance(activity).getBooleanValue("isSubscribed"));
        assertNull(sheet(activity));
        // The expected id joins the attached drive's vendor id 1234 and product id 5678 into
        // "12345678".
        assertEquals("12345678", MainActivity.DEVICE_ID);
    }

    @Test
    public void lapsedSubscriptionClearsTheFlagAndRestartsTheActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // A stored flag with no held purchase models a lapsed subscription, because the purchase
        // query returns an empty list.
        Preferences.getInstance(context).setBooleanValue("isSubscribed", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(Preferences.getInstance(activity).getBooleanValue("isSubscribed"));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void subscriptionScreenListsPlansStartsTheFlowOnTapAndOpensMainWhenPaid() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class)
                .setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED).setData(Uri.parse("usb://drive"));
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView plans = activity.findViewById(R.id.recycleViewSub);
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition would return null.
        plans.measure(0, 0);
        plans.layout(0, 0, 1000, 1000);
        assertEquals(1, plans.getAdapter().getItemCount());

        plans.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("offer-12m-free-trial", TestBilling.lastLaunchedOfferToken());
        assertFalse(activity.isFinishing());

        TestBilling.addPurchase("com.photosaver.iap.12m");
        // A second activity built from the same launch intent queries purchases again and now sees
        // the purchase; its started intent is read from the application's shadow because this
        // activity is not kept.
        Robolectric.buildActivity(SubscriptionActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, main.getAction());
        assertEquals(Uri.parse("usb://drive"), main.getData());
        assertTrue(Preferences.getInstance(activity).getBooleanValue("isSubscribed"));
    }
}
