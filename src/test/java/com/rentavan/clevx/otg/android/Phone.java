/*
 * Builds the world the tests run in. The gallery is Robolectric's external storage directory, and
 * the drive is a fresh temp directory served through ExternalStorageProvider under UUID. The USB,
 * storage and billing state the app checks at start are set up as well. A test makes a Phone
 * first, since its constructor resets shared support state and installs the provider, then seeds
 * files, then calls attach and start or chooseSource. The other helpers act for the user or
 * system: answering the access dialog and folder picker, running the service the app asked to
 * start, collecting broadcasts, and pumping the main looper until a condition holds.
 */
package com.rentavan.clevx.otg.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.android.billingclient.api.TestBilling;
import com.android.externalstorage.ExternalStorageProvider;
import com.rentavan.clevx.otg.android.app.MainActivity;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A phone for the tests: its gallery on the emulated primary volume, and a USB drive, a folder
 * served by the documents-provider stand-in as a removable volume.
 */
public final class Phone {
    /**
     * Shared by the drive's storage volume, driveTree and the Uri the eject test expects, so all
     * three name the same volume.
     */
    public static final String UUID = "1234-ABCD";
    public final Application app = RuntimeEnvironment.getApplication();
    public final File gallery = Environment.getExternalStorageDirectory();
    public final File drive;
    /**
     * The document id is UUID followed by a colon, naming the root of that volume.
     */
    public final Uri driveTree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, UUID + ":");

    public Phone() throws Exception {
        // Called first so each test starts from TestSupport's reset state.
        TestSupport.reset();
        // A new temp directory per Phone, so tests never share drive files.
        drive = Files.createTempDirectory("usb-drive").toFile();
        ExternalStorageProvider.setVolume(UUID, drive);
        // Registering under the provider's authority lets content resolver calls for driveTree
        // reach the directory set just above.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
    }

    /** Writes a media file of some bytes, dated daysAgo days back. */
    public static File file(File dir, String path, int daysAgo) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Content is "media ", the path and a space, repeated 40 times: for
            // DCIM/Camera/IMG_1.jpg that is 28 ASCII bytes, times 40 = 1120 bytes, and it differs
            // per path, so byte comparisons tell files apart.
            out.write(("media " + path + " ").repeat(40).getBytes());
        }
        // daysAgo 0 dates the file now; 31 sets it 31 × 86,400,000 ms earlier.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        return file;
    }

    /** Paid, storage permission granted, the drive attached with USB permission and its volume mounted. */
    public Phone attach(String driveState) throws Exception {
        // The purchase that makes the app start as paid.
        TestBilling.addPurchase("com.photosaver.iap.12m");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The true flag grants USB permission for the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(TestSupport.drive(1234, 5678), true);
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Cleared so only the two volumes added below exist.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated;0", gallery, "Internal storage",
                UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // driveState is the volume's mount state, MEDIA_MOUNTED or MEDIA_UNMOUNTABLE in these
        // tests; setFsUuid ties the volume to UUID.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:8,1", drive, "USB drive",
                UserHandle.of(0), driveState).setIsRemovable(true).setFsUuid(UUID).build());
        return this;
    }

    public MainActivity start() {
        return startController().get();
    }

    public ActivityController<MainActivity> startController() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs 5 seconds of main-looper time so delayed work posted at start has run before the
        // test goes on.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return controller;
    }

    /** Taps OK on the access dialog and hands the drive's root back from the folder picker. */
    public void grantDriveAccess(MainActivity activity) {
        // Takes the latest dialog to be the drive-access dialog with its OK button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The persistable flag lets the app keep the grant, which ConnectAndScanTest reads back
        // from the persisted permissions.
        Intent picked = new Intent().setData(driveTree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
    }

    /** Starts the app with the drive attached and runs it to the choose-source screen. */
    public MainActivity chooseSource() throws Exception {
        return chooseSourceController().get();
    }

    public ActivityController<MainActivity> chooseSourceController() throws Exception {
        ActivityController<MainActivity> controller = attach(Environment.MEDIA_MOUNTED).startController();
        grantDriveAccess(controller.get());
        // Waits until the scan that follows the grant has brought up choose-source.
        runUntil(() -> fragment(controller.get(), "CHOOSING_SOURCE") != null);
        return controller;
    }

    public static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Plays the system's part for the service the app started last: creates and starts it. */
    public ServiceController<CopyService> runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // create then startCommand with flags 0 and start id 1, the calls the system makes for a
        // start request.
        return Robolectric.buildService(CopyService.class, intent).create().startCommand(0, 1);
    }

    /** Collects the file names that the working screen is sent while it shows. */
    public List<String> workingScreenTexts() {
        List<String> texts = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each fileCount broadcast carries a file name in its state extra; the receiver
                // stays registered for the rest of the test.
                texts.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("fileCount"), Context.RECEIVER_NOT_EXPORTED);
        return texts;
    }

    /** Runs the main looper, letting background work go on, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 200 ms looper time plus a 50 ms real sleep, at least 5 s of wall
        // time; it returns quietly if the condition never holds. The sleep gives background
        // threads time to post their results.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
