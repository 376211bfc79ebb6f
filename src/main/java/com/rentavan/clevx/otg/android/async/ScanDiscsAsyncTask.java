/*
 * Scans internal storage, an optional SD card and a USB drive in the background for JPEG, PNG and
 * HEIC images and several video types, then hands the collected media to a listener on the main
 * thread. doInBackground first counts entries on each storage with documentFileCount and fileCount
 * to get a total for the progress ratio, while a main-looper timer pushes a slow placeholder
 * percentage. It then walks each storage again, either as DocumentFile trees or through Storage
 * Access Framework queries, collecting media by file name. The USB result is passed into the
 * internal scan, SD card files are merged into the internal set, and gallery files are grouped
 * into albums by parent folder. onPreExecute must run first because it creates the StorageHelper
 * the background step uses; a failure cancels the task, which then reports null.
 */
package com.rentavan.clevx.otg.android.async;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.StorageHelper;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Takes no input, publishes Long percentages and yields the combined DiscsMediaInfo, or null when
 * the task cancels itself.
 */
public class ScanDiscsAsyncTask extends AsyncTask<Void, Long, DiscsMediaInfo> {

    /**
     * Assigned only in onPostExecute with a finished scan's result and read through
     * getMediaInfoInstance; being static, it outlives the task and is shared by all instances.
     */
    public static DiscsMediaInfo mediaInfo;
    /**
     * Static, so one listener receives progress from whichever task runs; set it before execute to
     * also get the early timer updates.
     */
    public static OnScanningProgress onScanningProgress;
    private Context context;
    private DocumentFile usbStorageDir;
    private DocumentFile internalPhotoSaverFolder;
    private Map<String, String> files;
    private OnFinishListener onFinishListener;
    private StorageHelper storageHelper;
    Handler handler;
    Runnable runnable;
    boolean isUsbDeviceFind = false;

    /**
     * Entries visited so far in the collecting pass; the numerator of the progress ratio.
     */
    long scannedEntryCount = 0;
    /**
     * Together with phoneFileSize, the totals from the counting pass that form the denominator of
     * the progress ratio; usbFileSize also holds the SD card count.
     */
    private long usbFileSize = 0;
    private long phoneFileSize = 0;

    /**
     * Shared between recursive documentFileCount calls; it decides whether entering a directory
     * adds 1 or 2.
     */
    boolean isPhotoSaverDir = false;

    /**
     * Written by the timer on the main thread and read by the worker thread, hence volatile; once
     * the timer is removed it stops changing and offsets both sides of the progress ratio.
     */
    volatile long totPer = 0;
    /**
     * Set by the worker when counting ends; a tick that sees it removes the timer and resets it to
     * false.
     */
    volatile boolean isCountingFinish = false;
    /**
     * Timer delay in milliseconds and the next percentage at which that delay grows; both change
     * while the timer runs.
     */
    int countingWaitingTime = 300, checkPercentageValue = 5;
    /**
     * Folder names never entered by the counting walks or the scans; filled at the start of
     * doInBackground and matched by exact, case-sensitive name.
     */
    List<String> skipDirectories = new ArrayList<>();

    /**
     * Static list replaced by each constructor call; calculateUsbFileCounts appends the name of
     * every image and video row it reads, including ones it then leaves out of its result.
     */
    public static List<String> fileNames;

    public static DiscsMediaInfo getMediaInfoInstance() {
        return mediaInfo;
    }

    public static void setOnScanProgressListener(OnScanningProgress onScanningProgress) {
        ScanDiscsAsyncTask.onScanningProgress = onScanningProgress;
    }

    /**
     * A new list replaces the static fileNames, so creating a task also clears the names seen by
     * any earlier instance.
     */
    public ScanDiscsAsyncTask(Context context) {
        this.context = context;
        fileNames = new ArrayList<>();
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * SD card root used only by the counting pass; the collecting pass builds its own DocumentFile
     * for the card.
     */
    DocumentFile sdcardDcimDirectory;

    /**
     * Adds one to phoneFileSize for every entry, file or folder, then recurses into folders whose
     * name has no leading dot and isn't in skipDirectories; a null directory adds nothing.
     * Example: a root with two files and a DCIM folder holding three photos gives 3 + 3 = 6.
     */
    private void fileCount(DocumentFile directory) {
        Log.e("TAG", "Init fileCount: ");
        if (directory != null && directory.listFiles() != null) {
            for (DocumentFile child : directory.listFiles()) {
                phoneFileSize = phoneFileSize + 1;
                if (child.isDirectory()) {
                    if (!child.getName().startsWith(".")) {
                        if (!skipDirectories.contains(child.getName())) {
                            Log.e("TAG", "fileCount: " + child.getName());
                            fileCount(child);
                        }
                    }
                }
            }
        }
    }
    /**
     * Adds 1 for each directory entered, or 2 when isPhotoSaverDir is set, plus 1 for every file
     * and every hidden directory. Directories named in skipDirectories add nothing. Example, with
     * the flag starting false: a root with three files and the app storage folder holding two
     * files gives 1 + 3 + 2 + 2 = 8. directory must not be null.
     */
    private void documentFileCount(DocumentFile directory) {
        Log.e("TAG", "Init documentFileCount: ");

        // Entries inside the app storage directory are weighted twice
        if (isPhotoSaverDir) {
            usbFileSize = usbFileSize + 2;
        } else {
            usbFileSize = usbFileSize + 1;
        }

        // Each subdirectory sets the flag just before its recursive call, so only the first
        // increment of a later top-level call, such as the USB count after the card count, depends
        // on the value left by the previous walk.
        for (DocumentFile child : directory.listFiles()) {
            if (child.isDirectory()) {
                if (!child.getName().startsWith(".")) {
                    if (!skipDirectories.contains(child.getName())) {
                        Log.e("TAG", "documentFileCount: " + child.getName());
                        if (child.getName().equals(context.getString(R.string.app_storage_dir))) {
                            isPhotoSaverDir = true;
                            documentFileCount(child);
                        } else {
                            isPhotoSaverDir = false;
                            documentFileCount(child);
                        }

                    }
                } else {
                    usbFileSize = usbFileSize + 1;
                }
            } else {
                usbFileSize = usbFileSize + 1;
            }
        }
    }

    @Override
    protected DiscsMediaInfo doInBackground(Void... voids) {

        // Filled before the timer starts and before any walk reads it; because matching is exact,
        // a folder named android or cache with other casing is still entered.
        skipDirectories.add("Android");
        skipDirectories.add("LOST.DIR");
        skipDirectories.add("cache");
        skipDirectories.add("Alarms");
        skipDirectories.add("Notifications");
        skipDirectories.add("Podcasts");
        skipDirectories.add("Ringtones");
        skipDirectories.add("Playlists");
        skipDirectories.add("WhatsApp Audio");
        skipDirectories.add("WhatsApp Voice Notes");
        skipDirectories.add("WhatsApp Documents");

        // The worker thread has no Looper, so the placeholder timer is posted to the main one,
        // where its publishProgress calls also land.
        handler = new Handler(Looper.getMainLooper());
        // Advances the progress slowly (up to 80) while the files are being counted
        runnable = new Runnable() {
            @Override
            public void run() {
                // Publishing stops at 80, so the counting phase alone never shows more than 80
                // percent.
                if (totPer < 80) {
                    publishProgress(++totPer);
                }
                // Reposting happens before the finish check so that removeCallbacks below can drop
                // this very post; after 80 the timer keeps reposting without publishing until
                // counting ends.
                handler.postDelayed(this, countingWaitingTime);
                // Each time totPer reaches the threshold the delay grows by 500 ms and the
                // threshold by 5, taking effect from the next repost: about 300 ms per step up to
                // 5, then 800 ms up to 10, then 1300 ms, so a long count slows the placeholder
                // down.
                if (totPer >= checkPercentageValue && !isCountingFinish) {
                    countingWaitingTime = countingWaitingTime + 500;
                    checkPercentageValue = checkPercentageValue + 5;
                } else if (isCountingFinish) {
                    isCountingFinish = false;
                    handler.removeCallbacks(this);
                }
            }
        };
        // First tick after 300 ms; the counting below runs meanwhile on the worker thread.
        handler.postDelayed(runnable, countingWaitingTime);
        try {
            // A file: URI from StorageHelper is wrapped as a plain File and anything else as a
            // document tree; when MainActivity.isAboveLollipop() is false only the File form is
            // used.
            if (MainActivity.isAboveLollipop()) {
                if (storageHelper.getUsbDirectory(context).toString().startsWith("file")) {
                    usbStorageDir = DocumentFile.fromFile(new File(storageHelper.getUsbDirectory(context).getPath()));
                } else {
                    usbStorageDir = DocumentFile.fromTreeUri(context, storageHelper.getUsbDirectory(context));
                }
            } else {
                usbStorageDir = DocumentFile.fromFile(new File(storageHelper.getUsbDirectory(context).getPath()));
            }
            try {
                // Looks up the app storage folder at the top of external storage and creates it
                // when absent; a failure here is only logged and the scan goes on.
                internalPhotoSaverFolder = DocumentFile.fromFile(Environment.getExternalStorageDirectory()).findFile(context.getString(R.string.app_storage_dir));
                if (internalPhotoSaverFolder == null) {
                    internalPhotoSaverFolder = DocumentFile.fromFile(Environment.getExternalStorageDirectory()).createDirectory(context.getString(R.string.app_storage_dir));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The card is counted only when StorageHelper returns a non-empty value, and its
            // entries go into usbFileSize.
            if (!storageHelper.getSdCardDirectory(context).toString().isEmpty()) {
                sdcardDcimDirectory = DocumentFile.fromFile(new File(storageHelper.getSdCardDirectory(context).getPath()));
                if (sdcardDcimDirectory != null) {
                    documentFileCount(sdcardDcimDirectory);
                }
            }

            // The internal root comes from the "uri" preferences; if the key is missing, the null
            // string reaches Uri.parse and the failure lands in the outer catch, which cancels the
            // task.
            SharedPreferences sharedPreferences = context.getSharedPreferences("uri", Context.MODE_PRIVATE);
            Uri uri = Uri.parse(sharedPreferences.getString(MainActivity.INTERNAL_STORAGE, null));
            DocumentFile file = null;
            // Same choice as for USB: file: URIs become plain File wrappers, other URIs document
            // trees.
            if (uri.toString().startsWith("file")) {
                file = DocumentFile.fromFile(new File(uri.getPath()));
            } else {
                file = DocumentFile.fromTreeUri(context, uri);
            }
            // fileCount adds nothing for a null DocumentFile, so an unresolvable tree only lowers
            // the total.
            fileCount(file);

            if (usbStorageDir != null) {
                documentFileCount(usbStorageDir);
            }

            // The flag makes a tick already running remove itself and the removal drops any
            // pending tick, so totPer stops advancing and both counts are final before scanning
            // starts.
            isCountingFinish = true;
            handler.removeCallbacks(runnable);
            DiscsMediaInfo.DiscMediaInfo usbDiscMediaInfo;
            try {
                // The USB scan follows the same file-versus-tree choice as above: DocumentFile
                // recursion for file: URIs, document queries for tree URIs.
                if (MainActivity.isAboveLollipop()) {
                    if (storageHelper.getUsbDirectory(context).toString().startsWith("file")) {
                        usbDiscMediaInfo = calculateUsbFileCountsByFile(usbStorageDir, null, null);
                    } else {
                        usbDiscMediaInfo = calculateUsbFileCounts(usbStorageDir.getUri(), null, null);
                    }
                } else {
                    usbDiscMediaInfo = calculateUsbFileCountsByFile(usbStorageDir, null, null);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                this.cancel(true);
                return null;
            }
            DiscsMediaInfo.DiscMediaInfo internalDiscMediaInfo;
            // The USB result goes in as onlyFilesToSkip, so each internal image or video whose
            // name is already in it is passed to its removeImage or removeVideo and not added to
            // the internal set.
            internalDiscMediaInfo = calculateInternalDcimFileCounts(file, usbDiscMediaInfo);

            // Besides an empty value, the text NaN from StorageHelper also means there is no card
            // to scan.
            if (!storageHelper.getSdCardDirectory(context).toString().isEmpty() && !storageHelper.getSdCardDirectory(context).toString().equals("NaN")) {
                DocumentFile sdcardDirectory = DocumentFile.fromFile(new File(storageHelper.getSdCardDirectory(context).getPath()));
                // The card is scanned with no skip set into its own info, so its files never touch
                // the USB set.
                DiscsMediaInfo.DiscMediaInfo sdcardDiscMediaInfo = calculateExternalDcimFileCountsByFile(sdcardDirectory, null);
                for (String key : sdcardDiscMediaInfo.files.keySet()) {
                    DocumentFile val = sdcardDiscMediaInfo.files.get(key);

                    // Card files are scanned on their own and merged by name, so an internal entry
                    // with the same name is kept and never replaced.
                    if (!internalDiscMediaInfo.files.containsKey(val.getName())) {
                        if (isImage(val.getType())) {
                            internalDiscMediaInfo.addImage(val.getName(), val, true);
                        } else if (isVideo(val.getType())) {
                            internalDiscMediaInfo.addVideo(val.getName(), val, true);
                        }
                    }
                }
            }

            // This local shadows the static mediaInfo field; the static one is set only in
            // onPostExecute.
            DiscsMediaInfo mediaInfo = new DiscsMediaInfo(internalDiscMediaInfo, usbDiscMediaInfo, context);


            // Case-insensitive keys make folder names such as Camera and camera count as one
            // album.
            files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            publishProgress(98L);
            for (DocumentFile galleryFile : mediaInfo.getGalleryFiles().values()) {
                // The parent folder is taken from the URI path, so grouping follows the directory
                // layout of file: URIs.
                File mediaFile = new File(galleryFile.getUri().getPath());
                // Only the first file seen in a folder creates its album; later files in the same
                // folder just overwrite the map entry.
                if (!files.keySet().contains(mediaFile.getParentFile().getName())) {
                    mediaInfo.addGalleryAlbum(DocumentFile.fromFile(mediaFile.getParentFile()), mediaFile.getParentFile().getName());
                }
                files.put(mediaFile.getParentFile().getName(), galleryFile.getUri().toString());
            }

            publishProgress(99L);
            // The map is cleared so the USB loop below starts from an empty map.
            files.clear();

            for (DocumentFile usbFile : mediaInfo.getUsbFiles().values()) {

                // Every USB file is put under the same key, so after the loop only the last file's
                // URI stays mapped.
                files.put("USB Drive", usbFile.getUri().toString());
            }
            publishProgress(100L);

            return mediaInfo;
        } catch (Exception e) {
            e.printStackTrace();
            // As after a failed USB count: the progress timer stops and the task is cancelled, so
            // onCancelled tells the listener that there is no result.
            isCountingFinish = true;
            handler.removeCallbacks(runnable);
            this.cancel(true);
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground, so storageHelper is set before any
        // background step uses it.
        storageHelper = new StorageHelper();
    }

    @Override
    protected void onPostExecute(DiscsMediaInfo discsMediaInfo) {
        // doInBackground returns null only after cancelling itself, and a cancelled task reaches
        // onCancelled instead, so this stores a finished scan's result.
        mediaInfo = discsMediaInfo;

        if (onFinishListener != null) {
            if (discsMediaInfo != null) {
                onFinishListener.onFinish(discsMediaInfo);
                // The task has already finished at this point; onFinish has been called with the
                // result before this.
                cancel(true);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // The listener set through setOnScanProgressListener gets every update while it is set.
        if (onScanningProgress != null) {
            onScanningProgress.onScan(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (onFinishListener != null) {
            onFinishListener.onFinish(null);
        }
    }

    /**
     * Scans the internal root with photoSaverFile null, so only hidden folders and skipDirectories
     * are left out; the info's root URI is read again from the same preference used in
     * doInBackground.
     */
    private DiscsMediaInfo.DiscMediaInfo calculateInternalDcimFileCounts(DocumentFile directory, DiscsMediaInfo.DiscMediaInfo onlyFilesToSkip) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("uri", Context.MODE_PRIVATE);
        DiscsMediaInfo.DiscMediaInfo discMediaInfo = new DiscsMediaInfo.DiscMediaInfo(context, Uri.parse(sharedPreferences.getString(MainActivity.INTERNAL_STORAGE, null)));

        calculateDocumentFiles(directory, discMediaInfo, onlyFilesToSkip, null);

        return discMediaInfo;
    }

    /**
     * Breadth-first walk over document queries, the same way calculateUsbFileCounts works, but
     * .thumbnails is the only folder name it never enters and it doesn't update the progress.
     */
    private DiscsMediaInfo.DiscMediaInfo calculateExternalDcimFileCountsByUri(Uri uri, DocumentFile skippedFolder, DiscsMediaInfo.DiscMediaInfo onlyFilesToSkip) {
        DiscsMediaInfo.DiscMediaInfo discMediaInfo = new DiscsMediaInfo.DiscMediaInfo(context, Uri.fromFile(Environment.getExternalStorageDirectory()));
        ContentResolver contentResolver = context.getContentResolver();

        List<Uri> nodes = new LinkedList<>();
        nodes.add(uri);

        Uri childUri = null;
        // The list acts as a queue: each folder URI is queried once and its subfolders are
        // appended at the end.
        while (!nodes.isEmpty()) {
            Uri node = nodes.remove(0);
            Log.e("TAG", "node uri: " + node);

            // The projection order fixes the column indexes 0, 1 and 2 read below.
            Cursor cursor = contentResolver.query(node, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    final String documentId = cursor.getString(0);
                    final String name = cursor.getString(1);
                    final String mimeType = cursor.getString(2);
                    Log.e("ExternalDCIM File: ", "ID: " + documentId + ", name: " + name + ", mime: " + mimeType);
                    if (isDirectory(mimeType)) {
                        if (!name.equals(".thumbnails")) {
                            if (MainActivity.isAboveLollipop()) {
                                // The children URI is built from the root tree URI plus the
                                // folder's document ID; file rows build their document URI from
                                // the childUri of the most recent folder row.
                                childUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
                                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(childUri, documentId);
                                DocumentFile documentFile = DocumentFile.fromSingleUri(context, docUri);
                            }
                            if (skippedFolder != null) {
                                if (!name.equals(skippedFolder.getName())) {
                                    nodes.add(childUri);
                                }
                            } else {
                                nodes.add(childUri);
                            }
                        }
                    } else {
                        if (MainActivity.isAboveLollipop()) {
                            if (isImage(mimeType)) {
                                if (onlyFilesToSkip != null) {
                                    if (!onlyFilesToSkip.files.containsKey(name)) {
                                        discMediaInfo.addImage(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId)), true);
                                    } else {
                                        onlyFilesToSkip.removeImage(name);
                                    }
                                } else {
                                    discMediaInfo.addImage(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId)), true);
                                }

                            } else if (isVideo(mimeType)) {
                                if (onlyFilesToSkip != null) {
                                    if (!onlyFilesToSkip.files.containsKey(name)) {
                                        discMediaInfo.addVideo(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId)), true);
                                    } else {
                                        onlyFilesToSkip.removeVideo(name);
                                    }
                                } else {
                                    discMediaInfo.addVideo(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId)), true);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally, so a failing row still releases the cursor and the walk moves
                // on to the next queued node.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return discMediaInfo;
    }

    /**
     * Same as the internal scan but used for the SD card; the info is still rooted at the internal
     * storage URI from preferences.
     */
    private DiscsMediaInfo.DiscMediaInfo calculateExternalDcimFileCountsByFile(DocumentFile directory, DiscsMediaInfo.DiscMediaInfo onlyFilesToSkip) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("uri", Context.MODE_PRIVATE);
        DiscsMediaInfo.DiscMediaInfo discMediaInfo = new DiscsMediaInfo.DiscMediaInfo(context, Uri.parse(sharedPreferences.getString(MainActivity.INTERNAL_STORAGE, null)));

        calculateDocumentFiles(directory, discMediaInfo, onlyFilesToSkip, null);
        return discMediaInfo;
    }

    /**
     * DocumentFile scan of the USB drive, rooted at StorageHelper's USB URI; photoSaverFile, when
     * given, names a folder that is not entered.
     */
    private DiscsMediaInfo.DiscMediaInfo calculateUsbFileCountsByFile(DocumentFile directory, DiscsMediaInfo.DiscMediaInfo onlyFilesToSkip, DocumentFile photoSaverFile) {
        DiscsMediaInfo.DiscMediaInfo discMediaInfo = new DiscsMediaInfo.DiscMediaInfo(context, storageHelper.getUsbDirectory(context));

        calculateDocumentFiles(directory, discMediaInfo, onlyFilesToSkip, photoSaverFile);

        return discMediaInfo;
    }

    /**
     * Recursively collects images and videos into discoveredFiles by file name, publishing
     * progress for every entry. Hidden folders, skipDirectories and folders named like
     * photoSaverFile are not entered. A name already in discoveredFiles is not added again, so the
     * first file found with that name wins; a name found in onlyFilesToSkip is passed to its
     * remove method instead of being added. A null or missing directory adds nothing.
     */
    private void calculateDocumentFiles(DocumentFile directory, DiscsMediaInfo.DiscMediaInfo discoveredFiles, DiscsMediaInfo.DiscMediaInfo onlyFilesToSkip, DocumentFile photoSaverFile) {

        if (directory != null && directory.exists()) {
            for (DocumentFile f : directory.listFiles()) {
                scannedEntryCount = scannedEntryCount + 1;
                // Scan progress climbs to 97 when scannedEntryCount reaches phoneFileSize +
                // usbFileSize, and the fixed steps 98 to 100 follow later. totPer is added to both
                // sides, so the first value is above zero. Example: 50 entries done, totPer 20,
                // totals 100 and 80 give (50 + 20) / (100 + 80 + 20) * 97 = 33.95, published as
                // 34. With nothing done the same totals give 20 / 200 * 97, about 10.
                publishProgress(Math.round(((double) (scannedEntryCount + totPer) / (double) (phoneFileSize + usbFileSize + totPer)) * 97));
                Log.e("Phone File", "Phone File: " + Math.round(((double) (scannedEntryCount + totPer) / (double) (phoneFileSize + usbFileSize + totPer)) * 97));
                if (f.isDirectory()) {
                    if (!f.getName().startsWith(".")) {
                        if (!skipDirectories.contains(f.getName())) {
                            // Exactly one of these two branches recurses: with a photoSaverFile,
                            // every folder except the one with its name; without one, every
                            // folder.
                            if (photoSaverFile != null) {
                                if (!f.getName().equals(photoSaverFile.getName())) {
                                    calculateDocumentFiles(f, discoveredFiles, onlyFilesToSkip, photoSaverFile);
                                }
                            }

                            if (photoSaverFile == null) {
                                calculateDocumentFiles(f, discoveredFiles, onlyFilesToSkip, photoSaverFile);
                            }


                        }
                    }
                } else {
                    // isImage and isVideo call equals on the type, so a file whose type is null
                    // throws out of this walk.
                    if (isImage(f.getType())) {
                        if (onlyFilesToSkip != null) {
                            if (onlyFilesToSkip.files.containsKey(f.getName())) {
                                onlyFilesToSkip.removeImage(f.getName());
                            } else {
                                if (!discoveredFiles.files.containsKey(f.getName())) {
                                    discoveredFiles.addImage(f.getName(), f, true);
                                }
                            }
                        } else {
                            if (!discoveredFiles.files.containsKey(f.getName())) {
                                discoveredFiles.addImage(f.getName(), f, true);
                            }
                        }
                    } else if (isVideo(f.getType())) {
                        if (onlyFilesToSkip != null) {
                            if (onlyFilesToSkip.files.containsKey(f.getName())) {
                                onlyFilesToSkip.removeVideo(f.getName());
                            } else {
                                if (!discoveredFiles.files.containsKey(f.getName())) {
                                    discoveredFiles.addVideo(f.getName(), f, true);
                                }
                            }
                        } else {
                            if (!discoveredFiles.files.containsKey(f.getName())) {
                                discoveredFiles.addVideo(f.getName(), f, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Like calculateDocumentFiles for the top level, but without the skipDirectories check there;
     * folders below it are handed to calculateDocumentFiles, which does apply it.
     */
    private void calculateUsbFilesCount(DocumentFile directory, DiscsMediaInfo.DiscMediaInfo discoveredFiles, DiscsMediaInfo.DiscMediaInfo onlyFilesToSkip, DocumentFile photoSaverFile) {
        if (directory != null && directory.exists()) {
            for (DocumentFile f : directory.listFiles()) {
                scannedEntryCount = scannedEntryCount + 1;
                // Same progress formula as in calculateDocumentFiles, so both walks add to one
                // running ratio.
                publishProgress(Math.round(((double) (scannedEntryCount + totPer) / (double) (phoneFileSize + usbFileSize + totPer)) * 97));
                if (f.isDirectory()) {
                    if (!f.getName().startsWith(".")) {
                        if (photoSaverFile != null) {
                            if (!f.getName().equals(photoSaverFile.getName())) {
                                calculateDocumentFiles(f, discoveredFiles, onlyFilesToSkip, photoSaverFile);
                            }
                        }

                        if (photoSaverFile == null) {
                            calculateDocumentFiles(f, discoveredFiles, onlyFilesToSkip, photoSaverFile);
                        }
                    }
                } else {
                    if (isImage(f.getType())) {
                        if (onlyFilesToSkip != null) {
                            if (onlyFilesToSkip.files.containsKey(f.getName())) {
                                onlyFilesToSkip.removeImage(f.getName());
                            } else {
                                if (!discoveredFiles.files.containsKey(f.getName())) {
                                    discoveredFiles.addImage(f.getName(), f, true);
                                }
                            }
                        } else {
                            if (!discoveredFiles.files.containsKey(f.getName())) {
                                discoveredFiles.addImage(f.getName(), f, true);
                            }
                        }
                    } else if (isVideo(f.getType())) {
                        if (onlyFilesToSkip != null) {
                            if (onlyFilesToSkip.files.containsKey(f.getName())) {
                                onlyFilesToSkip.removeVideo(f.getName());
                            } else {
                                if (!discoveredFiles.files.containsKey(f.getName())) {
                                    discoveredFiles.addVideo(f.getName(), f, true);
                                }
                            }
                        } else {
                            if (!discoveredFiles.files.containsKey(f.getName())) {
                                discoveredFiles.addVideo(f.getName(), f, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Breadth-first walk of a USB document tree through content queries, collecting images and
     * videos into an info rooted at usbStorageDir. Every row read counts toward progress, and each
     * queued folder is queried once. Folders are queued only when MainActivity.isAboveLollipop()
     * is true, their name has no leading dot, isn't in skipDirectories and doesn't match
     * skippedFolder. With onlyFilesToSkip, a name found there is removed from it instead of added
     * here; without it, a name already collected is not added twice.
     */
    private DiscsMediaInfo.DiscMediaInfo calculateUsbFileCounts(Uri uri, DocumentFile skippedFolder, DiscsMediaInfo.DiscMediaInfo onlyFilesToSkip) {
        DiscsMediaInfo.DiscMediaInfo discMediaInfo = new DiscsMediaInfo.DiscMediaInfo(context, usbStorageDir.getUri());
        ContentResolver contentResolver = context.getContentResolver();

        List<Uri> nodes = new LinkedList<>();
        nodes.add(uri);
        Uri childUri = null;
        while (!nodes.isEmpty()) {
            Uri node = nodes.remove(0);
            Cursor cursor = contentResolver.query(node, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
            try {
                // A null cursor throws on moveToNext inside the try, so that node is logged and
                // skipped and the finally block sees null.
                while (cursor.moveToNext()) {
                    final String documentId = cursor.getString(0);
                    final String name = cursor.getString(1);
                    final String mimeType = cursor.getString(2);
                    // Every row, file or folder, counts here, just as each entry was counted in
                    // documentFileCount.
                    scannedEntryCount = scannedEntryCount + 1;
                    publishProgress(Math.round(((double) (scannedEntryCount + totPer) / (double) (phoneFileSize + usbFileSize + totPer)) * 97));
                    Log.e("USB File", "USB File: " + Math.round(((double) (scannedEntryCount + totPer) / (double) (phoneFileSize + usbFileSize + totPer)) * 97));
                    if (isDirectory(mimeType)) {
                        if (MainActivity.isAboveLollipop()) {
                            if (!name.startsWith(".") && !skipDirectories.contains(name)) {
                                childUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
                                if (skippedFolder != null) {
                                    // When skippedFolder is given, a folder with its name is not
                                    // entered.
                                    if (!name.equals(skippedFolder.getName())) {
                                        nodes.add(childUri);
                                    }
                                } else {
                                    nodes.add(childUri);
                                }
                            } else {
                                Log.e("TAG", "calculateUsbFileCounts: Check Inside");
                            }
                        }
                    } else {
                        if (MainActivity.isAboveLollipop()) {
                            if (isImage(mimeType)) {
                                // Every image name is recorded in the static fileNames, whether
                                // it's then added, skipped or a duplicate.
                                fileNames.add(name);
                                if (onlyFilesToSkip != null) {
                                    if (!onlyFilesToSkip.files.containsKey(name)) {
                                        discMediaInfo.addImage(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId)), true);
                                    } else {
                                        onlyFilesToSkip.removeImage(name);
                                    }
                                } else {

                                    DocumentFile file = DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId));
                                    if (file != null) {
                                        // The check uses the DocumentFile's own name while the key
                                        // added is the row's display name; when they match, the
                                        // first file with a name wins.
                                        if (!discMediaInfo.files.containsKey(file.getName())) {
                                            discMediaInfo.addImage(name, file, true);
                                        }
                                    }
                                }

                            } else if (isVideo(mimeType)) {
                                fileNames.add(name);

                                if (onlyFilesToSkip != null) {
                                    if (!onlyFilesToSkip.files.containsKey(name)) {
                                        discMediaInfo.addVideo(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId)), true);
                                    } else {
                                        onlyFilesToSkip.removeVideo(name);
                                    }
                                } else {
                                    DocumentFile file = DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childUri, documentId));
                                    if (file != null) {
                                        if (!discMediaInfo.files.containsKey(file.getName())) {
                                            discMediaInfo.addVideo(name, file, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return discMediaInfo;
    }


    /**
     * The constant is the receiver, so a null MIME type gives false instead of throwing.
     */
    private boolean isDirectory(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Exact matches only: types with parameters or other casing count as neither image nor video,
     * and a null type throws.
     */
    private boolean isImage(String mimeType) {
        return mimeType.equals("image/jpeg") ||
                mimeType.equals("image/png") ||
                mimeType.equals("image/heic");
    }

    private boolean isVideo(String mimeType) {
        return mimeType.equals("video/mp4") ||
                mimeType.equals("video/3gpp") ||
                mimeType.equals("video/quicktime") ||
                mimeType.equals("video/hevc") ||
                mimeType.equals("video/x-matroska");
    }

    /**
     * Closes an optional resource, logging checked failures and swallowing them, while runtime
     * exceptions are logged and rethrown to the caller.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                rethrown.printStackTrace();
                throw rethrown;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the percentages this task publishes: the timer steps up to 80, the scan ratio and then
     * 98, 99 and 100.
     */
    public interface OnScanningProgress {
        void onScan(long percentage);
    }

    /**
     * onFinish gets the scan result, or null when the task was cancelled.
     */
    public interface OnFinishListener {
        void onFinish(DiscsMediaInfo discsMediaInfo);
    }

    public interface OnCountFinishListener {
        void onCountFinish(boolean isTotalCountingFinished, boolean isFoundUsb);
    }

}
