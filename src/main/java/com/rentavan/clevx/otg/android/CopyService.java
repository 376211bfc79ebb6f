/*
 * Copies the media files chosen from the last scan's result to the other side on one background
 * thread, and reports progress through the main-thread handler to a static listener.
 * onStartCommand starts the worker running copyAll, which filters the source map by the manual
 * choice and copies each file through copyToUsb or copyToPhone. It counts each success by kind and
 * album in copiedFiles and removes that entry from the scan result. When a target name already
 * exists, overwrite() broadcasts a dialog request and blocks the worker until
 * alertResponseReceiver queues an answer or the service stops. onDestroy sets stopped, which ends
 * both the loop and that wait.
 */
package com.rentavan.clevx.otg.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;
import com.rentavan.clevx.otg.android.utils.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Copies the media that the last scan found missing on the other side: the phone's to the drive
 * (TO_USB_SELECTED) or the drive's to the phone (TO_DEVICE_SELECTED), each into the app's folder,
 * in a folder named after its album. The copy runs on a worker thread; the listener is called on
 * the main thread.
 */
public class CopyService extends Service {

    private static final String TAG = "CopyService";
    public static boolean isStop;
    /**
     * Public static flag, set false at each start and true only in the final main-thread post of a
     * run that was not stopped.
     */
    public static boolean isFinish;
    /**
     * Static, so it outlives any one service instance; every use checks it for null, and with none
     * set the events are dropped.
     */
    private static OnStateUpdatedListener onStateUpdatedListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps keys such as "images from Trip" to the number of files copied; the worker writes it and
     * summary() reads it, both synchronizing on the map itself.
     */
    private final HashMap<String, Integer> copiedFiles = new HashMap<>();
    /**
     * Carries dialog answers from the receiver on the main thread to the worker waiting in
     * overwrite().
     */
    private final LinkedBlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
    /**
     * Written by onDestroy on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean stopped;
    /**
     * Null until an answer comes with YesForAll; from then on overwrite() returns it without
     * asking.
     */
    private volatile Boolean answerForAll;
    /**
     * Set only by the final post, which runs on the main thread like onDestroy, so onDestroy can
     * tell a finished run from a stopped one.
     */
    private boolean completed;
    /**
     * Non-null after the first start, so later start commands to this instance never start a
     * second copy.
     */
    private Thread worker;
    /** The app's folder on the drive, found or made at the first file of a backup. */
    private DocumentFile usbStorageDir;

    public interface OnStateUpdatedListener {
        void reportState(int workIndex, int totalCount, String nameFile);

        void reportThumbnail(Uri thumbnail);

        void onFinish(boolean isSuccess);

        void onInterrupted(HashMap<String, Integer> copiedFiles);
    }

    public static void setOnStateUpdatedListener(OnStateUpdatedListener listener) {
        onStateUpdatedListener = listener;
    }

    /** The overwrite dialog's answer: "Yes" overwrites, "Skip" keeps; YesForAll keeps it for the rest. */
    private final BroadcastReceiver alertResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other value, or no "key" extra at all, counts as skip.
            boolean overwrite = "Yes".equals(intent.getStringExtra("key"));
            // Set before the offer, so the worker sees the for-all answer from its next
            // overwrite() call onward.
            if (intent.getBooleanExtra("YesForAll", false)) {
                answerForAll = overwrite;
            }
            // The queue is unbounded, so offer never blocks; an answer with no waiting worker
            // stays queued until the next overwrite() clears it.
            answers.offer(overwrite);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("ALERT_RESPONSE");
        // From API 33 a runtime receiver must declare whether it is exported; this one only takes
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alertResponseReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alertResponseReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Also returns early after a run has ended in this same instance.
        if (worker != null) {
            return START_NOT_STICKY;
        }
        isFinish = false;
        final CopyProcessManager.Status status = (CopyProcessManager.Status) intent.getSerializableExtra("status");
        worker = new Thread(() -> copyAll(status), TAG);
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first, so the worker stops before its next file and a pending overwrite() wait ends
        // within 100 ms; a file already being copied is still copied to the end.
        stopped = true;
        unregisterReceiver(alertResponseReceiver);
        // After a normal finish, completed is true and the final post has already reported, so
        // this reports only a stopped run.
        if (!completed && onStateUpdatedListener != null) {
            onStateUpdatedListener.onInterrupted(summary());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void copyAll(CopyProcessManager.Status status) {
        // Any other status, including null, copies from the drive to the phone.
        final boolean toUsb = status == CopyProcessManager.Status.TO_USB_SELECTED;
        DiscsMediaInfo mediaInfo = ScanDiscsAsyncTask.getMediaInfoInstance();
        Map<String, DocumentFile> source = toUsb ? mediaInfo.getGalleryFiles() : mediaInfo.getUsbFiles();
        Preferences preferences = Preferences.getInstance(this);
        List<String> chosen = preferences.getFilesPathsForCopy();
        List<Map.Entry<String, DocumentFile>> files = new ArrayList<>();
        // Iterates over a snapshot of the entries, so later changes to the source map do not
        // affect this loop.
        for (Map.Entry<String, DocumentFile> entry : new ArrayList<>(source.entrySet())) {
            // With manual choice off, every file is taken; with it on, only files whose URI string
            // is in the saved list, and none when that list is null.
            if (!preferences.isChooseFilesManually()
                    || (chosen != null && chosen.contains(entry.getValue().getUri().toString()))) {
                files.add(entry);
            }
        }

        // Counts only files actually copied, and it is the index reported; with A, B skipped and
        // C, the reports are 0, 1, 1 of 3.
        int copied = 0;
        for (Map.Entry<String, DocumentFile> entry : files) {
            // Checked once per file; returning here skips the final post, so the report made by
            // onDestroy stands.
            if (stopped) {
                return;
            }
            DocumentFile file = entry.getValue();
            String album = albumOf(file.getUri());
            // Captured because copied may change before the posted code runs.
            final int done = copied;
            mainHandler.post(() -> {
                if (onStateUpdatedListener != null) {
                    onStateUpdatedListener.reportThumbnail(file.getUri());
                    onStateUpdatedListener.reportState(done, files.size(), file.getName());
                }
            });
            // A file with no MIME type counts as an image.
            boolean isVideo = file.getType() != null && file.getType().startsWith("video/");
            try {
                boolean wasCopied = toUsb ? copyToUsb(file, album) : copyToPhone(file, album);
                // False means the name existed and the answer was skip, or the wait ended with a
                // stop; the file is neither counted nor removed from the scan result.
                if (!wasCopied) {
                    continue;
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "copy failed: " + file.getUri(), e);
                continue;
            }
            copied++;
            synchronized (copiedFiles) {
                // For example, a video whose album is Trip counts under "videos from Trip".
                String key = (isVideo ? "videos from " : "images from ") + album;
                Integer count = copiedFiles.get(key);
                copiedFiles.put(key, count == null ? 1 : count + 1);
            }
            // Removes the copied file from the last scan's result by its key, using the remove
            // method for its side and kind.
            if (toUsb) {
                if (isVideo) mediaInfo.removeGalleryVideo(entry.getKey());
                else mediaInfo.removeGalleryImage(entry.getKey());
            } else {
                if (isVideo) mediaInfo.removeUSBVideo(entry.getKey());
                else mediaInfo.removeUSBImage(entry.getKey());
            }
        }
        // The finish runs on the main thread; stopped is checked again because onDestroy may run
        // between the end of the loop and this post.
        mainHandler.post(() -> {
            if (stopped) {
                return;
            }
            completed = true;
            isFinish = true;
            if (onStateUpdatedListener != null) {
                onStateUpdatedListener.onFinish(true);
                // onInterrupted also gets the final counts after a success; stopSelf then leads to
                // onDestroy, where completed prevents a second report.
                onStateUpdatedListener.onInterrupted(summary());
            }
            stopSelf();
        });
    }

    /**
     * Copies the map under its lock, so the caller holds counts that the worker cannot change.
     */
    private HashMap<String, Integer> summary() {
        synchronized (copiedFiles) {
            return new HashMap<>(copiedFiles);
        }
    }

    /** The name of the folder that holds the file: its album. */
    private static String albumOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getParentFile().getName();
        }
        // The part after the colon is the path, so "root:Pictures/Trip/boat.jpg" gives the parent
        // "Pictures/Trip" and then "Trip".
        String documentId = DocumentsContract.getDocumentId(uri);
        String path = documentId.substring(documentId.indexOf(':') + 1);
        int slash = path.lastIndexOf('/');
        // A file at the top of the volume has no parent folder, so "root:boat.jpg" gives "root".
        if (slash < 0) {
            return documentId.substring(0, documentId.indexOf(':'));
        }
        String parent = path.substring(0, slash);
        return parent.substring(parent.lastIndexOf('/') + 1);
    }

    private boolean copyToUsb(DocumentFile file, String album) throws IOException {
        // Resolved once per service instance, then reused for every later file.
        if (usbStorageDir == null) {
            DocumentFile root = DocumentFile.fromTreeUri(this, new StorageHelper().getUsbDirectory(this));
            usbStorageDir = directory(root, getString(R.string.app_storage_dir));
        }
        DocumentFile albumDir = directory(usbStorageDir, album);
        DocumentFile target = albumDir.findFile(file.getName());
        // The question is asked only when the name exists; a skip returns before anything is
        // written.
        if (target != null && !overwrite()) {
            return false;
        }
        if (target == null) {
            target = albumDir.createFile(file.getType(), file.getName());
        }
        // "wt" truncates an existing target, so a shorter source leaves none of the old file's
        // bytes behind.
        try (OutputStream out = getContentResolver().openOutputStream(target.getUri(), "wt")) {
            copyBytes(getContentResolver(), file.getUri(), out);
        } catch (IOException | RuntimeException e) {
            // A partly written file would pass for a copy in the next scan, so it goes.
            target.delete();
            // Rethrown so that copyAll logs the file and does not count it.
            throw e;
        }
        return true;
    }

    private boolean copyToPhone(DocumentFile file, String album) throws IOException {
        // The album folder sits in the app's folder on external storage; mkdirs also creates any
        // missing parent folders.
        File albumDir = new File(new StorageHelper().getPhotoSaverDirectoryInExternalStorage(this), album);
        if (!albumDir.isDirectory() && !albumDir.mkdirs()) {
            throw new IOException("Cannot create " + albumDir);
        }
        File target = new File(albumDir, file.getName());
        // A FileOutputStream opened without append truncates the existing file when overwriting.
        if (target.exists() && !overwrite()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(target)) {
            copyBytes(getContentResolver(), file.getUri(), out);
        } catch (IOException | RuntimeException e) {
            // Deletes the target on failure, even when it was an existing file being overwritten,
            // then rethrows.
            target.delete();
            throw e;
        }
        return true;
    }

    /**
     * Looks the folder up by name and creates it only when it is absent; a null from
     * createDirectory becomes an IOException.
     */
    private static DocumentFile directory(DocumentFile parent, String name) throws IOException {
        DocumentFile dir = parent.findFile(name);
        if (dir == null) {
            dir = parent.createDirectory(name);
        }
        if (dir == null) {
            throw new IOException("Cannot create " + name);
        }
        return dir;
    }

    private static void copyBytes(ContentResolver resolver, Uri source, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1; only the input is closed here, and the
        // caller closes the output.
        try (InputStream in = resolver.openInputStream(source)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Asks MainActivity's overwrite dialog, unless this copy already has an answer for all. */
    private boolean overwrite() {
        if (answerForAll != null) {
            return answerForAll;
        }
        // Drops answers left from an earlier dialog, so a stale answer cannot settle this file.
        answers.clear();
        // Limited to this app's package, so only its own receivers get the request.
        sendBroadcast(new Intent("SHOW_DIALOG").setPackage(getPackageName()));
        try {
            // Polls in 100 ms steps, so a stop ends the wait quickly; a stop or an interrupt
            // returns false, which means skip.
            while (!stopped) {
                Boolean answer = answers.poll(100, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that poll cleared.
            Thread.currentThread().interrupt();
        }
        return false;
    }
}
