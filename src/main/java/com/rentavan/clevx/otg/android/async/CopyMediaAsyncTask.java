package com.rentavan.clevx.otg.android.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.BitmapsHelper;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;
import com.rentavan.clevx.otg.android.utils.FileUtils;
import com.rentavan.clevx.otg.android.utils.SilentSleep;
import com.rentavan.clevx.otg.android.utils.StorageHelper;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Basic task for copy process tip of which(FROM usb storage/TO usb storage) is determined by {@link CopyProcessManager.Status}.
 */
public class CopyMediaAsyncTask extends AsyncTask<Void, Bitmap, Void> {

    /**
     * Minimum time in ms that each copied file's thumbnail stays on screen. A copy that takes 300
     * ms is padded with a further 900 ms of sleep.
     */
    private static final int DISPLAY_TIME_THUMBNAIL = 1200;
    /**
     * Pause in ms after a thumbnail is published and before its file is opened, so the UI can show
     * it first.
     */
    private static final int PUBLISH_TIME_THUMBNAIL = 200;

    public interface OnStateUpdatedListener {

        /**
         * Call back method for report an information about progress of the copy process.
         *
         * @param maxCount      max count elements, like files, dirs etc.
         * @param copiedCount   count of copied elements, like files, dirs etc.
         * @param text          a plain text shows to users with information about progress.
         */
        void reportState(int maxCount, int copiedCount, String text);

        /**
         * Call back method for report a thumbnail of element(eg. file) which has been copied of the smallest size from external or internal storage to internal or external storage.
         *
         * @param thumbnail - destination bitmap.
         */
        void reportThumbnail(Bitmap thumbnail);

        /**
         * Callback is called if copy process has been successfully finished.
         * @param result - success flag.
         */
        void onFinish(boolean result);

        /**
         * Callback is called if copy process has been interrupted.
         *
         * @param copiedFiles - copied files collection.
         */
        void onInterrupted(HashMap<String, Integer> copiedFiles);
    }

    /**
     * The amount of files which must be copied.
     */
    private final int filesCount;

    /**
     * The count of copied files.
     */
    private int copiedFilesCount;

    /**
     * The collection of paths of files which were copied.
     */
    private HashMap<String, Integer> copiedFile;

    /**
     * Context associated with the task.
     */
    private final Context context;

    /**
     * Tip of task which determines copy approach.
     */
    private final CopyProcessManager.Status status;

    /**
     * Holds information about files of all children of storages.
     */
    private final DiscsMediaInfo discsMediaInfo;

    /**
     * Supporting class contains useful method for properly managing several storages.
     */
    private StorageHelper storageHelper;

    /**
     * A callback for notifying a subscriber about current state of the copy process.
     */
    private OnStateUpdatedListener onStateUpdatedListener;

    /**
     * A string message which will be shown to a user in the progress bar.
     */
    private String progressCustomMessage;

    /**
     * A preference settings which are stored in {@link android.content.SharedPreferences}.
     */
    private Preferences preferences;

    /**
     * Constructor which accepts the parameters({@param status}, {@param discsMediaInfo}) which are vital for
     * successfully copy process. An instance of Preferences is getting from the static method {@link Preferences#getInstance(Context) getInstance}.
     *
     * @param context         {@link #context}.
     * @param status          {@link #status}.
     * @param discsMediaInfo  {@link #discsMediaInfo}.
     */
    public CopyMediaAsyncTask(final Context context, final CopyProcessManager.Status status, final DiscsMediaInfo discsMediaInfo) {
        // Rejected up front because the switch below reads file counts from it before any field is
        // set.
        if (discsMediaInfo == null) {
            throw new IllegalArgumentException("discsMediaInfo must be not null.");
        }

        this.context = context;

        preferences = Preferences.getInstance(context);

        // filesCount is final, so every branch must assign it or throw. A null status fails here
        // with NullPointerException from the switch itself.
        switch (status) {
            case TO_USB_SELECTED:
                 // With manual choice the total is the number of stored paths; otherwise it is the
                 // gallery media count.
                 if(preferences.isChooseFilesManually()) {
                     filesCount = preferences.getFilesPathsForCopy().size();
                 } else {
                     filesCount = discsMediaInfo.getGalleryMediaCounts();
                 }
                 break;

            case TO_DEVICE_SELECTED:
                filesCount = discsMediaInfo.getUsbStorageMediaCounts();
                break;

            default:
                throw new IllegalArgumentException("Invalid status");
        }

        this.copiedFilesCount = 0;

        copiedFile = new HashMap<String, Integer>();

        storageHelper = new StorageHelper();

        this.status = status;

        this.discsMediaInfo = discsMediaInfo;
    }

    public void setOnStateUpdatedListener(final OnStateUpdatedListener onStateUpdatedListener) {
        this.onStateUpdatedListener = onStateUpdatedListener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The message is set before the empty publishProgress. onProgressUpdate shows it once and
        // then clears it, so later empty publishes show the numeric counter.
        progressCustomMessage = context.getString(R.string.prepare_dirs);

        // Show in progress bar in order to say to a user that we prepare our environment for work.
        publishProgress();

        File src;

        File dest;

        // TO_DEVICE_SELECTED copies from the USB directory into the photo saver directory on the
        // device. Otherwise DCIM is copied into the USB directory.
        if (CopyProcessManager.Status.TO_DEVICE_SELECTED == status) {
            src = new File(storageHelper.getUsbDirectory(context).getPath());

            dest = storageHelper.getPhotoSaverDirectoryInExternalStorage(context);
        } else {
            src = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            dest = new File(storageHelper.getUsbDirectory(context).getPath());
        }
        // Manual mode copies only the stored paths and ignores src. Like the directory walk, it
        // logs the first failure and cancels the task, so the listener hears of an interruption.
        if (status == CopyProcessManager.Status.TO_USB_SELECTED && preferences.isChooseFilesManually()) {
            for (String path : preferences.getFilesPathsForCopy()) {
                    try {
                        copyFileBelowLollipop(new File(path), dest);
                    } catch (Exception e) {
                        Log.e(CopyMediaAsyncTask.class.getSimpleName(), "doInBackground: ", e);
                        cancel(true);
                        break;
                    }
            }
        } else {
            copyFilesBelowLollipop(src, dest);
        }

        deleteCopiedFiles();

        // Stores null, so getFilesPathsForCopy returns null until a new list is saved.
        preferences.setFilesPathsForCopy(null);

        // Release disk caches once the copy process is done.
        storageHelper.dropDiskCaches();

        return null;
    }

    @Override
    protected void onProgressUpdate(Bitmap... values) {
        if (onStateUpdatedListener != null) {
            if (values.length == 0) {
                if(progressCustomMessage == null) {
                    // Formatted from copiedFilesCount then filesCount, the same pair passed to
                    // reportState.
                    final String text = context.getString(R.string.copying_state, copiedFilesCount, filesCount);

                    onStateUpdatedListener.reportState(filesCount, copiedFilesCount, text);
                } else {
                    onStateUpdatedListener.reportState(1, 0, progressCustomMessage);

                    progressCustomMessage = null;
                }
            } else {
                onStateUpdatedListener.reportThumbnail(values[0]);
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (onStateUpdatedListener != null) {
            onStateUpdatedListener.onFinish(true);
        }
    }

    /**
     * Walks src recursively and writes every media file straight into dest, so the folder
     * structure is flattened. Hidden entries are skipped, and the photo saver directory on USB is
     * never descended into. A folder that cannot be listed cancels the task like a failed copy,
     * and a cancelled task stops the walk at every level.
     */
    private void copyFilesBelowLollipop(final File src, final File dest) {
        File[] children = src.listFiles();
        if (children == null) {
            cancel(true);
            return;
        }
        for (File f : children) {
            if (isCancelled()) {
                return;
            }
            //do not take into consideration hidden files
            if (f.isHidden()) {
                continue;
            }

            // If a child of current element is a directory then this directory will be processed individually.
            if (f.isDirectory()) {
                // if directory is PHOTO SAVER directory we escape it from being processed.
                if (!storageHelper.getPhotoSaverDirectoryInUsb(context).equals(f)) {
                    copyFilesBelowLollipop(f, dest);
                }
            } else {
                // Copy file
                try {
                    // cancel(true) makes AsyncTask run onCancelled on the main thread, which
                    // reports the interruption to the listener.
                    copyFileBelowLollipop(f, dest);
                } catch (Exception e) {
                    // In case of cancellation of task additional operations which must be run on main thread are
                    // also performed.
                    cancel(true);

                    return;
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (onStateUpdatedListener != null) {
            onStateUpdatedListener.onInterrupted(copiedFile);
        }
    }

    /**
     * Copies $f$ file into $dest$ folder
     *
     * @param f    file for copying
     * @param dest destination folder
     */
    private void copyFileBelowLollipop(final File f, final File dest) throws Exception {
        // Non-media files return here silently and are not counted.
        if(!FileUtils.isMedia(f.getPath())) return;
        // If destination is directory we reselect dest to file
        if (dest.isDirectory()) {
            File target = new File(dest, f.getName());
            if (!target.exists()) {
                target.createNewFile();
            } else {
                return;
            }
            try {
                copyFileBelowLollipop(f, target);
            } catch (Exception e) {
                // A partly written file would pass for a copy in the next run, so it goes.
                target.delete();
                throw e;
            }
            return;
        }
        // Counted before the bytes are copied, so the progress shows the file in progress.
        increaseCopiedFilesCount();


        InputStream in = null;

        OutputStream out = null;

        try {
            // Decoded within photo_max_size on both sides. If decoding yields null, the
            // placeholder drawable at thumbnail size is used instead.
            Bitmap bm = BitmapsHelper.decodeBitmapFromFile(f, context.getResources().getDimensionPixelSize(R.dimen.photo_max_size), context.getResources().getDimensionPixelSize(R.dimen.photo_max_size));
            if (bm == null) {
                bm = BitmapsHelper.decodeBitmapFromResources(context, R.drawable.image_thumbnail, context.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_w), context.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_h));
            }
            publishProgress(bm);
            SilentSleep.sleep(PUBLISH_TIME_THUMBNAIL);
            in = new BufferedInputStream(new FileInputStream(f));

            out = new BufferedOutputStream(new FileOutputStream(dest));

            // Only the stream copy is timed; the padding below brings it up to
            // DISPLAY_TIME_THUMBNAIL.
            long start = System.currentTimeMillis();

            IoUtils.copyStream(in, out, null);
            long execTime = System.currentTimeMillis() - start;
            if (DISPLAY_TIME_THUMBNAIL > execTime) {
                SilentSleep.sleep(DISPLAY_TIME_THUMBNAIL - execTime);
            }

        } finally {
            // Streams are closed even when the copy throws; the exception still reaches the
            // caller.
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

    private void increaseCopiedFilesCount() {
        ++copiedFilesCount;

        publishProgress();
    }

    private void deleteCopiedFiles() {
    }
}
