/*
 * Runs a single-screen flow for copying media to a USB drive attached over OTG. It asks for USB
 * device permission, gets and keeps a storage-access tree URI for the drive, and waits until that
 * tree is writable. It then swaps fragments as the copy status moves through idle, scanning,
 * choosing a source, working, finished or interrupted. A CopyProcessManager holds the current
 * status: onStatusChanged writes it, and updateUiContainer reads it to pick a fragment tagged with
 * the status name. Granted tree URIs live in the "uri" SharedPreferences, keyed by DEVICE_ID for
 * the USB drive and by INTERNAL_STORAGE for internal storage, and a subscription sheet blocks the
 * flow until a purchase or a stored subscription flag lets it go on.
 */
package com.rentavan.clevx.otg.android.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.snackbar.Snackbar;
import com.rentavan.clevx.otg.android.CopyService;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.fragment.ChooseSourceFragment;
import com.rentavan.clevx.otg.android.app.fragment.IdleFragment;
import com.rentavan.clevx.otg.android.app.fragment.ScanningFragment;
import com.rentavan.clevx.otg.android.app.fragment.SubscriptionBottomSheetFragment;
import com.rentavan.clevx.otg.android.app.fragment.SummaryFragment;
import com.rentavan.clevx.otg.android.app.fragment.WorkingFragment;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager.Status;
import com.rentavan.clevx.otg.android.utils.Mixpanel;
import com.rentavan.clevx.otg.android.utils.OnQueryAvailableSubscriptions;
import com.rentavan.clevx.otg.android.utils.PlayStoreBilling;
import com.rentavan.clevx.otg.android.utils.StorageHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hosts every fragment of the flow and serves as WorkingFragment's OnManualStopListener, whose
 * callback stops CopyService.
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements WorkingFragment.OnManualStopListener {

    /**
     * Action string put on the PendingIntent given to UsbManager.requestPermission;
     * usbPermissionReceiver filters on the same string, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "android.permission.USB_PERMISSION";
    private static final String TAG = "MainActivity";
    /**
     * Main-thread handler that runs the back-press exit timeout and the delayed volume walk in
     * setUsbStoragePermission.
     */
    private final Handler handler = new Handler();
    /**
     * Key for the USB drive's tree URI in the "uri" preferences. usbPermissionReceiver builds it
     * as the vendor id followed by the product id, so vendor 1234 and product 5678 give
     * "12345678"; it stays null until the first granted permission result.
     */
    public static String DEVICE_ID;
    /**
     * Preference key for the internal-storage tree URI; setUsbStoragePermission and
     * onActivityResult both use it as it stands.
     */
    public static String INTERNAL_STORAGE = "interanal_storage";
    /**
     * Window in milliseconds in which a second back press exits the app.
     */
    private static final int EXIT_TIMEOUT = 2000;
    /**
     * Static handle returned by getInstance; onCreate and onResume set it and onDestroy clears it.
     */
    public static MainActivity mainActivity;
    WindowManager wm = null;
    View myView = null;
    /**
     * Read only in onResume: when it is zero and both wm and myView are set, the view is removed
     * from the window manager.
     */
    int blinkCount = 0;
    /**
     * Gets the "SHOW_DIALOG" broadcast and opens the file-conflict prompt; the user's answer goes
     * back as an "ALERT_RESPONSE" broadcast.
     */
    BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showOverWriteDialog(context);
        }
    };
    /**
     * Last device carried by a USB permission broadcast, whether the grant was given or refused.
     */
    public UsbDevice usbDevice;
    private MixpanelAPI mixpanel;
    private CopyProcessManager copyProcessManager;
    private PendingIntent mPermissionIntent;
    private IntentFilter filter;
    private StorageHelper storageHelper;
    /**
     * True for EXIT_TIMEOUT ms after the first back press; resetExitState clears it again.
     */
    private boolean exitAlertIsShowed;
    /**
     * Status received from ChooseSourceFragment's selection; WorkingFragment.newInstance gets it
     * when the status turns WORKING.
     */
    private CopyProcessManager.Status selectedStorage;
    /**
     * Result of the last scan that returned data. ChooseSourceFragment is built from it and
     * onBackPressed recounts its albums, so both expect a scan to have completed.
     */
    private DiscsMediaInfo discsMediaInfo;
    /**
     * False until the first onPostResume, which only records the screen size; each later resume
     * re-renders the current status.
     */
    private boolean isRestored;
    /**
     * Set once a USB tree URI has been stored straight away without the picker; startScanning then
     * leaves the idle view as it is.
     */
    private boolean isFirstTime = false;
    /**
     * The "Loading USB" bar shown by setUsbStoragePermission and dismissed by its delayed task.
     */
    private Snackbar snackbar;
    private final Runnable resetExitState = new Runnable() {
        @Override
        public void run() {
            exitAlertIsShowed = false;
        }
    };
    /**
     * Counts startScanning attempts made with a device present since the last reset. At 8 the
     * stored USB URI is dropped and the permission flow starts again.
     */
    private int catchCount = 0;
    /**
     * Volumes last listed by setUsbStoragePermission: recent volumes from API 30, all volumes
     * below that.
     */
    List<StorageVolume> storageVolumes = null;
    /**
     * No case of the switch does anything. The listener only records the chosen status and sends
     * it through onStatusChanged, which updates the manager and the visible fragment.
     */
    private final ChooseSourceFragment.OnStorageSelectListener onStorageSelectListener = new ChooseSourceFragment.OnStorageSelectListener() {
        @Override
        public void onSelect(Status status) {
            switch (status) {
                case IDLE:
                    break;
                case ATTACHED:
                    break;
                case DETACHED:
                    break;
                case INTERRUPTED:
                    break;
                case SCANNING:
                    break;
                case CHOOSING_SOURCE:
                    break;
                case WORKING:
                    break;
                case FINISHED:
                    break;
            }
            selectedStorage = status;
            MainActivity.this.onStatusChanged(status);
        }
    };

    /**
     * Passes CopyService progress on to whichever fragment is showing. The target fragment is
     * looked up on every call, so an update that arrives while it is not attached is skipped.
     */
    private final CopyService.OnStateUpdatedListener onStateUpdatedListenerService = new CopyService.OnStateUpdatedListener() {
        @Override
        public void reportState(int workIndex, int totalCount, String nameFile) {
            WorkingFragment workingFragment = findWorkingFragment();
            if (workingFragment != null) {
                workingFragment.getOnStateUpdatedListenerService(MainActivity.this).reportState(workIndex, totalCount, nameFile);
            }
        }

        @Override
        public void onFinish(boolean isSuccess) {
            Log.e(TAG, "onFinish: Main....");
            updateUiContainer();
        }

        @Override
        public void onInterrupted(HashMap<String, Integer> stringIntegerHashMap) {
            Log.e(TAG, "onInterrupted Main: ");
            SummaryFragment summaryFragment = SummaryFragment.getInstance();
            if (summaryFragment != null) {
                summaryFragment.getOnStateUpdatedListenerService().onInterrupted(stringIntegerHashMap);
                MainActivity.this.onStatusChanged(Status.INTERRUPTED);
            }
        }

        @Override
        public void reportThumbnail(Uri thumbnail) {
            WorkingFragment workingFragment = findWorkingFragment();
            if (workingFragment != null) {
                workingFragment.getOnStateUpdatedListenerService(MainActivity.this).reportThumbnail(thumbnail);
            }
        }
    };
    /**
     * Called when a disc scan ends. A null result puts the status back to IDLE and clears the tree
     * URI stored for DEVICE_ID, so isPermissionGrantedForUsb fails next time, then restarts the
     * picker flow. Any other result is kept for ChooseSourceFragment, and the UI follows the
     * manager's status.
     */
    private final ScanDiscsAsyncTask.OnFinishListener onFinishListener = new ScanDiscsAsyncTask.OnFinishListener() {
        @Override
        public void onFinish(DiscsMediaInfo discsMediaInfo) {
            Log.e(TAG, "onFinish Main: ");
            if (discsMediaInfo == null) {
                onStatusChanged(Status.IDLE);
                SharedPreferences uriSharedPreferences = getSharedPreferences("uri", MODE_PRIVATE);
                SharedPreferences.Editor editor = uriSharedPreferences.edit();
                editor.putString(DEVICE_ID, null);
                editor.apply();
                setUsbStoragePermission();
            } else {
                MainActivity.this.discsMediaInfo = discsMediaInfo;
                updateUiContainer();
            }
        }
    };
    PlayStoreBilling billing;
    SubscriptionBottomSheetFragment bottomSheet;
    Context mBaseContext = null;

    public static MainActivity getInstance() {
        return mainActivity;
    }

    /**
     * Pins text scaling at 1.0 so text sizes ignore the user's font setting. scaledDensity is set
     * equal to density: density 2.75 gives scaledDensity 2.75, whatever fontScale the system had.
     * The metrics are refreshed from the default display before being written back with the
     * configuration.
     */
    public static void adjustFontScale(Context context, Configuration configuration) {
        configuration.fontScale = 1.0f;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * The dialog cannot be cancelled, so the user must press Yes or Skip. Either button broadcasts
     * "ALERT_RESPONSE" with key "Yes" or "Skip", and a ticked checkbox adds YesForAll=true to
     * either answer.
     */
    public void showOverWriteDialog(Context context) {
        CheckBox checkBox;
        View layout = View.inflate(this, R.layout.check_box, null);
        checkBox = layout.findViewById(R.id.checkbox);
        checkBox.setText("Do this for all conflicts.");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.alert_title_copy_file));
        builder.setMessage(getResources().getString(R.string.alert_detail_copy_file));
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.alert_btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent responseIntent = new Intent("ALERT_RESPONSE");
                responseIntent.putExtra("key", "Yes");
                if (checkBox.isChecked()) {
                    responseIntent.putExtra("YesForAll", true);
                }
                sendBroadcast(responseIntent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.alert_btn_skip), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent responseIntent = new Intent("ALERT_RESPONSE");
                responseIntent.putExtra("key", "Skip");
                if (checkBox.isChecked()) {
                    responseIntent.putExtra("YesForAll", true);
                }
                sendBroadcast(responseIntent);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the result of UsbManager.requestPermission. On a grant it sets DEVICE_ID and records
     * the SD card location. It then moves to ATTACHED when a usable tree URI for this device is
     * already stored, starts the picker flow when none is, or first asks for runtime storage
     * permission. A refusal is only logged. The work runs under the activity's monitor, the same
     * one handleIntent and onActivityResult hold.
     */
    BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive: ");
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (MainActivity.this) {
                    final Status status = copyProcessManager.getStatus();
                    // The device is read before the grant flag, so usbDevice is updated even when
                    // the grant is refused.
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (isAboveLollipop()) {
                            if (usbDevice != null) {
                                DEVICE_ID = String.valueOf(usbDevice.getVendorId()) + usbDevice.getProductId();
                                Log.e(TAG, "onReceive: Without Qualcomm   " + DEVICE_ID);
                                if (isPermissionGrantedForPhone()) {
                                    grantSdCardPermissions();
                                    if (isPermissionGrantedForUsb(DEVICE_ID)) {
                                        // A repeated grant during an ongoing scan does not start
                                        // the scan again.
                                        if (!status.equals(Status.SCANNING)) {
                                            onStatusChanged(Status.ATTACHED);
                                        }
                                    } else {
                                        // No matching persisted permission exists yet, so the user
                                        // is asked to pick the drive's folder.
                                        setUsbStoragePermission();
                                    }
                                } else {
                                    // After the user answers, onRequestPermissionsResult replays
                                    // the launch intent, which asks for USB permission again.
                                    requestStoragePermission();
                                }
                            } else {
                                Log.e(TAG, "onReceive: Null USB Device");
                            }

                        } else {
                            if (usbDevice != null && usbDevice.getDeviceName().contains("usb")) {
                                DEVICE_ID = String.valueOf(usbDevice.getVendorId()) + usbDevice.getProductId();

                                if (isPermissionGrantedForPhone()) {
                                    grantSdCardPermissions();
                                    if (getIntent() != null && !getIntent().getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                                        onStatusChanged(Status.ATTACHED);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "Permission denied for device" + usbDevice);
                    }
                }
            }
        }
    };

    /**
     * True only for API 29: above P (28) and below R (30).
     */
    public boolean isAboveAndroid9() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * True from API 30 on, because Q is 29.
     */
    public boolean isAboveAndroid10() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;

    }

    /**
     * Returns true with no condition, so callers always take their first branch.
     */
    public static boolean isAboveLollipop() {
        return true;
    }

    public boolean isAboveNougat() {
        return true;
    }

    /**
     * Registers both receivers before any permission request can fire. It creates
     * CopyProcessManager before the first onStatusChanged, which uses it. It then either shows the
     * subscription sheet or, when a subscription is stored, asks for USB permission at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        Log.e(TAG, "onCreate: ");
        adjustFontScale(MainActivity.this, getResources().getConfiguration());
        // True on a fresh start with no saved state; "App is started" is tracked only then.
        boolean isReopening = savedInstanceState == null;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SHOW_DIALOG");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alertReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alertReceiver, intentFilter);
        }
        storageHelper = new StorageHelper();
        CopyService.isStop = false;
        // Explicit through setPackage, and mutable so UsbManager can add the device and the
        // granted flag as extras before usbPermissionReceiver gets it.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(usbPermissionReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbPermissionReceiver, filter);
        }

        mixpanel = Mixpanel.get(this);

        if (isReopening) {
            mixpanel.track("App is started");
        }

        setContentView(R.layout.activity_fragments);
        // The result is ignored here; the same check runs again when a USB grant arrives.
        isPermissionGrantedForPhone();
        Log.e(TAG, "onCreate: " + getIntent().getAction());
        copyProcessManager = new CopyProcessManager(this);
        // Shows IdleFragment, which needs copyProcessManager to exist, so this must come after the
        // line above.
        onStatusChanged(Status.IDLE);
        // Only on devices whose manufacturer string matches does this check the OTG setting and
        // prompt when it is off.
        if (Build.MANUFACTURER.equals("OnePlus")) {
            enableOnePlusOtg();
        }

        // The user cannot dismiss the sheet. onPurchaseComplete in onStart closes it and goes on
        // with grantPermissionForApp.
        if (!Preferences.getInstance(this).getBooleanValue("isSubscribed")) {
            bottomSheet = new SubscriptionBottomSheetFragment();
            bottomSheet.setCancelable(false);
            bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
        } else {
            grantPermissionForApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainActivity = this;
        if (blinkCount == 0) {
            if (wm != null && myView != null) {
                wm.removeView(myView);
            }
        }
        // Sets the listeners again that onStop removed.
        onResumeThings();
    }

    /**
     * Changes the display density before the base context is attached, by modifying the
     * DisplayMetrics and Configuration objects returned by the new context's resources. Worked
     * cases: height 2800 gives 560, or 640 when the stable density is 640. A dpi of 400 with
     * height 1300 gives 320, and with height 2400 gives 480. A dpi above 480 or below 260 keeps
     * the stable density.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        mBaseContext = newBase;
        int targetDensity = 0;
        DisplayMetrics metrics = mBaseContext.getResources().getDisplayMetrics();
        Configuration configuration = mBaseContext.getResources().getConfiguration();
        Log.e(TAG, "attachBaseContext: " + metrics.densityDpi + "  " + DisplayMetrics.DENSITY_DEVICE_STABLE);
        // Pick a fixed density bucket from the screen height and current density
        if (metrics.heightPixels > 2500 && metrics.heightPixels <= 3000) {
            targetDensity = 560;
            metrics.densityDpi = 560;
            configuration.densityDpi = 560;
            if (DisplayMetrics.DENSITY_DEVICE_STABLE == 640) {
                targetDensity = 640;
            }
        } else if (!(metrics.densityDpi < 260)) {
            if (metrics.densityDpi > 480) {
                targetDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;

            } else {
                Log.e(TAG, "attachBaseContext Height pixel: " + metrics.heightPixels);
                if (metrics.heightPixels > 1100 && metrics.heightPixels <= 1500) {
                    targetDensity = 320;
                    metrics.densityDpi = 320;
                    configuration.densityDpi = 320;
                } else {
                    targetDensity = 480;
                    metrics.densityDpi = 480;
                    configuration.densityDpi = 480;
                }
            }
        } else {
            targetDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;
        }

        // Applies the target only when the current dpi differs from the stable one. Trace: height
        // 2800 on a device with stable density 640 sets dpi 560 above, which differs, so 640 is
        // written here. A dpi of 500 on a device with stable density 560 is replaced by 560.
        if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            metrics.densityDpi = targetDensity;
            configuration.densityDpi = targetDensity;
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Reads a global setting under the name shown. A non-zero value counts as enabled; a missing
     * setting counts as disabled.
     */
    private boolean isOtgEnableForOnePlus() {
        boolean isEnable = false;
        try {
            if (Settings.Global.getInt(getContentResolver(), "oneplus_otg_auto_disable") != 0) {
                isEnable = true;
            } else {
                isEnable = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            isEnable = false;
        }
        return isEnable;
    }

    /**
     * Warns that the drive must be formatted. Its only button ends the task and kills the process.
     */
    private void showUnsupportedDialog() {

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setCancelable(false);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_with_message, null);
        TextView title = view.findViewById(R.id.tv_title);
        TextView tap = view.findViewById(R.id.tap);
        TextView permissionText = view.findViewById(R.id.tv_permission_text);
        title.setText("Unsupported Drive");
        tap.setText("Warning:\n" +
                "Formatting will erase existing content on the USB drive.\n" +
                "To avoid losing content, back it up on another USB drive or device.");
        permissionText.setText("The USB drive needs to be formatted for this device\n");

        Button btnOk = view.findViewById(R.id.btn_dialog_ok);
        btnOk.setOnClickListener(v -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());

        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Shows a prompt when the OTG setting reads disabled. OK opens a system settings screen by its
     * explicit component name; cancel only closes the prompt.
     */
    private void enableOnePlusOtg() {
        if (Build.MANUFACTURER.equals("OnePlus")) {
            if (!isOtgEnableForOnePlus()) {
                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("OTG Storage")
                        .setMessage("Please enable OTG Storage from settings.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent()
                                        .setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SystemDashboardActivity"));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();
                // Stretches the dialog to the full screen width; this must run after show so the
                // window exists.
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Stores the removable SD card's location in the "uri" preferences under the R.string.sdcard
     * key. From API 30 it is a file URI string, below that a plain path, and the key is removed
     * when no card is found.
     */
    void grantSdCardPermissions() {
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        SharedPreferences preferences = getSharedPreferences("uri", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        File sdCard = getSdcard();
        if (sdCard == null) {
            editor.remove(getString(R.string.sdcard));
        } else {
            if (isAboveAndroid10()) {
                editor.putString(getString(R.string.sdcard), Uri.fromFile(sdCard).toString());
            } else {
                editor.putString(getString(R.string.sdcard), sdCard.toString());
            }
        }
        editor.apply();
    }

    /**
     * Replays the launch intent when the first requested permission was granted, whichever of the
     * two storage permissions it is. Only index 0 is checked, so the READ_MEDIA_VIDEO result at
     * index 1 does not affect it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            handleIntent(getIntent());
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.READ_MEDIA_IMAGES)) {
            handleIntent(getIntent());
        }
    }

    /**
     * Finds the mounted SD card directory, or returns null. It first lists the ANDROID_STORAGE
     * directory, only when that holds more than two entries, and keeps mounted removable entries
     * whose names contain neither "otg" nor "usb". It then picks a volume name: from API 30 the
     * first removable StorageVolume, whose directory is also added to the list; below that a
     * volume whose helper type contains "sd", or else the second or first listed entry. It returns
     * the last list entry whose name contains that name.
     */
    private File getSdcard() {
        List<File> listMountedFiles = new ArrayList<>();
        String rawExternalStorage = System.getenv("ANDROID_STORAGE");
        if (rawExternalStorage != null) {
            File externalStorageFile = new File(rawExternalStorage);
            File[] fileList = externalStorageFile.listFiles();

            if (fileList != null && fileList.length > 2)
                for (File file : fileList) {
                    try {
                        if (isAboveLollipop() && Environment.isExternalStorageRemovable(file)) {
                            String state = Environment.getExternalStorageState(file);

                            if (state.equals(Environment.MEDIA_MOUNTED) &&
                                    !file.getName().contains("otg")
                                    && !file.getName().contains("usb")) {
                                listMountedFiles.add(file);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
        String recentVolumeName = null;

        if (isAboveNougat()) {
            StorageManager systemService = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            if (systemService == null) return null;
            // Fewer than three volumes, such as internal storage plus one USB drive, returns null:
            // no SD card.
            if (systemService.getStorageVolumes().size() < 3) return null;
            Log.e(TAG, "getSdcard: ");
            for (StorageVolume volume : systemService.getStorageVolumes()) {
                if (!isAboveAndroid10()) {
                    if (storageHelper.getStorageVolumeType(volume) != null) {
                        Log.e(TAG, "VolumeType getSdcard: ");
                        if (storageHelper.getStorageVolumeType(volume).contains("sd")) {
                            Log.e(TAG, "Contain getSdcard: ");
                            recentVolumeName = volume.getUuid();
                            break;
                        }
                    } else {
                        // Example: with entries [A, B] collected, B's name is used; with only [A],
                        // A's name is used.
                        if (listMountedFiles.size() > 1) {
                            recentVolumeName = listMountedFiles.get(1).getName();
                        } else if (listMountedFiles.size() > 0) {
                            recentVolumeName = listMountedFiles.get(0).getName();
                        }
                    }

                } else {
                    if (volume.isRemovable()) {
                        listMountedFiles.add(volume.getDirectory());
                        recentVolumeName = volume.getDirectory().getName();
                        break;
                    }
                }
            }
        } else {
            if (listMountedFiles.size() > 1) {
                recentVolumeName = listMountedFiles.get(1).getName();
            } else if (listMountedFiles.size() > 0) {
                recentVolumeName = listMountedFiles.get(0).getName();
            }
        }

        // When several entries contain the name, the later one wins because the loop never stops
        // early.
        File file = null;
        for (File mFile : listMountedFiles) {
            if (recentVolumeName != null && mFile.getName().contains(recentVolumeName)) {
                file = mFile;
            }
        }
        return file;
    }

    /**
     * Returns the last mounted removable entry under ANDROID_STORAGE, or null. It expects the
     * variable to be set and its directory to be listable; neither is checked.
     */
    private File getOtgForLollipop() {

        String rawExternalStorage = System.getenv("ANDROID_STORAGE");
        File externalStorageFile = new File(rawExternalStorage);
        File fileOTG = null;

        if (isAboveLollipop())
            for (File file : externalStorageFile.listFiles()) {
                try {
                    if (Environment.isExternalStorageRemovable(file)) {
                        String state = Environment.getExternalStorageState(file);

                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            fileOTG = file;
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }


            }
        return fileOTG;

    }

    /**
     * Asks with request code 1: for WRITE_EXTERNAL_STORAGE below API 33, and for the images and
     * video read permissions from 33. Nothing is asked when the permission is already granted, so
     * no result callback follows in that case.
     */
    private void requestStoragePermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 1);

            }
        }
    }

    /**
     * Branches on the request code. 0 is the overlay-permission check, 1 the WizardActivity
     * result, 11 a folder picked for the USB drive, 12 a folder picked for internal storage, and
     * 13 the all-files-access settings screen. The URIs stored and made persistable under 11 and
     * 12 are what isPermissionGrantedForUsb checks later.
     */
    @Override
    protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Result", "RequestCode : " + requestCode + " ResultCode : " + resultCode);

        // Without overlay permission the activity finishes; with it the OTG prompt is shown.
        if (requestCode == 0 && Build.MANUFACTURER.equals("OnePlus")) {
            if (Settings.canDrawOverlays(this)) {
                enableOnePlusOtg();
            } else {
                finish();
            }
        }

        if (requestCode == 1) {
            // The wizard must return result code 1 for the flow to go on.
            if (resultCode == 1) {
                handleIntent(getIntent());
                Log.i("Permission : ", "Granted");
            } else {
                Log.i("Permission : ", "Declined");
            }
        } else if (data != null && requestCode == 11) {
            Log.e(TAG, "onActivityResult: With Data");
            Uri treeUri = data.getData();
            SharedPreferences uriSharedPreferences = getSharedPreferences("uri", MODE_PRIVATE);
            SharedPreferences.Editor editor = uriSharedPreferences.edit();
            // The key is the DEVICE_ID in effect when the picker returned, so the URI is tied to
            // the device that set off the request.
            editor.putString(DEVICE_ID, treeUri.toString());// Storing USB
            editor.apply();
            getApplicationContext().grantUriPermission(getPackageName(), data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // Only the read and write bits of the returned intent are kept, because
            // takePersistableUriPermission takes only those. Without this call the grant would not
            // survive a restart, and isPermissionGrantedForUsb would fail.
            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            // Replays the launch intent. MAIN or USB-attached leads to a new USB permission
            // request, whose grant now finds the stored URI and moves to ATTACHED.
            handleIntent(getIntent());
        } else if (data != null && requestCode == 12) {
            Uri treeUri = data.getData();
            SharedPreferences uriSharedPreferences = getSharedPreferences("uri", MODE_PRIVATE);
            SharedPreferences.Editor editor = uriSharedPreferences.edit();
            editor.putString(INTERNAL_STORAGE, treeUri.toString());
            editor.apply();
            getApplicationContext().grantUriPermission(getPackageName(), data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            // With internal storage stored, the picker flow runs again to reach the USB volume.
            setUsbStoragePermission();
        } else {
            Log.e(TAG, "onActivityResult: Without Data");
        }

        // From API 30 this repeats until all-files access is granted: each return without the
        // grant shows a full-screen dialog whose button reopens the settings screen with code 13.
        if (requestCode == 13 && isAboveAndroid10()) {
            if (Environment.isExternalStorageManager()) {
                handleIntent(getIntent());
            } else {
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.layout_storage_permission);
                dialog.findViewById(R.id.btn_access_request).setOnClickListener(v -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 13);

                });
                dialog.show();

            }
        }

    }

    /**
     * Called from onResume; copyProcessManager exists by then because onCreate built it.
     */
    private void onResumeThings() {
        Log.e(TAG, "onResumeThings: ");
        copyProcessManager.setOnStateUpdatedListenerService(onStateUpdatedListenerService);
        // The listeners are set on every resume, so a newly created activity instance receives
        // later reports.
        copyProcessManager.setOnFinishListener(onFinishListener);
        final ChooseSourceFragment chooseSourceFragment = (ChooseSourceFragment) getSupportFragmentManager().findFragmentByTag(Status.CHOOSING_SOURCE.name());
        if (chooseSourceFragment != null) {
            chooseSourceFragment.setOnStorageSelectListener(onStorageSelectListener);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.e(TAG, "onPostResume: ");
        // The first post-resume comes right after onCreate, which has already shown the IDLE
        // fragment.
        if (isRestored) {
            updateUiContainer();
        } else {
            isRestored = true;
            saveScreenWidth();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
    }

    /**
     * Removes the selection listener so a stopped activity is not called back; onResumeThings sets
     * it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        final ChooseSourceFragment chooseSourceFragment = (ChooseSourceFragment) getSupportFragmentManager().findFragmentByTag(Status.CHOOSING_SOURCE.name());
        if (chooseSourceFragment != null) {
            chooseSourceFragment.setOnStorageSelectListener(null);
        }
    }

    /**
     * Three cases. After an interrupted copy that finished or was stopped, back returns to the
     * source chooser with fresh album counts. A second press within EXIT_TIMEOUT stops CopyService
     * and leaves. Otherwise a snackbar asks for another press and opens the exit window.
     */
    @Override
    public void onBackPressed() {
        if ((CopyService.isFinish && CopyProcessManager.statusStatic == Status.INTERRUPTED) || (CopyService.isStop && CopyProcessManager.statusStatic == Status.INTERRUPTED)) {
            // Count gallery albums by parent folder name
            Map<String, String> galleryMediaMap = new HashMap<>();
            // Gallery entries are grouped by the last folder name in their URI string: files in
            // Camera, Camera and Screenshots give a count of 2. Two folders with the same name in
            // different places count once.
            for (DocumentFile file : discsMediaInfo.getGalleryFiles().values()) {
                String parentDirectory = new File(file.getUri().toString()).getParentFile().getName();
                galleryMediaMap.put(parentDirectory, file.getUri().toString());
            }
            discsMediaInfo.setGalleryAlbumCount(galleryMediaMap.keySet().size());

            // Count USB albums by parent folder name
            galleryMediaMap.clear();
            for (DocumentFile file : discsMediaInfo.getUsbFiles().values()) {
                String albumPath = file.getUri().getPath();
                // USB entries use the URI path up to its last slash, so ".../Backup/Trip/a.jpg" is
                // grouped under "Trip".
                String albumPathWithoutFileName = albumPath.substring(0, albumPath.lastIndexOf("/"));
                DocumentFile f = DocumentFile.fromFile(new File(albumPathWithoutFileName));
                galleryMediaMap.put(f.getName(), file.getUri().toString());
            }
            discsMediaInfo.setUsbStorageAlbumCount(galleryMediaMap.keySet().size());
            // CHOOSING_SOURCE builds a new ChooseSourceFragment from discsMediaInfo unless one
            // with that tag is already attached.
            onStatusChanged(Status.CHOOSING_SOURCE);
        } else if (exitAlertIsShowed) {
            // The pending reset is cancelled so it does not run while the activity exits.
            handler.removeCallbacks(resetExitState);
            breakBackup();
            super.onBackPressed();
        } else {
            exitAlertIsShowed = true;
            handler.postDelayed(resetExitState, EXIT_TIMEOUT);
            final View snackbarContainer = findViewById(android.R.id.content);
            final Snackbar snackbar = Snackbar.make(snackbarContainer, R.string.press_back_again, Snackbar.LENGTH_SHORT);
            final View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.grey));
            snackbar.show();
        }
    }

    /**
     * Creates a new billing client on every start. After setup it hands the client to the
     * subscription sheet and, while no subscription is stored, loads the products. The product
     * list is applied on the UI thread and ignored when empty.
     */
    @Override
    protected void onStart() {
        super.onStart();

        billing = new PlayStoreBilling(this, new OnSubscriptionSetupFinished() {
            @Override
            public void onSetupFinished() {
                if (bottomSheet != null) bottomSheet.setBilling(billing);
                if (!Preferences.getInstance(MainActivity.this).getBooleanValue("isSubscribed")) {
                    billing.queryAvailableSubscriptions(new OnQueryAvailableSubscriptions() {
                        @Override
                        public void onAvailableSubscriptions(List<ProductDetails> productDetails) {
                            Log.e(TAG, "onAvailableSubscriptions: " + productDetails.size());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (productDetails == null || productDetails.isEmpty())
                                        return;
                                    if (bottomSheet != null) {
                                        bottomSheet.setItemList(productDetails);
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onPurchaseComplete() {

                if (bottomSheet != null) {
                    bottomSheet.dismiss();
                    grantPermissionForApp();
                }

            }
        });
    }

    /**
     * Undoes onCreate. It clears the static handle, unregisters both receivers, stops an
     * unfinished copy, flushes queued analytics and resets the service's stop flag.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        mainActivity = null;
        unregisterReceiver(alertReceiver);
        if (usbPermissionReceiver != null) unregisterReceiver(usbPermissionReceiver);
        if (copyProcessManager != null && !copyProcessManager.isWorkHasFinished()) {
            copyProcessManager.stopWork();
        }
        mixpanel.flush();
        CopyService.isStop = false;
        super.onDestroy();
    }

    /**
     * Synchronized on the activity, like the USB receiver block and onActivityResult, so these
     * status paths run one at a time.
     */
    public synchronized void handleIntent(Intent intent) {
        onStatusChanged(intent);
    }

    /**
     * Maps an intent action to a status. MAIN and USB-attached both show IDLE and ask for USB
     * permission again. A detach during WORKING stops the copy service and leaves the status as it
     * is; any other detach sets DETACHED, which ends the process in updateUiContainer. Any other
     * action throws IllegalArgumentException, so callers may pass only these three actions.
     */
    private void onStatusChanged(Intent intent) {
        final String action = intent.getAction();
        Log.e(TAG, "onStatusChanged: " + action);
        Status status = null;

        switch (action) {
            case Intent.ACTION_MAIN:
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                status = Status.IDLE;
                grantPermissionForApp();
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                if (copyProcessManager != null) {
                    if (copyProcessManager.getStatus() == Status.WORKING) {
                        onManualStop();
                    } else {
                        status = Status.DETACHED;
                        handler.removeCallbacks(resetExitState);
                        breakBackup();
                    }
                } else {
                    status = Status.DETACHED;
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid intent action.");
        }

        if (status != null) {
            onStatusChanged(status);
        }
    }

    /**
     * Every status change this class makes goes through here; the fragment follows in
     * updateUiContainer.
     */
    private void onStatusChanged(Status status) {
        copyProcessManager.updateStatus(status);
        updateUiContainer();
    }

    /**
     * Shows the fragment for the manager's current status, tagged with the status name. If a
     * fragment with that tag is already attached nothing happens, so repeated calls for one status
     * do not recreate its fragment.
     */
    private void updateUiContainer() {
        final Status status = copyProcessManager.getStatus();
        Log.e(TAG, "updateUiContainer: " + status);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(status.name()) != null) {
            return;
        }

        Fragment fragment = null;

        switch (status) {
            case IDLE:
                fragment = new IdleFragment();
                break;
            case SCANNING:
                fragment = new ScanningFragment();
                break;
            case CHOOSING_SOURCE:
                fragment = ChooseSourceFragment.newInstance(discsMediaInfo);
                ((ChooseSourceFragment) fragment).setOnStorageSelectListener(onStorageSelectListener);
                break;
            case WORKING:
                fragment = WorkingFragment.newInstance(selectedStorage);
                break;
            case FINISHED:
                mixpanel.track("Transfer Complete");
                fragment = WorkingFragment.newInstance(Status.FINISHED);
                break;
            case ATTACHED:
                // ATTACHED changes no fragment; it starts polling for a writable USB tree.
                startScanning();
                return;
            case DETACHED:
                // DETACHED ends the process at once.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case INTERRUPTED:
                if (copyProcessManager.getStatus() == Status.SCANNING || copyProcessManager.getStatus() == Status.WORKING) {
                    copyProcessManager.stopWork();
                }
                fragment = SummaryFragment.getInstance();
                break;
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }

        // commitAllowingStateLoss lets the swap go through even after state has been saved, for
        // example when a service callback arrives while the activity is stopped.
        fragmentManager
                .beginTransaction()
                .replace(R.id.activity_fragments_container, fragment, status.name())
                .commitAllowingStateLoss();
    }

    /**
     * Checks the same permission requestStoragePermission asks for at each API level; from API 33
     * only the images permission is checked.
     */
    private boolean isPermissionGrantedForPhone() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return false;
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * True when the stored value starts with "file", the form setUsbStoragePermission writes when
     * it stores a URI directly. Otherwise it is true only when a persisted URI permission matches
     * the stored string exactly. A missing key returns the default and goes through the same
     * search.
     */
    private boolean isPermissionGrantedForUsb(String usbDeviceName) {
        Log.e(TAG, "isPermissionGrantedForUsb: ");
        final SharedPreferences uriSharedPreferences = getSharedPreferences("uri", MODE_PRIVATE);
        String uriValue = uriSharedPreferences.getString(usbDeviceName, "");
        if (!uriValue.startsWith("file")) {
            boolean persistentPermsFoundForUriString = false;
            for (UriPermission p : getContentResolver()
                    .getPersistedUriPermissions()) {
                Log.e("Permission", p.getUri().toString());
                if (p.getUri().toString().equals(uriValue))
                    persistentPermsFoundForUriString = true;
            }
            return persistentPermsFoundForUriString;
        } else {
            return true;
        }

    }

    /**
     * After 2 s, polls once per second. With no USB device it keeps waiting without counting. With
     * a device present it tries to open the drive's tree from StorageHelper, and a writable tree
     * switches to SCANNING and stops polling. Each try with a device present raises catchCount; at
     * 8, polling stops, the URI stored for DEVICE_ID is cleared and the picker flow restarts. With
     * a device there from the start, the runs at 2 s to 9 s raise the count to 8 and the run at 10
     * s gives up.
     */
    private void startScanning() {
        final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        StorageHelper storageHelper = new StorageHelper();
        final Handler handler = new Handler();
        // On the first pass after a USB-attached launch, the idle screen is swapped for its loader
        // while polling runs.
        if (!isFirstTime && getIntent() != null && getIntent().getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            if (IdleFragment.getInstance() != null) {
                IdleFragment idleFragment = IdleFragment.getInstance();
                idleFragment.mainIdle.setVisibility(View.GONE);
                idleFragment.loader.setVisibility(View.VISIBLE);
            }
        }
        handler.postDelayed(new Runnable() {
            DocumentFile usbFile = null;

            @Override
            public void run() {
                if (usbManager.getDeviceList().size() == 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    try {
                        usbFile = DocumentFile.fromTreeUri(getApplicationContext(), storageHelper.getUsbDirectory(getApplicationContext()));
                    } catch (Exception e) {
                        handler.postDelayed(this, 1000);
                    }
                    if (catchCount == 8) {
                        catchCount = 0;
                        handler.removeCallbacks(this);
                        SharedPreferences uriSharedPreferences = getSharedPreferences("uri", MODE_PRIVATE);
                        final SharedPreferences.Editor editor = uriSharedPreferences.edit();
                        editor.putString(DEVICE_ID, null);
                        editor.apply();
                        setUsbStoragePermission();

                    } else {
                        ++catchCount;
                        // One retry at a time, whether or not the lookup above already posted one.
                        handler.removeCallbacks(this);
                        handler.postDelayed(this, 1000);
                    }

                    // A writable tree ends polling even on a run that has just posted a retry,
                    // because the pending callback is removed first.
                    if (usbFile != null && usbFile.canWrite()) {
                        catchCount = 0;
                        handler.removeCallbacks(this);
                        onStatusChanged(Status.SCANNING);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Stopping CopyService is how both a manual stop and an exit end a copy.
     */
    private void breakBackup() {
        stopService(new Intent(this, CopyService.class));
    }

    /**
     * Null unless the WORKING fragment is attached.
     */
    private WorkingFragment findWorkingFragment() {
        return (WorkingFragment) getSupportFragmentManager().findFragmentByTag(Status.WORKING.name());
    }

    private void saveScreenWidth() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: 1080 px at density 2.75 gives about 392.7 dp.
        final float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        Preferences.getInstance(this).setScreenDpHeight(dpHeight);
        Preferences.getInstance(this).setScreenDpWidth(dpWidth);
    }

    /**
     * MAIN is ignored, a detach goes through handleIntent, and any other action, such as a USB
     * attach, asks again for USB permission for the attached devices.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: " + intent.getAction());
        if (isAboveLollipop()) {
            if (Intent.ACTION_MAIN.equals(intent.getAction()) || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
                    handleIntent(intent);
            } else {
                grantPermissionForApp();
            }

        } else {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                onStatusChanged(Status.ATTACHED);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                handleIntent(intent);
            }
        }
    }

    /**
     * Shows an indefinite "Loading USB" bar and, 4 s later, walks the storage volumes to get
     * access to the USB drive, recording internal storage once along the way. The first volume
     * that passes one of four tests is handled. From API 29 it opens the picker guidance dialog.
     * Below that it either starts the system access intent or stores a direct file URI and replays
     * the launch intent. A USB device with fewer than two volumes, or a volume that is unmountable
     * or in an unknown state, ends in the unsupported-drive dialog.
     */
    private void setUsbStoragePermission() {
        if (isAboveNougat()) {
            Log.e(TAG, "setUsbStoragePermission: ");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The bar is assigned right after this task is posted, and the 4 s delay means
                    // it exists by the time it is dismissed here.
                    snackbar.dismiss();
                    StorageManager systemService = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                    if (systemService == null) return;
                    if (isAboveAndroid10()) {
                        storageVolumes = systemService.getRecentStorageVolumes();
                    } else {
                        storageVolumes = systemService.getStorageVolumes();
                    }

                    for (StorageVolume volume : storageVolumes) {
                        Log.e(TAG, "setUsbStoragePermission: " + storageVolumes.size() + "  " + volume.getUuid());
                        SharedPreferences uriSharedPreferences = getSharedPreferences("uri", MODE_PRIVATE);

                        // Internal storage is recorded only once. From API 30 it is stored as a
                        // file URI of the primary volume's directory; below that, as a file URI of
                        // the external storage directory.
                        if (uriSharedPreferences.getString(INTERNAL_STORAGE, null) == null && volume.isPrimary() && !volume.isRemovable()) {
                            Log.e(TAG, "setUsbStoragePermission: INTERNAL_STORAGE");
                            if (isAboveAndroid10()) {
                                Uri internalStorageUri = DocumentFile.fromFile(volume.getDirectory()).getUri();
                                getApplicationContext().grantUriPermission(getPackageName(), internalStorageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                uriSharedPreferences.edit().putString(INTERNAL_STORAGE, internalStorageUri.toString()).apply();
                            } else {
                                uriSharedPreferences.edit().putString(INTERNAL_STORAGE, Uri.fromFile(Environment.getExternalStorageDirectory()).toString()).apply();
                            }

                        }
                        final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        // A USB device is attached but at most one volume is listed, meaning only
                        // internal storage, so the drive is treated as unsupported.
                        if (usbManager.getDeviceList().size() > 0 && storageVolumes.size() < 2) {
                            showUnsupportedDialog();
                            return;
                        }
                        // First test, only when exactly two volumes are listed: a volume whose
                        // UUID does not contain the SD card directory's name.
                        if (systemService.getStorageVolumes().size() == 2 && volume.getUuid() != null && !volume.getUuid().contains(DocumentFile.fromFile(new File(storageHelper.getSdCardDirectory(getApplicationContext()).getPath())).getName())) {
                            Log.e(TAG, "SAMSUNG: SIZE = 2");
                            String sdCardName = DocumentFile.fromFile(new File(storageHelper.getSdCardDirectory(getApplicationContext()).toString())).getName();
                            // An empty name becomes a space because every string contains the
                            // empty string, which would make the test below reject every volume.
                            if (sdCardName.equals("")) {
                                sdCardName = " ";
                            }
                            Intent accessIntent = volume.createAccessIntent(null);
                            // On top of the first test, the volume must also be non-primary and
                            // yield an access intent.
                            if (volume.getUuid() != null && !volume.getUuid().contains(sdCardName) && !volume.isPrimary() && accessIntent != null) {
                                if (!checkDriveMounted(volume)) {
                                    return;
                                }
                                // Together these are true from API 29 on: 29 matches
                                // isAboveAndroid9, and 30 and later match isAboveAndroid10.
                                if (isAboveAndroid9() || isAboveAndroid10()) {
                                    Log.e(TAG, "SAMSUNG: isAboveAndroid9");
                                    showUsbPermissionDialog(volume);
                                } else {
                                    Log.e(TAG, "SAMSUNG: isBelowAndroid9");
                                    // The result arrives in onActivityResult with code 11.
                                    startActivityForResult(accessIntent, 11);
                                }
                                break;
                            }
                        }

                        Intent intent = volume.createAccessIntent(null);
                        // Second test: a removable volume for which no access intent was created.
                        // Below API 29 a file URI under /storage/ plus the UUID is stored
                        // directly, and isFirstTime stops startScanning from hiding the idle view.
                        if (intent == null && volume.isRemovable()) {

                            if (!checkDriveMounted(volume)) {
                                return;
                            }

                            if (isAboveAndroid9() || isAboveAndroid10()) {
                                Log.e(TAG, "NOT SAMSUNG: isAboveAndroid9");
                                showUsbPermissionDialog(volume);
                            } else {
                                Log.e(TAG, "NOT SAMSUNG: isBelowAndroid9");
                                // Example: UUID "ABCD-1234" gives a file URI for
                                // /storage/ABCD-1234.
                                Uri treeUri = DocumentFile.fromFile(new File("/storage/" + volume.getUuid())).getUri();
                                SharedPreferences.Editor editor = getSharedPreferences("uri", MODE_PRIVATE).edit();
                                editor.putString(DEVICE_ID, treeUri.toString());// Storing USB
                                editor.apply();
                                getApplicationContext().grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                isFirstTime = true;
                                handleIntent(getIntent());

                            }
                            // break ends the walk after the first volume handled; the returns
                            // above end the whole task.
                            break;
                        } else if (!volume.isPrimary() && volume.getUuid() != null && !volume.getUuid().contains(DocumentFile.fromFile(new File(storageHelper.getSdCardDirectory(getApplicationContext()).getPath())).getName())) {

                            // Third test: any non-primary volume whose UUID does not contain the
                            // SD card directory's name. Below API 29 its access intent is launched
                            // with code 11.
                            if (!checkDriveMounted(volume)) {
                                return;
                            }

                            Log.e(TAG, "VOLUME STATE : " + volume.getState());
                            if (isAboveAndroid9() || isAboveAndroid10()) {
                                Log.e(TAG, "OTHER DEVICE: isAboveAndroid9");
                                showUsbPermissionDialog(volume);
                            } else {
                                Log.e(TAG, "OTHER DEVICE: isBelowAndroid9");
                                startActivityForResult(intent, 11);
                            }
                            break;
                        } else if (intent != null && volume.isRemovable() && systemService.getStorageVolumes().size() == 2 && !volume.getUuid().contains(DocumentFile.fromFile(new File(storageHelper.getSdCardDirectory(getApplicationContext()).getPath())).getName())) {

                            // Fourth test: a removable volume with an access intent on a device
                            // that lists exactly two volumes. Below API 29 its file URI is stored
                            // the same way as in the second test.
                            if (!checkDriveMounted(volume)) {
                                return;
                            }

                            if (isAboveAndroid9() || isAboveAndroid10()) {
                                Log.e(TAG, "ANDROID : isAboveAndroid9");
                                showUsbPermissionDialog(volume);
                            } else {
                                Log.e(TAG, "ANDROID : isBelowAndroid9");
                                Uri treeUri = DocumentFile.fromFile(new File("/storage/" + volume.getUuid())).getUri();
                                getApplicationContext().grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                SharedPreferences.Editor editor = getSharedPreferences("uri", MODE_PRIVATE).edit();
                                editor.putString(DEVICE_ID, treeUri.toString());// Storing USB
                                editor.apply();

                                isFirstTime = true;
                                handleIntent(getIntent());
                            }
                            break;
                        }
                    }
                }
            }, 4000);
            // Created after the task is posted; the 4 s delay covers the gap.
            snackbar = Snackbar.make(findViewById(android.R.id.content), "Loading USB", Snackbar.LENGTH_INDEFINITE);
            final TextView snackBarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackBarText.setGravity(Gravity.CENTER_HORIZONTAL);
            snackBarText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            snackbar.show();
        } else {
            // Without the picker flow, internal storage is recorded as a file URI and
            // WizardActivity starts with code 1. onActivityResult replays the launch intent when
            // the wizard returns 1.
            SharedPreferences preferences = getSharedPreferences("uri", MODE_PRIVATE);
            preferences.edit().putString(INTERNAL_STORAGE, Uri.fromFile(Environment.getExternalStorageDirectory()).toString()).apply();
            startActivityForResult(new Intent(this, WizardActivity.class), 1);
        }
    }

    /**
     * Called by WorkingFragment: cancels any pending exit reset and stops the copy service.
     */
    @Override
    public void onManualStop() {
        handler.removeCallbacks(resetExitState);
        breakBackup();
    }

    /**
     * Asks for USB permission for each attached device; each answer arrives in
     * usbPermissionReceiver through mPermissionIntent. With no device attached, nothing happens.
     */
    private void grantPermissionForApp() {
        Log.e(TAG, "onCreate: CHECK SUBSCRIPTION ===>>> " + Preferences.getInstance(this).getBooleanValue("isSubscribed"));
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                usbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        }
    }

    /**
     * Returns false and shows the unsupported dialog when the volume is unmountable or in an
     * unknown state; every other state passes.
     */
    boolean checkDriveMounted(StorageVolume volume) {
        boolean isEnable = true;
        if (volume.getState().equals(Environment.MEDIA_UNMOUNTABLE) || volume.getState().equals(Environment.MEDIA_UNKNOWN)) {
            showUnsupportedDialog();
            isEnable = false;
        }
        return isEnable;
    }

    /**
     * Explains the system folder picker before opening it. Cancel finishes the activity. OK opens
     * the picker for this volume: code 11 for a removable volume, stored under DEVICE_ID, and code
     * 12 otherwise, stored under INTERNAL_STORAGE.
     */
    private void showUsbPermissionDialog(StorageVolume storageVolume) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setCancelable(false);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_permission_dialog, null);
        TextView tap = view.findViewById(R.id.tap);
        TextView permissionText = view.findViewById(R.id.tv_permission_text);
        Spannable spanText = new SpannableString("Please allow the app to access the USB storage by following the instructions below.");
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, spanText.length(), 0);
        permissionText.setText(spanText);


        Spannable spanTxt = new SpannableString("Tap  USE THIS FOLDER  button on the next screen.");
        // Indices 4 to 21 cover "USE THIS FOLDER" with one space on each side, so the double
        // spaces in the text act as padding inside the highlight. Changing the text means working
        // out these indices again.
        spanTxt.setSpan(new RelativeSizeSpan(1f), 4, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 4, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new BackgroundColorSpan(0xff1b88e3), 4, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), 4, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tap.setText(spanTxt);
        Button cancel = view.findViewById(R.id.btn_dialog_cancel);
        cancel.setOnClickListener(v -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                finish();

            }
        });

        Button btnOk = view.findViewById(R.id.btn_dialog_ok);
        btnOk.setOnClickListener(v -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (storageVolume.isRemovable()) {
                startActivityForResult(storageVolume.createOpenDocumentTreeIntent(), 11);
            } else {
                startActivityForResult(storageVolume.createOpenDocumentTreeIntent(), 12);
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }



}
