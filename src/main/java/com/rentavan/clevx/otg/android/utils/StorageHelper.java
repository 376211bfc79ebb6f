package com.rentavan.clevx.otg.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.MainActivity;

import java.io.File;
import java.util.Locale;

/**
 * Where the app finds the attached drive, the SD card and its own folders on each side.
 */
public class StorageHelper {

    private static final String URI_PREFERENCES = "uri";

    /**
     * @return the drive's tree Uri stored under {@link MainActivity#DEVICE_ID}, or an empty Uri.
     */
    public Uri getUsbDirectory(Context context) {
        return storedUri(context, MainActivity.DEVICE_ID);
    }

    /**
     * @return the SD card's Uri stored under R.string.sdcard, or an empty Uri when there is none.
     */
    public Uri getSdCardDirectory(Context context) {
        return storedUri(context, context.getString(R.string.sdcard));
    }

    private Uri storedUri(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(URI_PREFERENCES, Context.MODE_PRIVATE);
        String value = key == null ? null : preferences.getString(key, null);
        return Uri.parse(value == null ? "" : value);
    }

    /**
     * @return a lower-case word for the volume's kind ("sd", "usb"), or null when it is unknown.
     */
    public String getStorageVolumeType(StorageVolume volume) {
        if (volume == null || volume.isPrimary() || !volume.isRemovable()) {
            return null;
        }
        String description = volume.getDescription(null);
        if (description == null) {
            return null;
        }
        description = description.toLowerCase(Locale.ROOT);
        if (description.contains("usb")) {
            return "usb";
        }
        if (description.contains("sd")) {
            return "sd";
        }
        return null;
    }

    /**
     * @return the app's folder on the phone's external storage.
     */
    public File getPhotoSaverDirectoryInExternalStorage(Context context) {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_storage_dir));
    }

    /**
     * @return the app's folder on the drive.
     */
    public File getPhotoSaverDirectoryInUsb(Context context) {
        return new File(getUsbDirectory(context).getPath(), context.getString(R.string.app_storage_dir));
    }

    /**
     * Releases the image loader's disk cache, when that loader is set up.
     */
    public void dropDiskCaches() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.clearDiskCache();
        }
    }
}
