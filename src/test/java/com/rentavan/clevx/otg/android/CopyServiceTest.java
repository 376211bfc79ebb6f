package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rentavan.clevx.otg.android.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.UsbManagerWithPermissionDialog.class)
public class CopyServiceTest {

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static List<String> summaryRows(MainActivity activity) {
        ListView list = Phone.fragment(activity, "INTERRUPTED").getView().findViewById(R.id.list_item);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        java.util.Collections.sort(rows);
        return rows;
    }

    @Test
    public void backUpCopiesThePhonesNewMediaIntoAlbumFoldersOnTheDrive() throws Exception {
        Phone phone = new Phone();
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        File photo = Phone.file(phone.gallery, "DCIM/Camera/IMG_1.jpg", 1);
        Phone.file(phone.gallery, "DCIM/Camera/IMG_2.jpg", 2);
        Phone.file(phone.gallery, "DCIM/Camera/VID_1.mp4", 2);
        Phone.file(phone.gallery, "Pictures/Trip/boat.jpg", 2);
        Phone.file(phone.drive, "Holiday/beach.jpg", 9);
        MainActivity activity = phone.chooseSource();

        List<String> shown = phone.workingScreenTexts();
        Phone.fragment(activity, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_to_usb).performClick();
        phone.runStartedService();
        Phone.runUntil(() -> Phone.fragment(activity, "INTERRUPTED") != null);

        assertEquals(List.of("boat.jpg", "IMG_1.jpg", "IMG_2.jpg", "VID_1.mp4"), shown);
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(phone.drive, "Backup/Camera/IMG_1.jpg").toPath()));
        assertTrue(new File(phone.drive, "Backup/Camera/VID_1.mp4").isFile());
        assertTrue(new File(phone.drive, "Backup/Trip/boat.jpg").isFile());
        assertEquals(List.of("1/123image from Trip", "1/123video from Camera", "2/123images from Camera"),
                summaryRows(activity));

        Phone.fragment(activity, "INTERRUPTED").getView().findViewById(R.id.tv_guid).performClick();
        Intent eject = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.provider.action.DOCUMENT_ROOT_SETTINGS", eject.getAction());
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/root/" + Phone.UUID), eject.getData());

        activity.onBackPressed();
        Phone.runUntil(() -> Phone.fragment(activity, "CHOOSING_SOURCE") != null);
        assertEquals("On the phone, not on the drive: 0 photos, 0 videos",
                text(Phone.fragment(activity, "CHOOSING_SOURCE"), R.id.text_phone_counts));
    }
}
