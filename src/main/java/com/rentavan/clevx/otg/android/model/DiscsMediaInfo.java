/*
 * Tracks media on two storages, a gallery side and a USB storage side. Each side is a
 * DiscMediaInfo that holds maps of files by key, lists of DocumentFileModel for display, running
 * counts and sizes in KiB, and the free space read when it is built. The outer class forwards
 * getters to one side, sums images and videos into media counts, and adds or removes entries. Its
 * add methods take the DocumentFile from the opposite side's map under the same key, so an entry
 * can appear on one side only once the other side holds it. Inside DiscMediaInfo, addImage and
 * addVideo file each entry into the all-files view and, by last-modified day, into the today,
 * past-week and past-month views; removeImage and removeVideo take entries back out of all of
 * them.
 */
package com.rentavan.clevx.otg.android.model;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Both sides are fixed at construction, and every getter reads the live counters of the nested
 * objects, so values change as adds and removes run.
 */
public class DiscsMediaInfo {
  private final DiscMediaInfo galleryMediaInfo;
  private final DiscMediaInfo usbStorageMediaInfo;

  public DiscsMediaInfo(final DiscMediaInfo galleryDisc, final DiscMediaInfo usbStorageDisc, Context context) {
    // Both sides are required; a null for either is rejected with a NullPointerException naming
    // the two arguments before any field is set.
    if (galleryDisc == null || usbStorageDisc == null) {
      throw new NullPointerException("Invalid args: " + galleryDisc + "; " + usbStorageDisc);
    }
    this.galleryMediaInfo = galleryDisc;
    this.usbStorageMediaInfo = usbStorageDisc;
  }

  public int getUsbStorageImageCounts() {
    return usbStorageMediaInfo.getImageCounts();
  }

  public int getUsbStorageAlbumCounts() {
    return usbStorageMediaInfo.getAlbumCounts();
  }

  public int getUsbStorageVideoCounts() {
    return usbStorageMediaInfo.getVideoCounts();
  }


  public int getDateWiseUsbStorageImageCounts() {
    return usbStorageMediaInfo.getDateWiseImageCounts();
  }

  public int getWeekWiseUsbStorageImageCounts() {
    return usbStorageMediaInfo.getWeekWiseImageCounts();
  }

  public int getWeekWiseUsbStorageVideoCounts() {
    return usbStorageMediaInfo.getWeekWiseVideoCounts();
  }

  public int getMonthWiseUsbStorageImageCounts() {
    return usbStorageMediaInfo.getMonthWiseImageCounts();
  }

  public int getMonthWiseUsbStorageVideoCounts() {
    return usbStorageMediaInfo.getMonthWiseVideoCounts();
  }

  public int getDateWiseUsbStorageAlbumCounts() {
    return usbStorageMediaInfo.getDateWiseAlbumCounts();
  }

  public int getDateWiseUsbStorageVideoCounts() {
    return usbStorageMediaInfo.getDateWiseVideoCounts();
  }

  public long getUsbStorageAvailableStorage() {
    return usbStorageMediaInfo.getAvailableSize();
  }

  public long getUsbStorageMediaSize() {
    return usbStorageMediaInfo.getMediaSize();
  }

  public long getInternalStorageAvailableStorage() {
    return galleryMediaInfo.getAvailableSize();
  }

  public long getInternalStorageMediaSize() {
    return galleryMediaInfo.getMediaSize();
  }

  /**
   * Sum of the two counters, for example 12 images and 3 videos give 15; the date-, week- and
   * month-wise variants below add their matching pair the same way.
   */
  public int getUsbStorageMediaCounts() {
    return getUsbStorageImageCounts() + getUsbStorageVideoCounts();
  }

  public int getDateWiseUsbStorageMediaCounts() {
    return getDateWiseUsbStorageImageCounts() + getDateWiseUsbStorageVideoCounts();

  }

  public int getWeekWiseUsbStorageMediaCounts() {
    return getWeekWiseUsbStorageImageCounts() + getWeekWiseUsbStorageVideoCounts();

  }

  public int getMonthWiseUsbStorageMediaCounts() {
    return getMonthWiseUsbStorageImageCounts() + getMonthWiseUsbStorageVideoCounts();

  }
  /**
   * Overwrites the album count outright, unlike addUsbAlbum, which only adds one for a new name.
   */
  public void setUsbStorageAlbumCount(int albumCounts) {
    usbStorageMediaInfo.setAlbumCounts(albumCounts);
  }
  public void setGalleryAlbumCount(int albumCounts) {
    galleryMediaInfo.setAlbumCounts(albumCounts);
  }

  /**
   * The map itself is returned, so a caller that puts or removes entries changes this state
   * without updating any counter.
   */
  public Map<String, DocumentFile> getGalleryFiles() {
    return galleryMediaInfo.files;
  }
  public List<DocumentFileModel> getDateWiseGalleryModel() {
    return galleryMediaInfo.dateWiseFileModels;
  }
  public List<DocumentFileModel> getDateWiseUsbModel() {
    return usbStorageMediaInfo.dateWiseFileModels;
  }
  public List<DocumentFileModel> getWeekWiseGalleryModel() {
    return galleryMediaInfo.weekWiseFileModels;
  }
  public List<DocumentFileModel> getWeekWiseUsbModel() {
    return usbStorageMediaInfo.weekWiseFileModels;
  }
  public List<DocumentFileModel> getMonthWiseGalleryModel() {
    return galleryMediaInfo.monthWiseFileModels;
  }
  public List<DocumentFileModel> getMonthWiseUsbModel() {
    return usbStorageMediaInfo.monthWiseFileModels;
  }
  public List<DocumentFileModel> getGalleryModel() {
    return galleryMediaInfo.galleryFileModels;
  }
  public List<DocumentFileModel> getUsbModel() {
    return usbStorageMediaInfo.galleryFileModels;
  }



  public Map<String, DocumentFile> getUsbFiles() {
    return usbStorageMediaInfo.files;
  }

  /**
   * Album names are keys of a case-insensitive TreeMap, so adding "Trip" after "trip" finds it
   * present and neither replaces the stored folder nor raises the count; only a new name stores
   * the folder and adds one.
   */
  public void addGalleryAlbum(DocumentFile documentFile, String name) {
    if (!galleryMediaInfo.albums.keySet().contains(name)) {
      galleryMediaInfo.albums.put(name, documentFile);
      galleryMediaInfo.setAlbumCounts(galleryMediaInfo.getAlbumCounts() + 1);
    }
  }

  public void addUsbAlbum(DocumentFile documentFile, String name) {
    if (!usbStorageMediaInfo.albums.keySet().contains(name)) {
      usbStorageMediaInfo.albums.put(name, documentFile);
      usbStorageMediaInfo.setAlbumCounts(usbStorageMediaInfo.getAlbumCounts() + 1);
    }
  }

  /**
   * Same rule as addGalleryAlbum, but keyed by the date string and counted in dateWiseAlbumCounts.
   */
  public void addDateWiseGalleryAlbum(DocumentFile documentFile, String date) {
    if (!galleryMediaInfo.dateWiseAlbums.keySet().contains(date)) {
      galleryMediaInfo.dateWiseAlbums.put(date, documentFile);
      galleryMediaInfo.setDateWiseAlbumCounts(galleryMediaInfo.getDateWiseAlbumCounts() + 1);
    }
  }

  public void addDateWiseUsbAlbum(DocumentFile documentFile, String date) {
    if (!usbStorageMediaInfo.dateWiseAlbums.keySet().contains(date)) {
      usbStorageMediaInfo.dateWiseAlbums.put(date, documentFile);
      usbStorageMediaInfo.setDateWiseAlbumCounts(usbStorageMediaInfo.getDateWiseAlbumCounts() + 1);
    }
  }

  /**
   * The file stored on the USB side is the one the gallery side holds under key, not the file
   * argument; when the gallery has no such key, addImage receives null and nothing changes.
   * Passing false for isUsb keeps the entry out of the today view, while week and month placement
   * still apply.
   */
  public void addUsbImage(String key, DocumentFile file) {
    DocumentFile galleryFile = galleryMediaInfo.files.get(key);
    if (!usbStorageMediaInfo.files.keySet().contains(key)) {
      usbStorageMediaInfo.addImage(key, galleryFile, false);
    }
  }
  /**
   * Same as addUsbImage, but it goes through addVideo, so the video counters move instead of the
   * image ones.
   */
  public void addUsbVideo(String key, DocumentFile file) {
    DocumentFile galleryFile = galleryMediaInfo.files.get(key);
    if (!usbStorageMediaInfo.files.keySet().contains(key)) {
      usbStorageMediaInfo.addVideo(key, galleryFile, false);
    }
  }

  /**
   * The counters drop even for a key that was never added; see removeImage.
   */
  public void removeGalleryImage(String key) {
    galleryMediaInfo.removeImage(key);
  }

  public void removeGalleryVideo(String key) {
    galleryMediaInfo.removeVideo(key);
  }

  /**
   * Skips keys already in the USB today map; the file filed is again the gallery's entry for key,
   * and a missing one makes addDateWiseImage do nothing. No date check is made here, unlike the
   * isUsb path in addImage.
   */
  public void addDateWiseUsbImage(String key, DocumentFile file) {
    DocumentFile galleryFile = galleryMediaInfo.files.get(key);
    if (!usbStorageMediaInfo.dateWisefiles.keySet().contains(key)) {
      usbStorageMediaInfo.addDateWiseImage(key, galleryFile);
    }
  }

  public void addDateWiseUsbVideo(String key, DocumentFile file) {
    DocumentFile galleryFile = galleryMediaInfo.files.get(key);
    if (!usbStorageMediaInfo.dateWisefiles.keySet().contains(key)) {
      usbStorageMediaInfo.addDateWiseVideo(key, galleryFile);
    }
  }

  /**
   * Mirror of addUsbImage: the gallery side receives the USB side's file for key, and nothing
   * happens when USB lacks it.
   */
  public void addGalleryImage(String key, DocumentFile file) {
    DocumentFile usbFile = usbStorageMediaInfo.files.get(key);
    if (!galleryMediaInfo.files.keySet().contains(key)) {
      galleryMediaInfo.addImage(key, usbFile, false);
    }
  }

  public void removeUSBImage(String key) {
    usbStorageMediaInfo.removeImage(key);
  }

  public void removeUSBVideo(String key) {
    usbStorageMediaInfo.removeVideo(key);
  }

  public void addGalleryVideo(String key, DocumentFile file) {
    DocumentFile usbFile = usbStorageMediaInfo.files.get(key);
    if (!galleryMediaInfo.files.keySet().contains(key)) {
      galleryMediaInfo.addVideo(key, usbFile, false);

    }
  }

  /**
   * The source here is the USB side's today map rather than its all-files map, so only keys
   * already filed as today's on USB can be copied into the gallery's today view.
   */
  public void addDateWiseGalleryImage(String key, DocumentFile file) {
    DocumentFile usbFile = usbStorageMediaInfo.dateWisefiles.get(key);
    if (!galleryMediaInfo.dateWisefiles.keySet().contains(key)) {
      galleryMediaInfo.addDateWiseImage(key, usbFile);
    }
  }

  public void addDateWiseGalleryVideo(String key, DocumentFile file) {
    DocumentFile usbFile = usbStorageMediaInfo.dateWisefiles.get(key);
    if (!galleryMediaInfo.dateWisefiles.keySet().contains(key)) {
      galleryMediaInfo.addDateWiseVideo(key, usbFile);
    }
  }

  public int getGalleryAlbumCounts() {
    return galleryMediaInfo.getAlbumCounts();
  }

  public int getGalleryImageCounts() {
    return galleryMediaInfo.getImageCounts();
  }

  public int getGalleryVideoCounts() {
    return galleryMediaInfo.getVideoCounts();
  }

  public int getDateWiseGalleryAlbumCounts() {
    return galleryMediaInfo.getDateWiseAlbumCounts();
  }

  public int getDateWiseGalleryImageCounts() {
    return galleryMediaInfo.getDateWiseImageCounts();
  }

  public int getWeekWiseGalleryImageCounts() {
    return galleryMediaInfo.getWeekWiseImageCounts();
  }

  public int getWeekWiseGalleryVideoCounts() {
    return galleryMediaInfo.getWeekWiseVideoCounts();
  }

  public int getMonthWiseGalleryImageCounts() {
    return galleryMediaInfo.getMonthWiseImageCounts();
  }

  public int getMonthWiseGalleryVideoCounts() {
    return galleryMediaInfo.getMonthWiseVideoCounts();
  }

  public int getDateWiseGalleryVideoCounts() {
    return galleryMediaInfo.getDateWiseVideoCounts();
  }

  public int getGalleryMediaCounts() {
    return getGalleryImageCounts() + getGalleryVideoCounts();
  }

  public int getDateWiseGalleryMediaCounts() {
    return getDateWiseGalleryImageCounts() + getDateWiseGalleryVideoCounts();
  }

  public int getWeekWiseGalleryMediaCounts() {
    return getWeekWiseGalleryImageCounts() + getWeekWiseGalleryVideoCounts();
  }

  public int getMonthWiseGalleryMediaCounts() {
    return getMonthWiseGalleryImageCounts() + getMonthWiseGalleryVideoCounts();
  }

  @Override
  public String toString() {
    return "DiscsMediaInfo{" +
            "galleryMediaInfo=" + galleryMediaInfo +
            ", usbStorageMediaInfo=" + usbStorageMediaInfo +
            '}';
  }

  /**
   * Per-storage state. Each map and list is final and created empty in the constructor. The maps
   * are keyed case-insensitively, while the model lists keep insertion order and may hold several
   * models with the same name. Counts are kept by hand alongside them, and all sizes are in KiB.
   */
  public static class DiscMediaInfo {
    public final Map<String, DocumentFile> files;
    public final Map<String, DocumentFile> albums;
    public final Map<String, DocumentFile> dateWisefiles;
    public final Map<String, DocumentFile> weekWisefiles;
    public final Map<String, DocumentFile> monthWisefiles;

    public final Map<String, DocumentFile> dateWiseAlbums;
    public final List<DocumentFileModel> galleryFileModels;
    public final List<DocumentFileModel> dateWiseFileModels;
    public final List<DocumentFileModel> weekWiseFileModels;
    public final List<DocumentFileModel> monthWiseFileModels;
    private static final String LOG_TAG = "DiscMediaInfo";
    private int dateWiseAlbumCounts;
    private int monthWiseImageCounts;
    private int monthWiseVideoCounts;
    private int weekWiseImageCounts;
    private int weekWiseVideoCounts;
    private long monthWiseMediaSize;
    private long weekWiseMediaSize;
    private int dateWiseVideoCounts;
    private long dateWiseMediaSize;
    private int dateWiseImageCounts;
    /**
     * Total size in KiB; each file contributes length / 1024 rounded down, so a 1,500-byte file
     * adds 1 and a 500-byte file adds 0.
     */
    private long mediaSize;
    private int imageCounts;
    private int albumCounts;
    private int videoCounts;
    /**
     * Free space in KiB, read once at construction; it stays 0 when that lookup fails.
     */
    private long availableSize;
    private Context mContext;

    public DiscMediaInfo(Context context, Uri target) {
      // With CASE_INSENSITIVE_ORDER, keys that differ only in case, such as IMG.jpg and img.JPG,
      // share one entry in this and the other maps.
      files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      albums = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      dateWisefiles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      weekWisefiles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      monthWisefiles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      dateWiseAlbums = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      galleryFileModels = new ArrayList<>();
      dateWiseFileModels = new ArrayList<>();
      weekWiseFileModels = new ArrayList<>();
      monthWiseFileModels = new ArrayList<>();
      mContext = context;

      ParcelFileDescriptor parcelFileDescriptor = null;
      try {
        DocumentFile documentFile;
        // A URI whose string form starts with "file" is wrapped as a plain File path; anything
        // else is treated as a Storage Access Framework tree URI.
        if (target.toString().startsWith("file")) {
          File file = new File(target.getPath());
          documentFile = DocumentFile.fromFile(file);
        } else {
          documentFile = DocumentFile.fromTreeUri(context, target);
        }
        Uri documentUri = documentFile.getUri();
        // The descriptor is needed only so fstatvfs can report on the filesystem holding the
        // target; it is opened read-only and closed in the finally block whether or not the stat
        // succeeds.
        parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(documentUri, "r");
        StructStatVfs vfs = Os.fstatvfs(parcelFileDescriptor.getFileDescriptor());
        Log.i(LOG_TAG, "block_size=" + vfs.f_bsize + ", num_of_blocks=" + vfs.f_bavail);
        // f_bavail counts the blocks free to unprivileged callers. Multiplying by the block size
        // and dividing by 1024 gives KiB, for example 1,000,000 blocks of 4,096 bytes give
        // 4,000,000. Both fields are long, so the product is computed in long arithmetic.
        availableSize = (vfs.f_bavail * vfs.f_bsize) / 1024;
      } catch (FileNotFoundException | ErrnoException fe) {
        Log.e(LOG_TAG, Log.getStackTraceString(fe));
      } finally {
        if (parcelFileDescriptor != null) {
          try {
            parcelFileDescriptor.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    public int getDateWiseImageCounts() {
      return dateWiseImageCounts;
    }
    public int getWeekWiseImageCounts() {
      return weekWiseImageCounts;
    }
    public int getWeekWiseVideoCounts() {
      return weekWiseVideoCounts;
    }
    public int getMonthWiseImageCounts() {
      return monthWiseImageCounts;
    }

    public int getMonthWiseVideoCounts() {
      return monthWiseVideoCounts;
    }

    public int getDateWiseVideoCounts() {
      return dateWiseVideoCounts;
    }

    public int getDateWiseAlbumCounts() {
      return dateWiseAlbumCounts;
    }

    /**
     * Overwrites the today album count; addDateWiseGalleryAlbum and addDateWiseUsbAlbum pass the
     * old value plus one.
     */
    public void setDateWiseAlbumCounts(int albumCounts) {
      dateWiseAlbumCounts = albumCounts;
    }

    public long getDateWiseMediaSize() {
      return dateWiseMediaSize;
    }

    public long getMediaSize() {
      return mediaSize;
    }

    public long getAvailableSize() {
      return availableSize;
    }

    public int getImageCounts() {
      return imageCounts;
    }

    public int getVideoCounts() {
      return videoCounts;
    }

    public int getAlbumCounts() {
      return albumCounts;
    }

    public void setAlbumCounts(int albumCounts) {
      this.albumCounts = albumCounts;
    }

    @Override
    public String toString() {
      return "DiscMediaInfo{" +
              "files=" + files +
              ", imageCounts=" + imageCounts +
              ", videoCounts=" + videoCounts +
              ", TotalSize =" + mediaSize +
              '}';
    }

    public void addImage(String key, DocumentFile file, boolean isUsb) {
      // Files that are null or at most 10 bytes long are ignored entirely, so they touch neither
      // maps nor counters.
      if (file == null || file.length() <= 10) {
        return;
      }
      // A key already present is overwritten here, yet another model is still appended and the
      // counters rise again, which is why the outer class checks the key before calling.
      files.put(key, file);
      galleryFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
      // The today check compares dd/MM/yyyy strings in the default time zone, so any time on the
      // current calendar day matches; it runs only when isUsb is true.
      if (isUsb && dateFormat.format(new Date(System.currentTimeMillis())).equals(dateFormat.format(file.lastModified()))) {
        addDateWiseImage(key, file);
      }
      try {
        // Formatting and reparsing truncates the last-modified time to local midnight, so a file
        // from 15:30 today becomes today 00:00 and passes the not-after-today test in
        // isWithinOneWeek. A ParseException is rethrown unchecked.
        if (isWithinOneWeek(Objects.requireNonNull(dateFormat.parse(dateFormat.format(file.lastModified()))))) {
          addWeekWiseImage(key,file);
        }
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
      try {
        if (isWithinOneMonth(Objects.requireNonNull(dateFormat.parse(dateFormat.format(file.lastModified()))))) {
          addMonthWiseImage(key,file);

        }
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }

      // The overall counters are updated last, once the file has gone into every view it qualifies
      // for.
      imageCounts += 1;
      mediaSize += (file.length() / 1024);
    }

    /**
     * Same steps as addImage, feeding the date-, week- and month-wise video counters and
     * videoCounts instead.
     */
    public void addVideo(String key, DocumentFile file, boolean isUsb) {
      if (file == null || file.length() <= 10) {
        return;
      }
      files.put(key, file);
      galleryFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

      if (isUsb && dateFormat.format(new Date(System.currentTimeMillis())).equals(dateFormat.format(file.lastModified()))) {
        addDateWiseVideo(key, file);
      }
      try {
        if (isWithinOneWeek(Objects.requireNonNull(dateFormat.parse(dateFormat.format(file.lastModified()))))) {
          addWeekWiseVideo(key, file);
        }
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
      try {
        if (isWithinOneMonth(Objects.requireNonNull(dateFormat.parse(dateFormat.format(file.lastModified()))))) {
          addMonthWiseVideo(key, file);
        }
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }

      videoCounts += 1;
      mediaSize += (file.length() / 1024);
    }

    /**
     * Both bounds are truncated to midnight like the argument, and both ends are inclusive, so the
     * window covers today plus the seven days before it: eight calendar days in all. A file dated
     * after today fails.
     */
    boolean isWithinOneWeek(Date dateToCheck) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

      // Get the current date
      Calendar calendar = Calendar.getInstance();
      // Subtract 7 days from the current date
      calendar.add(Calendar.DAY_OF_MONTH, -7);
      try {
        Date currentDate = dateFormat.parse(dateFormat.format(new Date(System.currentTimeMillis()))) ;
        Date sevenDaysAgo = dateFormat.parse(dateFormat.format(calendar.getTime()));

        return !dateToCheck.before(sevenDaysAgo) && !dateToCheck.after(currentDate);
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    }
    /**
     * Same scheme with 31 days, so 32 calendar days pass, today included. The window follows a day
     * count, not calendar months.
     */
    boolean isWithinOneMonth(Date dateToCheck) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

      // Get the current date
      Calendar calendar = Calendar.getInstance();
      // Subtract 31 days from the current date
      calendar.add(Calendar.DAY_OF_MONTH, -31);
      try {
        Date currentDate = dateFormat.parse(dateFormat.format(new Date(System.currentTimeMillis()))) ;
        Date monthAgo = dateFormat.parse(dateFormat.format(calendar.getTime()));

        return !dateToCheck.before(monthAgo) && !dateToCheck.after(currentDate);
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Only null is skipped here: there is no size floor and no duplicate check, so the model list
     * and counters grow on every call even when key already sits in monthWisefiles.
     */
    public void addMonthWiseImage(String key, DocumentFile file) {
      if (file != null) {
        monthWisefiles.put(key, file);
        Log.e("TAG", "addWeekWiseImage: "+new Date(file.lastModified()).toString() );

        monthWiseFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
        monthWiseImageCounts += 1;
        monthWiseMediaSize += (file.length() / 1024);
      }
    }

    public void addMonthWiseVideo(String key, DocumentFile file) {
      if (file != null) {
        monthWisefiles.put(key, file);
        monthWiseFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
        monthWiseVideoCounts += 1;
        monthWiseMediaSize += (file.length() / 1024);
      }
    }

    /**
     * Same as addMonthWiseImage but for the week view; addImage calls it only when isWithinOneWeek
     * holds.
     */
    public void addWeekWiseImage(String key, DocumentFile file) {
      if (file != null) {
        weekWisefiles.put(key, file);
        Log.e("TAG", "addWeekWiseImage: "+new Date(file.lastModified()).toString() );

        weekWiseFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
        weekWiseImageCounts += 1;
        weekWiseMediaSize += (file.length() / 1024);
      }
    }

    public void addWeekWiseVideo(String key, DocumentFile file) {
      if (file != null) {
        weekWisefiles.put(key, file);
        weekWiseFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
        weekWiseVideoCounts += 1;
        weekWiseMediaSize += (file.length() / 1024);
      }
    }

    /**
     * Files the entry into the today view with no date check of its own; the caller decides
     * whether the file belongs to today.
     */
    public void addDateWiseImage(String key, DocumentFile file) {
      if (file != null) {
        dateWisefiles.put(key, file);
        dateWiseFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
        dateWiseImageCounts += 1;
        dateWiseMediaSize += (file.length() / 1024);
      }
    }

    public void addDateWiseVideo(String key, DocumentFile file) {
      if (file != null) {
        dateWisefiles.put(key, file);
        dateWiseFileModels.add(new DocumentFileModel(file.getName(), new Date(file.lastModified()), file));
        dateWiseVideoCounts += 1;
        dateWiseMediaSize += (file.length() / 1024);
      }
    }


    public void removeImage(String key) {
      // Maps are cleared by key, but the model lists are cleared by comparing each model's name
      // with key, ignoring case, so models go away only when key equals the file's display name.
      DocumentFile file = files.remove(key);
      galleryFileModels.removeIf(model->model.getName().equalsIgnoreCase(key));
      weekWisefiles.remove(key);
      monthWisefiles.remove(key);
      dateWisefiles.remove(key);
      // A period counter drops by one if any model matched, however many did. Its size drops only
      // when key was found in files, because the removed file supplies the length.
      if (dateWiseFileModels.removeIf(model->model.getName().equalsIgnoreCase(key))){
        dateWiseImageCounts -=1;
        if (file != null) dateWiseMediaSize -= file.length() / 1024;
      }
      if (weekWiseFileModels.removeIf(model->model.getName().equalsIgnoreCase(key))){
        weekWiseImageCounts -=1;
        if (file != null) weekWiseMediaSize -= file.length() / 1024;
      }
      if (monthWiseFileModels.removeIf(model->model.getName().equalsIgnoreCase(key))){
        monthWiseImageCounts -=1;
        if (file != null) monthWiseMediaSize -= file.length() / 1024;
      }
      // Decremented whether or not key was present, so removing an unknown key, or a video key
      // here, leaves imageCounts below the real number of images.
      imageCounts -= 1;
      if (file != null) {
        mediaSize -= file.length() / 1024;
      }

    }


    /**
     * Mirror of removeImage that adjusts the video counters; callers must pick the method that
     * matches how the key was added.
     */
    public void removeVideo(String key) {
      DocumentFile file = files.remove(key);
      galleryFileModels.removeIf(model->model.getName().equalsIgnoreCase(key));
      weekWisefiles.remove(key);
      monthWisefiles.remove(key);
      dateWisefiles.remove(key);
      if (dateWiseFileModels.removeIf(model->model.getName().equalsIgnoreCase(key))){
        dateWiseVideoCounts -=1;
        if (file != null) dateWiseMediaSize -= file.length() / 1024;
      }
      if (weekWiseFileModels.removeIf(model->model.getName().equalsIgnoreCase(key))){
        weekWiseVideoCounts -=1;
        if (file != null) weekWiseMediaSize -= file.length() / 1024;
      }
      if (monthWiseFileModels.removeIf(model->model.getName().equalsIgnoreCase(key))){
        monthWiseVideoCounts -=1;
        if (file != null) monthWiseMediaSize -= file.length() / 1024;
      }
      videoCounts -= 1;
      if (file != null) {
        mediaSize -= file.length() / 1024;
      }

    }
  }
}
