/*
 * Drives the app from launch and checks where each drive state leads. The first test seeds the
 * phone's gallery and the drive through Phone and hands back the drive tree. It then waits for the
 * scan to reach the choose-source screen and reads how many photos and videos each side lacks. The
 * second test checks that an unmountable drive gets a dialog whose OK ends the activity. The third
 * sends a detach intent while the copy status is idle. Each test builds a new Phone, whose
 * constructor resets the shared test support first.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.app.fragment.ChooseSourceFragment;
import com.rentavan.clevx.otg.android.app.fragment.ScanningFragment;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.UsbManagerWithPermissionDialog.class)
public class ConnectAndScanTest {

    @Test
    public void connectAsksForTheDriveScansAndShowsWhatEachSideLacks() throws Exception {
        Phone phone = new Phone();
        // IMG_1.jpg sits on both sides under different folders, and the counts below treat it as
        // present on both, so matching goes by file name and not by path.
        Phone.file(phone.gallery, "DCIM/Camera/IMG_1.jpg", 0);
        Phone.file(phone.gallery, "DCIM/Camera/IMG_2.jpg", 3);
        Phone.file(phone.gallery, "DCIM/Camera/VID_1.mp4", 20);
        Phone.file(phone.gallery, "Pictures/Screens/shot.png", 60);
        Phone.file(phone.drive, "Backup/Camera/IMG_1.jpg", 0);
        Phone.file(phone.drive, "Holiday/beach.jpg", 90);
        Phone.file(phone.drive, "Holiday/surf.mp4", 90);
        MainActivity activity = phone.attach(Environment.MEDIA_MOUNTED).start();

        phone.grantDriveAccess(activity);
        // The persisted grant must be the exact tree Uri the picker returned, since that grant is
        // how the drive is reached afterwards.
        assertEquals(phone.driveTree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // A one-element array lets the anonymous callback hand the view out, because a captured
        // local must be effectively final.
        TextView[] progress = new TextView[1];
        // Registered before the wait, because the scanning fragment's view is created and left
        // again inside runUntil; the false flag watches only fragments of this manager, not nested
        // ones.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof ScanningFragment) progress[0] = v.findViewById(R.id.txt_progress);
            }
        }, false);
        // runUntil gives up after its rounds without failing, so a screen that never comes shows
        // up as a failure in the asserts below.
        Phone.runUntil(() -> Phone.fragment(activity, "CHOOSING_SOURCE") != null);

        // The scanning view is read after its screen was left, so its text is the last progress
        // value the scan set.
        assertEquals("100%", progress[0].getText().toString());
        Fragment choose = activity.getSupportFragmentManager().findFragmentByTag("CHOOSING_SOURCE");
        assertTrue(choose instanceof ChooseSourceFragment);
        // Phone side lacks IMG_2.jpg and shot.png (2 photos) and VID_1.mp4 (1 video); IMG_1.jpg is
        // on the drive under Backup/Camera, so it does not count.
        assertEquals("On the phone, not on the drive: 2 photos, 1 videos",
                ((TextView) choose.getView().findViewById(R.id.text_phone_counts)).getText().toString());
        // Drive side lacks beach.jpg (1 photo) and surf.mp4 (1 video).
        assertEquals("On the drive, not on the phone: 1 photos, 1 videos",
                ((TextView) choose.getView().findViewById(R.id.text_usb_counts)).getText().toString());
    }

    @Test
    public void unmountableDriveGetsTheUnsupportedDriveDialog() throws Exception {
        // MEDIA_UNMOUNTABLE is given as the drive volume's state; USB device, permission and
        // purchase are set up as for a mounted drive.
        MainActivity activity = new Phone().attach(Environment.MEDIA_UNMOUNTABLE).start();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unsupported Drive", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // The OK button of this dialog is what finishes the activity.
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDriveRemovedWhileIdleLeavesTheStateInWhichTheDetachReceiverEndsTheApp() throws Exception {
        Phone phone = new Phone();
        // No attach here, so no purchase, USB device or storage volumes are added before the
        // launch.
        ActivityController<MainActivity> controller = phone.startController();

        // newIntent hands the detach intent to the running activity, as the system would for a new
        // intent to it.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));

        // Neither WORKING nor INTERRUPTED: DetachReciver takes its System.exit branch, which a test
        // JVM cannot run; the branch that keeps the app running is in CopyServiceTest.
        assertEquals(CopyProcessManager.Status.IDLE, CopyProcessManager.statusStatic);
        // A stop request for CopyService is recorded even though the test never started the
        // service.
        assertEquals(CopyService.class.getName(),
                shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }
}
