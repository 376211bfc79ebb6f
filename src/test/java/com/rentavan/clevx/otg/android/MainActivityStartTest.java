/*
 * Launches MainActivity without any of Phone's setup and checks that it opens on the IDLE screen
 * with the plan sheet over it, listing one plan shown as a $0.00 free trial.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.app.fragment.IdleFragment;
import com.rentavan.clevx.otg.android.app.fragment.SubscriptionBottomSheetFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsUnpaidOnIdleScreenUnderThePlanSheet() {
        // setup runs create, start and resume; idling then commits the fragment transactions
        // posted during start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("IDLE") instanceof IdleFragment);
        SubscriptionBottomSheetFragment sheet = null;
        // The sheet is found by type over all fragments, not by tag; if several matched, the last
        // one would be kept.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubscriptionBottomSheetFragment) sheet = (SubscriptionBottomSheetFragment) f;
        }
        assertNotNull(sheet);
        android.view.View root = sheet.getView();
        RecyclerView plans = root.findViewById(R.id.recycleViewSub);
        // Exactly one plan row in the list.
        assertEquals(1, plans.getAdapter().getItemCount());
        assertEquals("$0.00", ((TextView) root.findViewById(R.id.freePrice)).getText().toString());
        assertEquals("Free trial", ((TextView) root.findViewById(R.id.freeTitle)).getText().toString());
    }
}
