/*
 * Runs the copy in both directions through the app's own screens and service, with Phone playing
 * the system's part. Each test reaches choose-source and taps a direction. Phone then creates and
 * starts the service the app asked for, and the test waits for the INTERRUPTED screen that closes
 * a copy. Checks cover bytes and folders on the target, the summary rows per album, the overwrite
 * dialog on name conflicts, the stop button, a detach mid-copy and a working screen rebuilt from
 * saved state. The copy runs off the main thread, so each wait pumps the main looper until a
 * screen or dialog shows.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.app.fragment.WorkingFragment;
import com.rentavan.clevx.otg.android.content.DetachReciver;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.UsbManagerWithPermissionDialog.class)
public class CopyServiceTest {

    /**
     * getView() is null for a fragment whose view is not built, so call this only on a fragment
     * that is showing.
     */
    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Reads the summary list of the INTERRUPTED screen; that fragment must exist and have its
     * view, or this throws a NullPointerException.
     */
    static List<String> summaryRows(MainActivity activity) {
        ListView list = Phone.fragment(activity, "INTERRUPTED").getView().findViewById(R.id.list_item);
        List<String> rows = new ArrayList<>();
        // Items are cast to String, so the adapter must hold strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        // Sorted by String order so the asserts do not depend on the order the albums were copied
        // in; "1/…" sorts before "2/…".
        java.util.Collections.sort(rows);
        return rows;
    }

    @Test
    public void backUpCopiesThePhonesNewMediaIntoAlbumFoldersOnTheDrive() throws Exception {
        Phone phone = new Phone();
        // The File is kept so its bytes can be compared with the copy on the drive.
        File photo = Phone.file(phone.gallery, "DCIM/Camera/IMG_1.jpg", 1);
        Phone.file(phone.gallery, "DCIM/Camera/IMG_2.jpg", 2);
        Phone.file(phone.gallery, "DCIM/Camera/VID_1.mp4", 2);
        Phone.file(phone.gallery, "Pictures/Trip/boat.jpg", 2);
        // A drive-only file, which a copy to the drive leaves alone.
        Phone.file(phone.drive, "Holiday/beach.jpg", 9);
        MainActivity activity = phone.chooseSource();

        // Registered before the tap so that no name broadcast during the copy is missed.
        List<String> shown = phone.workingScreenTexts();
        Phone.fragment(activity, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_usb).performClick();
        // The tap only asks for the service to start; under Robolectric nothing runs it until this
        // call builds and starts it.
        phone.runStartedService();
        Phone.runUntil(() -> Phone.fragment(activity, "INTERRUPTED") != null);

        // Four names in the order they were broadcast; beach.jpg is absent because only the
        // phone's media goes to the drive.
        assertEquals(List.of("boat.jpg", "IMG_1.jpg", "IMG_2.jpg", "VID_1.mp4"), shown);
        // The target folder is Backup plus the file's parent folder name: DCIM/Camera/IMG_1.jpg
        // goes to Backup/Camera/IMG_1.jpg and Pictures/Trip/boat.jpg to Backup/Trip/boat.jpg.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(phone.drive, "Backup/Camera/IMG_1.jpg").toPath()));
        assertTrue(new File(phone.drive, "Backup/Camera/VID_1.mp4").isFile());
        assertTrue(new File(phone.drive, "Backup/Trip/boat.jpg").isFile());
        // One row per album and media kind: Camera gave 2 images and 1 video, Trip 1 image, and a
        // count of 1 uses the singular word.
        assertEquals(List.of("1/123image from Trip", "1/123video from Camera", "2/123images from Camera"),
                summaryRows(activity));

        // This tap starts the system screen for the drive's root, whose Uri ends with the volume
        // UUID.
        Phone.fragment(activity, "INTERRUPTED").getView().findViewById(R.id.tv_guid).performClick();
        Intent eject = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.provider.action.DOCUMENT_ROOT_SETTINGS", eject.getAction());
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/root/" + Phone.UUID), eject.getData());

        // Going back rescans; every phone file now has its name on the drive, so the phone side
        // lacks nothing.
        activity.onBackPressed();
        Phone.runUntil(() -> Phone.fragment(activity, "CHOOSING_SOURCE") != null);
        assertEquals("On the phone, not on the drive: 0 photos, 0 videos",
                text(Phone.fragment(activity, "CHOOSING_SOURCE"), R.id.text_phone_counts));
    }

    @Test
    public void restoreCopiesTheDrivesMediaThePhoneLacksIntoItsBackupFolder() throws Exception {
        Phone phone = new Phone();
        Phone.file(phone.gallery, "DCIM/Camera/IMG_1.jpg", 1);
        File beach = Phone.file(phone.drive, "Holiday/beach.jpg", 9);
        Phone.file(phone.drive, "Holiday/surf.mp4", 9);
        // IMG_1.jpg is on both sides, so the copy to the phone leaves it out, as the assert on
        // IMG_1.jpg checks.
        Phone.file(phone.drive, "Backup/Camera/IMG_1.jpg", 1);
        MainActivity activity = phone.chooseSource();

        Phone.fragment(activity, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_phone).performClick();
        phone.runStartedService();
        Phone.runUntil(() -> Phone.fragment(activity, "INTERRUPTED") != null);

        // Drive files go into the gallery as Backup/<album>/<name>, with the album taken from the
        // drive folder, here Holiday.
        assertArrayEquals(Files.readAllBytes(beach.toPath()),
                Files.readAllBytes(new File(phone.gallery, "Backup/Holiday/beach.jpg").toPath()));
        assertTrue(new File(phone.gallery, "Backup/Holiday/surf.mp4").isFile());
        assertFalse(new File(phone.gallery, "Backup/Camera/IMG_1.jpg").exists());
        assertEquals(List.of("1/123image from Holiday", "1/123video from Holiday"), summaryRows(activity));
    }

    @Test
    public void aPhotoThatCannotBeReadLeavesNothingOnTheDrive() throws Exception {
        Phone phone = new Phone();
        // Kept so it can be deleted after the scan has listed it.
        File gone = Phone.file(phone.gallery, "DCIM/Camera/IMG_1.jpg", 1);
        Phone.file(phone.gallery, "DCIM/Camera/IMG_2.jpg", 1);
        MainActivity activity = phone.chooseSource();
        // Deleted only after the scan, so the copy is asked for a file it cannot read.
        assertTrue(gone.delete());

        Phone.fragment(activity, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_usb).performClick();
        phone.runStartedService();
        Phone.runUntil(() -> Phone.fragment(activity, "INTERRUPTED") != null);

        // The failed read leaves no file of that name on the drive.
        assertFalse(new File(phone.drive, "Backup/Camera/IMG_1.jpg").exists());
        // Only IMG_2.jpg was copied, hence a single image for Camera.
        assertEquals(List.of("1/123image from Camera"), summaryRows(activity));
    }

    /** The phone's IMG_1..3 and empty leftovers of an earlier copy under the same names on the drive. */
    private static Phone conflicts() throws Exception {
        Phone phone = new Phone();
        for (int i = 1; i <= 3; i++) {
            Phone.file(phone.gallery, "DCIM/Camera/IMG_" + i + ".jpg", 1);
            // Each leftover is created empty, and createNewFile must succeed, so the file was new;
            // a length of 0 later tells a kept leftover from a replaced one.
            File leftover = new File(phone.drive, "Backup/Camera/IMG_" + i + ".jpg");
            leftover.getParentFile().mkdirs();
            assertTrue(leftover.createNewFile());
        }
        return phone;
    }

    /**
     * Waits until the latest alert differs from previous and is not null; passing null waits for
     * the first one. If runUntil gives up, this may return previous.
     */
    private static AlertDialog nextOverwriteDialog(AlertDialog previous) throws InterruptedException {
        Phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNameConflictAsksSkipKeepsTheOldFileAndYesForAllReplacesTheRest() throws Exception {
        Phone phone = conflicts();
        MainActivity activity = phone.chooseSource();
        Phone.fragment(activity, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_usb).performClick();
        phone.runStartedService();

        // The first conflict, on IMG_1.jpg.
        AlertDialog first = nextOverwriteDialog(null);
        assertEquals(activity.getString(R.string.alert_title_copy_file), shadowOf(first).getTitle().toString());
        // The negative button skips this file, so its empty leftover stays.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog second = nextOverwriteDialog(first);
        ((CheckBox) second.findViewById(R.id.checkbox)).setChecked(true);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.runUntil(() -> Phone.fragment(activity, "INTERRUPTED") != null);

        // No third dialog was shown, since the checked Yes covered IMG_3.jpg.
        assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());
        // IMG_1.jpg kept at 0 bytes; IMG_2.jpg and IMG_3.jpg now match the phone's files in
        // length.
        assertEquals(0, new File(phone.drive, "Backup/Camera/IMG_1.jpg").length());
        assertEquals(new File(phone.gallery, "DCIM/Camera/IMG_2.jpg").length(), new File(phone.drive, "Backup/Camera/IMG_2.jpg").length());
        assertEquals(new File(phone.gallery, "DCIM/Camera/IMG_3.jpg").length(), new File(phone.drive, "Backup/Camera/IMG_3.jpg").length());
        // The two replaced files count as copied; the skipped one does not.
        assertEquals(List.of("2/123images from Camera"), summaryRows(activity));
    }

    @Test
    public void theStopButtonEndsTheCopyAndTheSummaryShowsWhatWasCopied() throws Exception {
        Phone phone = conflicts();
        // The one phone file with no leftover on the drive, so it can be copied without any dialog
        // being answered.
        Phone.file(phone.gallery, "DCIM/Camera/A_first.jpg", 1);
        MainActivity activity = phone.chooseSource();
        Phone.fragment(activity, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_usb).performClick();
        ServiceController<CopyService> service = phone.runStartedService();
        // The copy now waits on an overwrite dialog that the test never answers.
        nextOverwriteDialog(null);

        // Stop asks the system to stop the service; Robolectric only records the request, so the
        // test destroys the service itself.
        Phone.fragment(activity, "WORKING").getView().findViewById(R.id.stop_btn_from_phone).performClick();
        assertEquals(CopyService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Phone.runUntil(() -> Phone.fragment(activity, "INTERRUPTED") != null);

        // isFinish stays false when the copy was stopped.
        assertFalse(CopyService.isFinish);
        assertEquals(List.of("1/123image from Camera"), summaryRows(activity));
        // IMG_3.jpg's empty leftover was never replaced.
        assertEquals(0, new File(phone.drive, "Backup/Camera/IMG_3.jpg").length());
    }

    @Test
    public void aWorkingScreenThatTheSystemRecreatesBuildsItsView() throws Exception {
        Phone phone = conflicts();
        // The controller is kept because the lifecycle is driven by hand below.
        ActivityController<MainActivity> controller = phone.chooseSourceController();
        Phone.fragment(controller.get(), "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_usb).performClick();
        // Idling lets the switch to the working screen take effect before the state is saved.
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        // Saves state and tears the activity down, as the system does when it reclaims it.
        controller.saveInstanceState(state).pause().stop().destroy();

        // The new instance gets the old intent, as a system restart would give it.
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class, controller.get().getIntent());
        List<Fragment> built = new ArrayList<>();
        // Registered before setup so the very first view created is recorded.
        recreated.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                built.add(f);
            }
        }, false);
        // setup with the bundle restores the saved fragments through create, start and resume.
        recreated.setup(state);

        // The first view built belongs to the restored working screen.
        assertTrue(built.get(0) instanceof WorkingFragment);
        // Reaching RESUMED shows the rebuilt screen did not break the start.
        assertTrue(recreated.get().getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
    }

    @Test
    public void aDriveDetachedWhileWorkingStopsTheCopyAndTheAppKeepsRunning() throws Exception {
        Phone phone = conflicts();
        ActivityController<MainActivity> controller = phone.chooseSourceController();
        MainActivity activity = controller.get();
        Phone.fragment(activity, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_usb).performClick();
        ServiceController<CopyService> service = phone.runStartedService();
        nextOverwriteDialog(null);

        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is called directly; while the status is working it must not end the app,
        // since the System.exit branch would end the test JVM.
        new DetachReciver().onReceive(phone.app, detached);
        // The activity also gets the detach intent, as it would from the system.
        controller.newIntent(detached);
        assertEquals(CopyService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Phone.runUntil(() -> Phone.fragment(activity, "INTERRUPTED") != null);
        // A second detach after the copy ended must keep the app running too, which the
        // isFinishing check below relies on.
        new DetachReciver().onReceive(phone.app, detached);

        assertEquals(CopyProcessManager.Status.INTERRUPTED, CopyProcessManager.statusStatic);
        assertFalse(activity.isFinishing());
        // Nothing was copied, because the copy was still waiting on the first overwrite dialog.
        assertEquals(List.of(), summaryRows(activity));
    }
}
