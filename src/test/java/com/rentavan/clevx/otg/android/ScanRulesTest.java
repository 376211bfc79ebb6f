/*
 * Runs ScanDiscsAsyncTask directly, without the activity, to check which files its counts include.
 * The cases are skipped and hidden folders, names found on both sides, tiny files, a photo also on
 * an SD card, and the today, week and month buckets. scan stores the gallery and drive Uris in the
 * uri preferences under the keys the task reads. It then starts the task on the thread pool and
 * pumps the main looper until the finish listener holds a result. One test checks a scan that
 * fails.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The scan's rules that the choose-source counts rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    private static DiscsMediaInfo scan(Phone phone) throws Exception {
        // DEVICE_ID is static and is used as the preference key for the drive tree stored below.
        MainActivity.DEVICE_ID = "12345678";
        phone.app.getSharedPreferences("uri", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.INTERNAL_STORAGE, Uri.fromFile(phone.gallery).toString())
                .putString(MainActivity.DEVICE_ID, phone.driveTree.toString()).commit();
        // The progress listener is static and set to do nothing before each run.
        ScanDiscsAsyncTask.setOnScanProgressListener(percentage -> { });
        DiscsMediaInfo[] result = new DiscsMediaInfo[1];
        ScanDiscsAsyncTask task = new ScanDiscsAsyncTask(phone.app);
        task.setOnFinishListener(info -> result[0] = info);
        // The thread pool keeps the background work off the main looper, which runUntil pumps to
        // deliver the result.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Phone.runUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void skippedAndHiddenFoldersAreLeftOutOnBothSides() throws Exception {
        Phone phone = new Phone();
        Phone.file(phone.gallery, "DCIM/Camera/kept.jpg", 1);
        // Android/data, dot folders such as .thumbnails and .Trash, WhatsApp Audio and LOST.DIR
        // are all left out, so only kept.jpg and kept-too.jpg count: 1 image each side, 0 videos.
        Phone.file(phone.gallery, "Android/data/app/cached.jpg", 1);
        Phone.file(phone.gallery, "DCIM/.thumbnails/thumb.jpg", 1);
        Phone.file(phone.gallery, "WhatsApp Audio/voice.mp4", 1);
        Phone.file(phone.drive, "Photos/kept-too.jpg", 1);
        Phone.file(phone.drive, "LOST.DIR/lost.jpg", 1);
        Phone.file(phone.drive, ".Trash/deleted.mp4", 1);

        DiscsMediaInfo info = scan(phone);

        assertEquals(1, info.getGalleryImageCounts());
        assertEquals(0, info.getGalleryVideoCounts());
        assertEquals(1, info.getUsbStorageImageCounts());
        assertEquals(0, info.getUsbStorageVideoCounts());
    }

    @Test
    public void aNameOnBothSidesIsLackedByNeitherAndTinyFilesDoNotCount() throws Exception {
        Phone phone = new Phone();
        Phone.file(phone.gallery, "DCIM/Camera/same.jpg", 1);
        Phone.file(phone.gallery, "DCIM/Camera/phone-only.mp4", 1);
        // SAME.JPG matches same.jpg despite the case, so neither side lacks that photo.
        Phone.file(phone.drive, "Old/SAME.JPG", 1);
        Phone.file(phone.drive, "Old/drive-only.mp4", 1);
        // Ten raw bytes, too small to be counted.
        try (FileOutputStream out = new FileOutputStream(new File(phone.gallery, "DCIM/Camera/tiny.jpg"))) {
            out.write(new byte[10]);
        }

        DiscsMediaInfo info = scan(phone);

        // Gallery: same.jpg is matched and tiny.jpg ignored, so 0 images; phone-only.mp4 gives 1
        // video, all in one album, Camera.
        assertEquals(0, info.getGalleryImageCounts());
        assertEquals(1, info.getGalleryVideoCounts());
        assertEquals(0, info.getUsbStorageImageCounts());
        assertEquals(1, info.getUsbStorageVideoCounts());
        assertEquals(1, info.getGalleryAlbumCounts());
    }

    @Test
    public void aPhotoOnBothThePhoneAndItsSdCardIsCountedOnce() throws Exception {
        Phone phone = new Phone();
        File card = java.nio.file.Files.createTempDirectory("sd-card").toFile();
        Phone.file(phone.gallery, "DCIM/Camera/same.jpg", 1);
        Phone.file(card, "DCIM/same.jpg", 1);
        Phone.file(card, "DCIM/card-only.jpg", 1);
        // The card is registered under the sdcard string as its preference key.
        phone.app.getSharedPreferences("uri", Context.MODE_PRIVATE).edit()
                .putString(phone.app.getString(R.string.sdcard), Uri.fromFile(card).toString()).commit();

        DiscsMediaInfo info = scan(phone);

        // same.jpg on the gallery and the card counts once, plus card-only.jpg: 2 images.
        assertEquals(2, info.getGalleryImageCounts());
    }

    @Test
    public void aScanThatFailsTellsItsListenerAndStopsItsProgressTimer() throws Exception {
        // The Phone is made only for its reset and provider; no Uris are stored, and the test
        // expects the task to report no result.
        new Phone();
        ScanDiscsAsyncTask.setOnScanProgressListener(percentage -> { });
        boolean[] toldNoResult = {false};
        ScanDiscsAsyncTask task = new ScanDiscsAsyncTask(RuntimeEnvironment.getApplication());
        // The finish listener gets null when the scan fails.
        task.setOnFinishListener(info -> toldNoResult[0] = info == null);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Phone.runUntil(() -> toldNoResult[0]);

        assertTrue(toldNoResult[0]);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // After 10 seconds of looper time nothing is left scheduled, so no repeating progress
        // timer is still queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void filesAreFiledByTodayTheLastWeekAndTheLastMonth() throws Exception {
        Phone phone = new Phone();
        // Ages 0, 7, 20, 31 and 40 days: today holds 1 image, the week 2 files (0 and 7 days), the
        // month 3 images and the 31-day video, and the 40-day video lies outside the month; all 5
        // count in the total.
        Phone.file(phone.drive, "Album/today.jpg", 0);
        Phone.file(phone.drive, "Album/days-ago.jpg", 7);
        Phone.file(phone.drive, "Album/weeks-ago.jpg", 20);
        Phone.file(phone.drive, "Album/month-ago.mp4", 31);
        Phone.file(phone.drive, "Album/long-ago.mp4", 40);

        DiscsMediaInfo info = scan(phone);

        assertEquals(1, info.getDateWiseUsbStorageImageCounts());
        assertEquals(2, info.getWeekWiseUsbStorageMediaCounts());
        assertEquals(3, info.getMonthWiseUsbStorageImageCounts());
        assertEquals(1, info.getMonthWiseUsbStorageVideoCounts());
        assertEquals(5, info.getUsbStorageMediaCounts());
    }
}
