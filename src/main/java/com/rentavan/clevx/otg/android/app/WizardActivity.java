/*
 * Two-page setup wizard that has the user pick the root of a removable USB volume in the system
 * folder picker and keeps lasting access to it. Each start-button press depends on the current
 * page and on whether a persisted URI permission matches the tree URI saved under
 * MainActivity.DEVICE_ID in the "uri" preferences. onActivityResult saves and persists a pick only
 * when it equals a removable volume's root. Leaving from page 1 with access sets result 1. The
 * static active flag is true between onStart and onStop.
 */
package com.rentavan.clevx.otg.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.rentavan.clevx.otg.android.R;

import java.util.List;

public class WizardActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Lets onActivityResult pick out results from this folder picker.
     */
    private static final int READ_USB_REQUEST_CODE = 42;
    Button startButton;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    /**
     * Static, so one flag serves all instances; true from onStart until onStop.
     */
    static boolean active = false;

    /**
     * Shows a hint and opens the folder picker; page 0's button runs it when no access is saved.
     */
    Runnable selectUsb = new Runnable() {
        @Override
        public void run() {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please select USB storage.", Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.grey));
            snackbar.show();
            performFileSearch(READ_USB_REQUEST_CODE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        startButton = findViewById(R.id.start_button_view_pager_layout);
        viewPager = findViewById(R.id.view_pager_wizard_activity);
        viewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerAdapter);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Page 0 prompts for a pick without access and advances with it. Page 1 goes back without
        // access and finishes with result 1 with it. Any other index does nothing.
        switch (viewPager.getCurrentItem()) {
            case 0: {
                if (!isPermissionGrantedForUsb()) {
                    selectUsb.run();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                break;
            }
            case 1: {
                if (!isPermissionGrantedForUsb()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                } else {
                    setResult(1);
                    getIntent().setAction(Intent.ACTION_MAIN);
                    finish();
                }
            }
        }
    }


    public void performFileSearch(int requestCode) {
        // The chosen tree returns to onActivityResult under the given request code.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(intent, requestCode);
    }

    private boolean isPermissionGrantedForUsb() {
        boolean isPermissionGranted = false;
        SharedPreferences preferences = getSharedPreferences("uri", MODE_PRIVATE);
        // With nothing saved, the lookup falls back to the literal text "null".
        String deviceId = preferences.getString(MainActivity.DEVICE_ID, "null");
        // Access counts only if a persisted permission's URI string is exactly equal to the saved
        // string. Each URI is logged at error level on every check.
        for (UriPermission persistedUri : getContentResolver().getPersistedUriPermissions()) {
            Log.e("Permission", persistedUri.getUri().toString());
            if (persistedUri.getUri().toString().equals(deviceId)) {
                isPermissionGranted = true;
                break;
            }
        }
        return isPermissionGranted;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // From page 1 Back steps to page 0; only page 0 leaves the activity.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == READ_USB_REQUEST_CODE) {
            // A cancelled picker returns null data; nothing is saved and the wizard stays where it
            // is.
            if (resultData == null) {
                return;
            }
            StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumeList = storageManager.getStorageVolumes();
            boolean removableVolumeFound = false;
            for (StorageVolume storageVolume : storageVolumeList) {
                if (storageVolume.isRemovable()) {
                    removableVolumeFound = true;
                    // Builds the root tree URI of each removable volume from its UUID plus ":".
                    // The pick must equal it exactly, so choosing a subfolder of the drive does
                    // not match.
                    Uri rootUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", storageVolume.getUuid() + ":");
                    if (rootUri.equals(resultData.getData())) {
                        Uri data = resultData.getData();
                        SharedPreferences preferences = getSharedPreferences("uri", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // This string is what isPermissionGrantedForUsb later compares with the
                        // persisted permissions.
                        editor.putString(MainActivity.DEVICE_ID, data.toString());
                        editor.apply();
                        getApplicationContext().grantUriPermission(getPackageName(), resultData.getData(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        // Only the read and write bits the picker returned are persisted, so
                        // access survives restarts.
                        final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(data, takeFlags);
                        // Moves to page 1, whose selection handler relabels the button.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        return;
                    }
                }
            }
            // A pick that is no removable volume's root sends the user back to page 0 with a
            // prompt to pick again; Cancel closes the wizard. If no volume is removable, nothing
            // happens.
            if (removableVolumeFound) {
                viewPager.setCurrentItem(0, true);
                // The dialog cannot be dismissed by Back or an outside touch; OK reopens the
                // picker and Cancel finishes the wizard.
                AlertDialog alertDialog = new AlertDialog.Builder(WizardActivity.this).setTitle("Select USB Drive")
                        .setMessage("Please select root directory of USB Drive")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performFileSearch(READ_USB_REQUEST_CODE);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WizardActivity.this.finish();
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    /**
     * Supplies the two pages. It also listens for page changes to relabel the start button and to
     * return to page 0 when page 1 is reached without access.
     */
    class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {


        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Page 0 gets the step texts and the first image; page 1 gets only the done image.
            View itemView = LayoutInflater.from(WizardActivity.this).inflate(R.layout.layout_view_pager, container, false);
            ImageView imageView = itemView.findViewById(R.id.image_view_layout_view_pager);
            TextView textStepNumber = itemView.findViewById(R.id.step_title);
            TextView textClickSelect = itemView.findViewById(R.id.click_select);
            TextView textSelectStorage = itemView.findViewById(R.id.select_storage_title);
            switch (position) {
                case 0: {
                    textStepNumber.setText(String.format(getResources().getString(R.string.step_number), 1));
                    // The step number is filled in but then hidden.
                    textStepNumber.setVisibility(View.GONE);
                    textClickSelect.setText(getResources().getString(R.string.click_select));
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.wizard_one));
                    textSelectStorage.setText(String.format(getResources().getString(R.string.select_storage_title), 1, "USB Storage"));
                    break;
                }
                case 1: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.wizard_done));
                    break;
                }
            }
            container.addView(itemView);
            // Every page creation resets the label and the page. Item 2 is beyond the last index,
            // and ViewPager clamps it to page 1.
            if (!isPermissionGrantedForUsb()) {
                startButton.setText("Let's Select USB Storage");
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(2);
                startButton.setText("Let's Start " + getString(R.string.app_storage_dir));
            }
            return itemView;
        }

        /**
         * Empty, so pages are never removed. With two pages and ViewPager's default off-screen
         * limit of one, neither is dropped anyway.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page 0's label reflects whether access is saved. Reaching page 1 without access
            // relabels the button and jumps back to page 0.
            switch (position) {
                case 0: {
                    if (!isPermissionGrantedForUsb()) {
                        startButton.setText("Let's Select USB Storage");
                    } else {
                        startButton.setText("USB Storage already Selected, Next to continue");
                    }
                    break;
                }
                case 1: {
                    if (!isPermissionGrantedForUsb()) {
                        startButton.setText("Go Back to Select USB Storage");
                        viewPager.setCurrentItem(0);
                    } else {
                        startButton.setText("Let's Start " + getString(R.string.app_storage_dir));
                    }
                    break;
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
