/*
 * Tests WizardActivity's drive-selection step under Robolectric: the start button opens the system
 * folder picker, pick answers it, and the tests expect a tree that is not the drive root to bring
 * up a "Select USB Drive" dialog. Picking the drive root instead moves the pager to its last page.
 * The Phone helper prepares the mounted volumes and tree URIs, and MainActivity.DEVICE_ID is set
 * before the wizard is built.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.android.externalstorage.ExternalStorageProvider;
import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.app.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    /**
     * Takes the intent the wizard last started for a result, checks that it is a document-tree
     * picker, and returns RESULT_OK with the tree and read/write grant flags, then idles the
     * looper so the wizard handles it. If no picker was started, reading .intent throws a
     * NullPointerException.
     */
    private static void pick(WizardActivity wizard, Uri tree) {
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickingTheDriveRootMovesToTheLastPageWhichFinishesWithResultOne() throws Exception {
        Phone phone = new Phone().attach(Environment.MEDIA_MOUNTED);
        Phone.file(phone.drive, "Holiday/beach.jpg", 1);
        // No USB permission flow runs here, so the static id is set directly before the wizard is
        // built.
        MainActivity.DEVICE_ID = "12345678";
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ViewPager pager = wizard.findViewById(R.id.view_pager_wizard_activity);
        Button start = wizard.findViewById(R.id.start_button_view_pager_layout);

        start.performClick();
        // This is a tree at the Holiday folder rather than the drive root, so the pager is
        // expected to stay on page 0.
        pick(wizard, DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, Phone.UUID + ":Holiday"));
        assertEquals(0, pager.getCurrentItem());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select USB Drive", shadowOf(again).getTitle().toString());

        // The dialog's positive button is expected to open the picker again, and the following
        // pick needs that started intent.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pick(wizard, phone.driveTree);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Let's Start Backup", start.getText().toString());

        start.performClick();
        assertTrue(wizard.isFinishing());
        // Result code 1 is RESULT_FIRST_USER, which is distinct from RESULT_OK (-1).
        assertEquals(1, shadowOf(wizard).getResultCode());
    }

    @Test
    public void withASecondRemovableVolumeOnePickGetsOneAnswer() throws Exception {
        Phone phone = new Phone().attach(Environment.MEDIA_MOUNTED);
        StorageManager storage = (StorageManager) phone.app.getSystemService(Context.STORAGE_SERVICE);
        // Adds a second mounted removable volume, "SD card", so the test can check that one wrong
        // pick still shows only one dialog.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:8,17", phone.gallery, "SD card",
                UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("5678-EF01").build());
        MainActivity.DEVICE_ID = "12345678";
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ViewPager pager = wizard.findViewById(R.id.view_pager_wizard_activity);
        wizard.findViewById(R.id.start_button_view_pager_layout).performClick();

        pick(wizard, DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, Phone.UUID + ":Holiday"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pick(wizard, phone.driveTree);

        assertEquals(1, pager.getCurrentItem());
        // getShownDialogs accumulates over the whole test, so a count still at 1 means the
        // drive-root pick showed no new dialog; the null below shows that no further picker was
        // started.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(wizard).getNextStartedActivityForResult());
    }
}
