/*
 * Runs a copy session between phone storage and a USB drive as a state machine. updateStatus looks
 * at the current state and passes the requested state to a per-state handler, which returns the
 * next state, keeps the requested one or throws IllegalArgumentException. Going from ATTACHED to
 * SCANNING starts a background scan, and when a finish listener is set its result moves the state
 * to CHOOSING_SOURCE. Choosing a direction there starts CopyService with the scanned counts and
 * moves to WORKING. The service's callbacks are relayed to the registered listener, and its
 * onFinish moves the state to FINISHED. Every change is mirrored into the static statusStatic.
 */
package com.rentavan.clevx.otg.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.rentavan.clevx.otg.android.CopyService;
import com.rentavan.clevx.otg.android.CopyService.OnStateUpdatedListener;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask.OnFinishListener;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;

import java.io.File;
import java.util.HashMap;

public class CopyProcessManager {
    /**
     * Running totals built by fileCount and documentFileCount. They are static and nothing here
     * resets them, so totals add up across calls and across instances.
     */
    public static int phoneFileSize, usbFileSize;
    private static final String INVALID_STATE_MESSAGE_FORMAT = "%s cannot be handled in %s state.";
    private final Context context;
    private Status status = Status.IDLE;
    private ScanDiscsAsyncTask scanDiscsAsyncTask;
    /**
     * Copy of the status as it stands after each updateStatus call, readable without an instance.
     * It is null until the first call.
     */
    public static Status statusStatic;
    private DiscsMediaInfo discsMediaInfo;
    private int catchCount = 0;
    private OnStateUpdatedListener onStateUpdatedListener;
    private OnFinishListener onFinishListener;
    /**
     * Becomes true on the WORKING to FINISHED step and is never cleared in this class.
     */
    private boolean workHasFinished;
    /**
     * Written by documentFileCount before each recursion. On entry to that method it decides
     * whether the directory being counted adds two or one.
     */
    public boolean isPhotoSaverDir = false;

    public interface OnCountFinishListener {
        void onCountFinish(boolean isPhoneFinished, boolean isUsbFinished);
    }

    public OnCountFinishListener onCountFinishListener;

    /**
     * TO_USB_SELECTED and TO_DEVICE_SELECTED act only as requests. No handler ever returns them,
     * so they are never stored as the current status.
     */
    public enum Status {
        IDLE, ATTACHED, SCANNING, CHOOSING_SOURCE, TO_USB_SELECTED, TO_DEVICE_SELECTED, WORKING, FINISHED, DETACHED, INTERRUPTED
    }

    /**
     * Handed to CopyService. It forwards each callback to the listener set through
     * setOnStateUpdatedListenerService and drops the callback when no listener is set.
     */
    private OnStateUpdatedListener onStateUpdatedListenerService = new OnStateUpdatedListener() {
        @Override
        public void reportThumbnail(Uri uri) {
            if(onStateUpdatedListener != null) {
                onStateUpdatedListener.reportThumbnail(uri);
            }
        }

        @Override
        public void reportState(int copiedImageCount, int copiedVideoCount, String copiedImageName) {
            if(onStateUpdatedListener != null) {
                onStateUpdatedListener.reportState(copiedImageCount, copiedVideoCount, copiedImageName);
            }
        }

        @Override
        public void onFinish(boolean success) {
            // Among the stored states, only WORKING accepts FINISHED. From any other state
            // updateStatus throws here, and the listener is not told.
            updateStatus(Status.FINISHED);
            if(onStateUpdatedListener != null) {
                onStateUpdatedListener.onFinish(success);
            }
        }

        @Override
        public void onInterrupted(HashMap<String, Integer> hashMap) {
            if(onStateUpdatedListener != null) {
                onStateUpdatedListener.onInterrupted(hashMap);
            }
        }
    };

    /**
     * The scan result is stored even when no listener is set, but the move to CHOOSING_SOURCE
     * happens only when one is. startWork reads this stored info, so a scan must have completed
     * before a direction is chosen.
     */
    private ScanDiscsAsyncTask.OnFinishListener onFinishListenerWrapper = new OnFinishListener() {
        @Override
        public void onFinish(DiscsMediaInfo discsMediaInfo) {
            CopyProcessManager.this.discsMediaInfo = discsMediaInfo;
            if(onFinishListener != null) {
                updateStatus(Status.CHOOSING_SOURCE);
                onFinishListener.onFinish(discsMediaInfo);
            }
        }
    };

    /**
     * A null context is rejected because starting the service and the scan both need it.
     */
    public CopyProcessManager(Context context) {
        if(context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;

    }

    public Status getStatus() {
        return status;
    }

    /**
     * Synchronized, so transitions requested from different threads run one at a time. For
     * example, in CHOOSING_SOURCE, updateStatus(TO_USB_SELECTED) starts the service and stores
     * WORKING. A later updateStatus(FINISHED) stores FINISHED and sets workHasFinished. When a
     * handler throws, the assignment is skipped, so the status and statusStatic keep their old
     * values.
     */
    public synchronized void updateStatus(Status status) {
        switch (this.status) {
            case IDLE:
                this.status = updateStatusWhenIdle(status);
                break;
            case ATTACHED:
                this.status = updateStatusWhenAttached(status);
                break;
            case SCANNING:
                this.status = updateStatusWhenScanning(status);
                break;
            case CHOOSING_SOURCE:
                this.status = updateStatusWhenChooseSource(status);
                break;
            case WORKING:
                this.status = updateStatusWhenWorked(status);
                break;
            case FINISHED:
                this.status = updateStatusWhenFinished(status);
                break;
            case INTERRUPTED:
                this.status = updateStatusWhenInterrupted(status);
                break;
            case DETACHED:
                this.status = updateStatusWhenDetached(status);
                break;
        }
        statusStatic = this.status;
    }

    /**
     * Acts only on the scan task. It cancels the task, allowing interruption, clears its finish
     * listener and drops the reference. CopyService is not touched.
     */
    public void stopWork() {
        if (scanDiscsAsyncTask != null) {
            scanDiscsAsyncTask.cancel(true);
            scanDiscsAsyncTask.setOnFinishListener(null);
            scanDiscsAsyncTask = null;

        }
    }

    public void setOnStateUpdatedListenerService(OnStateUpdatedListener onStateUpdatedListener) {
        this.onStateUpdatedListener = onStateUpdatedListener;
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    public boolean isWorkHasFinished() {
        return workHasFinished;
    }

    /**
     * Registers the relay on CopyService before calling startService. The chosen direction and the
     * gallery and USB media counts from the scan go as extras. If discsMediaInfo has not been set
     * by a scan, the getter calls throw NullPointerException.
     */
    private void startWork(Status status) {
        Log.e("TAG", "startWork: " );
        stopWork();
        CopyService.setOnStateUpdatedListener(onStateUpdatedListenerService);
        Intent intent = new Intent(context, CopyService.class);
        intent.putExtra("status", status);
        intent.putExtra("gallaryMediaCount", discsMediaInfo.getGalleryMediaCounts());
        intent.putExtra("usbMediaCount", discsMediaInfo.getUsbStorageMediaCounts());
        context.startService(intent);
    }

    /**
     * Runs on the shared thread-pool executor, so the scan is not queued behind other AsyncTasks
     * that use the serial executor.
     */
    private void startScanning() {
        scanDiscsAsyncTask = new ScanDiscsAsyncTask(context);
        scanDiscsAsyncTask.setOnFinishListener(onFinishListenerWrapper);
        scanDiscsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Adds one to phoneFileSize for every entry below parentFile, whether file or directory. It
     * recurses into subdirectories except those named ".thumbnails", which are counted but not
     * entered. Example: a folder holding two files and a ".thumbnails" folder with five files adds
     * 3.
     */
    private void fileCount(File parentFile){

        for (File currentFile : parentFile.listFiles()) {

            phoneFileSize++;
            if (currentFile.isDirectory()) {
                Log.e("TAG", "fileCount: " + currentFile.getName());

                if (!currentFile.getName().equals(".thumbnails")){
                    fileCount(currentFile);
                }

            }
        }

    }
    /**
     * Adds one for the directory itself, or two when isPhotoSaverDir was set before the call, then
     * one per plain file. The first ".thumbnails" subdirectory takes one back off and ends the
     * loop, so entries listed after it are skipped. Example: a plain directory listing a, b,
     * ".thumbnails", c gives +1 +1 +1 −1 = 2, and c is not counted.
     */
    private void documentFileCount(DocumentFile parentFile){

        if (isPhotoSaverDir){
            usbFileSize += 2;
        }else {
            usbFileSize++;
        }
        for (DocumentFile currentFile : parentFile.listFiles()) {
            if (currentFile.isDirectory()) {
                Log.e("TAG", "documentFileCount: " + currentFile.getName());
                if (currentFile.getName().equals(".thumbnails")){
                    usbFileSize--;
                    break;
                }
                if (currentFile.getName().equals(context.getString(R.string.app_storage_dir))){
                    isPhotoSaverDir = true;
                    documentFileCount(currentFile);
                }else {
                    isPhotoSaverDir = false;
                    documentFileCount(currentFile);
                }

            } else {
                usbFileSize++;
            }
        }

    }


    /**
     * From IDLE only IDLE and ATTACHED are stored as given. DETACHED keeps the state at IDLE, and
     * every other request throws.
     */
    private Status updateStatusWhenIdle(Status status) {
        switch (status) {
            case IDLE:
            case ATTACHED:
                return status;
            case DETACHED:
                return Status.IDLE;

            case SCANNING:
            case WORKING:
            case CHOOSING_SOURCE:
            case FINISHED:
            case INTERRUPTED:
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            default:
                throw new IllegalArgumentException(getExceptionMessage(status));
        }
    }

    /**
     * From ATTACHED, an IDLE request leaves the state at ATTACHED. A SCANNING request starts the
     * scan task before SCANNING is stored.
     */
    private Status updateStatusWhenAttached(Status status) {
        switch (status) {
            case IDLE:
                return Status.ATTACHED;
            case ATTACHED:
            case DETACHED:
                return status;
            case SCANNING:
                startScanning();
                return status;
            case CHOOSING_SOURCE:
            case WORKING:
            case FINISHED:
            case INTERRUPTED:
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            default:
                throw new IllegalArgumentException(getExceptionMessage(status));
        }
    }

    /**
     * While scanning, only CHOOSING_SOURCE, SCANNING and DETACHED are accepted. All other values
     * throw before reaching the default branch.
     */
    private Status updateStatusWhenScanning(Status status) {
        switch (status) {
            case IDLE:
            case ATTACHED:
            case INTERRUPTED:
            case FINISHED:
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            case WORKING:
                throw new IllegalArgumentException(getExceptionMessage(status));
            case CHOOSING_SOURCE:
            case SCANNING:
            case DETACHED:
            default:
                return status;

        }
    }

    /**
     * A direction request starts the copy, and the stored state becomes WORKING, not the requested
     * value. IDLE, ATTACHED and DETACHED are stored as given.
     */
    private Status updateStatusWhenChooseSource(Status status) {
        Log.e("TAG", "updateStatusWhenChooseSource: "+status );
        switch (status) {
            case SCANNING:
            case CHOOSING_SOURCE:
            case INTERRUPTED:
            case FINISHED:
                throw new IllegalArgumentException(getExceptionMessage(status));
            case IDLE:
            case ATTACHED:
            case DETACHED:
                return status;
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
                startWork(status);
                return Status.WORKING;
            default:
                throw new IllegalArgumentException(getExceptionMessage(status));
        }
    }

    /**
     * FINISHED records workHasFinished. INTERRUPTED and DETACHED call stopWork, which cancels a
     * scan task only if one is still referenced.
     */
    private Status updateStatusWhenWorked(Status status) {
        switch (status) {
            case IDLE:
            case CHOOSING_SOURCE:
            case ATTACHED:
            case SCANNING:
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            case WORKING:
                throw new IllegalArgumentException(getExceptionMessage(status));
            case FINISHED:
                workHasFinished = true;
                return Status.FINISHED;
            case INTERRUPTED:
                stopWork();
                return Status.INTERRUPTED;
            case DETACHED:
                stopWork();
                return Status.DETACHED;
            default:
                throw new IllegalArgumentException(getExceptionMessage(status));
        }
    }

    /**
     * After a finished copy, only IDLE, ATTACHED, INTERRUPTED and DETACHED are accepted. A new
     * scan therefore has to pass through ATTACHED first.
     */
    private Status updateStatusWhenFinished(Status status) {
        switch (status) {
            case IDLE:
            case ATTACHED:
            case INTERRUPTED:
            case DETACHED:
                return status;
            case CHOOSING_SOURCE:
            case SCANNING:
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            case WORKING:
            case FINISHED:
            default:
                throw new IllegalArgumentException(getExceptionMessage(status));
        }
    }

    /**
     * Accepts the same four states as the finished handler, so a new session also restarts from
     * ATTACHED.
     */
    private Status updateStatusWhenDetached(Status status) {
        switch (status) {
            case IDLE:
            case ATTACHED:
            case INTERRUPTED:
            case DETACHED:
                return status;
            case CHOOSING_SOURCE:
            case SCANNING:
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            case WORKING:
            case FINISHED:
            default:
                throw new IllegalArgumentException(getExceptionMessage(status));
        }
    }

    /**
     * A WORKING request calls stopWork and stays INTERRUPTED. CHOOSING_SOURCE is accepted, so a
     * direction can be chosen again using the scan info already stored.
     */
    private Status updateStatusWhenInterrupted(Status status) {
        switch (status) {
            case IDLE:
            case ATTACHED:
            case CHOOSING_SOURCE:
                return status;
            case WORKING:
                stopWork();
                return Status.INTERRUPTED;
            case DETACHED:
                return status;
            case INTERRUPTED:
            case SCANNING:
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            case FINISHED:
            default:
                throw new IllegalArgumentException(getExceptionMessage(status));
        }
    }

    /**
     * Example: requesting SCANNING while IDLE gives "SCANNING cannot be handled in IDLE state."
     */
    private String getExceptionMessage(Status status) {
        return String.format(INVALID_STATE_MESSAGE_FORMAT, status, this.status);
    }
}
