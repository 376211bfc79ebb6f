package com.rentavan.clevx.otg.android.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Singleton, provides access and simplifies work with supported by application
 * {@link SharedPreferences}
 */
public class Preferences {

    /**
     * Divider which is used for serialization of list with file paths.
     */
    private static final char FILE_PATH_DIVIDER = ',';

    /**
     * Key for storing file paths for selection.
     */
    private static final String FILES_PATHS_FOR_SELECTION_KEY = "FILES_PATHS_FOR_SELECTION";

    /**
     * Key for storing file paths for copy.
     */
    private static final String FILES_PATHS_FOR_COPY_KEY = "FILES_PATHS_FOR_COPY";

    /**
     * Name of SharedPreferences which is used in application.
     */
    private static final String PREFERENCES_NAME = "com.rentavan.clevx.otg.android.content.Preferences.PREFERENCES";

    /**
     * Current version of SharedPreferences which is used in application.
     */
    private static final int PREFERENCES_VERSION = 3;

    /**
     * Key by which the version of SharedPreferences is stored.
     */
    private static final String PREFERENCES_VERSION_KEY = "PREFERENCES_VERSION";

    /**
     * Default value of preferences version if it didn't say.
     */
    private static final int DEFAULT_PREFERENCES_VERSION = -1;

    /**
     * Key by which attached device name placed in SharedPreferences.
     */
    private static final String ATTACHED_DEVICE_NAME_KEY = "ATTACHED_DEVICE_NAME";


    /**
     * Read once in initialize; the matching setters do not write these keys back.
     */
    private static final String SCREEN_DP_HEIGHT_KEY = "SCREEN_DP_HEIGHT";


    private static final String SCREEN_DP_WIDTH_KEY = "SCREEN_DP_WIDTH";

    /**
     * Holds the last scan date as a string formatted by setLastScanTime.
     */
    public static final String LAST_SCAN = "LAST_SCAN";
    public static final String IS_LAST_SCAN_ENABLE = "IS_LAST_SCAN_ENABLE";


    /**
     * Key shows that whether copied files should be deleted after copy process.
     */
    public static final String DELETE_FILES_AFTER_COPY_KEY = "DELETE_FILES_AFTER_COPY";

    /**
     * Key shows that whether user(manually) files should be chosen by user for copy process.
     */
    public static final String CHOOSE_FILES_MANUALLY_KEY = "CHOOSES_FILE_MANUALLY";

    public static final String LAST_INDEX = "LAST_INDEX";
    /**
     * Key shows that whether user(manually) files should be chosen by user for copy process.
     */
    public static final String STORAGE_CHOOSE_FILES_MANUALLY_KEY = "STORAGE_CHOOSES_FILE_MANUALLY";


    public static final String SUMMARY_GUIDE = "SUMMARY_GUIDE";
    public static final String TOOLBAR_GUIDE = "TOOLBAR_GUIDE";
    public static final String SELECT_IMAGES_GUIDE = "SELECT_IMAGES_GUIDE";
    public static final String SELECT_ALBUM_GUIDE = "SELECT_ALBUM_GUIDE";
    public static final String CHOOSE_SOURCE_BUTTON_GUIDE = "CHOOSE_SOURCE_BUTTON_GUIDE";

    /**
     * Has initialized.
     */
    private boolean hasInitialized;

    /**
     * {@link SharedPreferences} of application.
     */
    public final SharedPreferences preferences;

    /**
     * Singleton instance.
     */
    private static Preferences instance;

    /**
     * Attached device name.
     */
    private String attachedDeviceName;


    /**
     * Screen height in dp.
     */
    private float screenDpHeight;


    /**
     * Screen width in dp.
     */
    private float screenDpWidth;

    /**
     * Method creates Preferences or return already created one.
     *
     * @param context is needs for access to preferences, storages etc.
     * @return instance of Preferences.
     */
    public static Preferences getInstance(Context context) {
        // Created lazily under the class lock. Only the first caller's context is used; later
        // contexts are ignored.
        synchronized (Preferences.class) {
            if (instance == null) {
                instance = new Preferences(context);
            }

            return instance;
        }
    }


    /**
     * Private constructor.
     *
     * @param context is needs for access to preferences.
     */
    private Preferences(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        preferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        initialize();
    }

    /**
     * Initialization of prefrence object.
     * Reads serialized object from preferences.
     */
    private void initialize() {
        if (hasInitialized) {
            return;
        }

        hasInitialized = true;

        // If the stored version is missing (-1) or differs, every stored key is wiped and the
        // current version is written. Raising PREFERENCES_VERSION therefore erases all user
        // settings.
        if (PREFERENCES_VERSION != preferences.getInt(PREFERENCES_VERSION_KEY,
                DEFAULT_PREFERENCES_VERSION)) {
            preferences.edit().clear()
                    .putInt(PREFERENCES_VERSION_KEY, PREFERENCES_VERSION).commit();
        }

        // Cached in fields. setAttachedDeviceName and the screen dp setters change only these
        // fields and never persist them.
        attachedDeviceName = preferences.getString(ATTACHED_DEVICE_NAME_KEY, null);

        screenDpWidth = preferences.getFloat(SCREEN_DP_WIDTH_KEY, 0);

        screenDpHeight = preferences.getFloat(SCREEN_DP_HEIGHT_KEY, 0);
    }

    /**
     * @return whether copied files should be deleted after copy process.
     */
    public boolean isDeleteFilesAfterCopy() {
        return preferences.getBoolean(DELETE_FILES_AFTER_COPY_KEY, false);
    }

    /**
     * @return whether user(manually) files should be chosen by user for copy process.
     */
    public boolean isChooseFilesManually() {
        return preferences.getBoolean(CHOOSE_FILES_MANUALLY_KEY, false);
    }

    /**
     * @return whether user(manually) files should be chosen by usr for copy process.
     */
    public boolean isStorageDialogChooseFilesManually() {
        return preferences.getBoolean(STORAGE_CHOOSE_FILES_MANUALLY_KEY, false);
    }

    /**
     * An empty or null key is rejected. commit() writes synchronously on the calling thread.
     */
    public void setBooleanValue(final String key, final boolean value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key cannot be empty.");
        }

        preferences.edit().putBoolean(key, value).commit();
    }

    public void setIntValue(final String key, final int value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key cannot be empty.");
        }

        preferences.edit().putInt(key, value).commit();
    }
    /**
     * Returns -1 when the key is absent; getBooleanValue returns false instead.
     */
    public int getIntValue(final String key) {
        return preferences.getInt(key, -1);
    }
    public boolean getBooleanValue(final String key) {
        return preferences.getBoolean(key, false);
    }


    public float getScreenDpHeight() {
        return screenDpHeight;
    }

    public void setScreenDpHeight(float screenDpHeight) {
        this.screenDpHeight = screenDpHeight;
    }


    public float getScreenDpWidth() {
        return screenDpWidth;
    }

    public void setScreenDpWidth(float screenDpWidth) {
        this.screenDpWidth = screenDpWidth;
    }

    /**
     * Return file paths witch are chooses for selection.
     */
    public List<String> getFilesPathsForSelection() {
        return deserializeFilesPaths(preferences.getString(FILES_PATHS_FOR_SELECTION_KEY, null));
    }

    /**
     * Saves new file paths for selection.
     */
    public void setFilesPathsForSelection(final List<String> filePaths) {
        preferences.edit().putString(FILES_PATHS_FOR_SELECTION_KEY,
                serializeFilesPaths(filePaths)).commit();
    }

    /**
     * Return file paths witch are chooses for copy.
     */
    public List<String> getFilesPathsForCopy() {
        return deserializeFilesPaths(preferences.getString(FILES_PATHS_FOR_COPY_KEY, null));
    }

    /**
     * Saves new file paths for copy.
     */
    public void setFilesPathsForCopy(final List<String> filePaths) {
        preferences.edit().putString(FILES_PATHS_FOR_COPY_KEY,
                serializeFilesPaths(filePaths)).commit();
    }


    /**
     * Return list of device, which ever attached with OTG
     */
    public List<String> getDeviceList() {
        // Uses the same comma format as the file path lists, under the literal key "device_list".
        return deserializeFilesPaths(preferences.getString("device_list",
                null));
    }

    /**
     * Saves list of device, which ever attached with OTG
     */
    public void setDeviceList(final List<String> list) {
        preferences.edit().putString("device_list", serializeFilesPaths(list)).commit();
    }

    /**
     * Return name of attached device.
     */
    public synchronized String getAttachedDeviceName() {
        return attachedDeviceName;
    }

    /**
     * Saves last scan date
     */
    public void setLastScanTime(final Date date) {
        // Stored as day/month/four-digit year in the default time zone, so the time of day is
        // lost.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        preferences.edit().putString(LAST_SCAN, sdf.format(date)).commit();
    }
    /**
     * Return last scan date
     */
    public String getLastScanTime() {
        return preferences.getString(LAST_SCAN, null);
    }
    /**
     * Saves name of attached device.
     */
    public synchronized void setAttachedDeviceName(final String attachedDeviceName) {
        this.attachedDeviceName = attachedDeviceName;
    }

    /**
     * A null or empty list becomes null, which reads back as null, not an empty list. Paths must
     * not contain a comma. For example, ["/a/1.jpg", "/b/2.jpg"] becomes "/a/1.jpg,/b/2.jpg".
     */
    private String serializeFilesPaths(final List<String> filePaths) {
        if (filePaths == null || filePaths.isEmpty()) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();

        for (final String filePath : filePaths) {
            sb.append(filePath).append(FILE_PATH_DIVIDER);
        }

        // Drops the trailing divider added after the last path.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Null or "" gives null. The list returned by Arrays.asList has a fixed size, so add and
     * remove throw UnsupportedOperationException. split drops trailing empty entries but keeps
     * inner ones, so "a,,b" gives three elements.
     */
    private List<String> deserializeFilesPaths(final String serializeFilesPaths) {
        if (TextUtils.isEmpty(serializeFilesPaths)) {
            return null;
        }

        final String[] filePathsArray = serializeFilesPaths.split(String.valueOf(FILE_PATH_DIVIDER));

        return Arrays.asList(filePathsArray);
    }
}
