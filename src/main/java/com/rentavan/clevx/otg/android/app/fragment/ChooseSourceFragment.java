/*
 * Shows each side's media counts from the scan result and turns the four buttons into a copy
 * direction passed to the listener. The two copy-all buttons clear the manual-choice flag and
 * report at once. The two choose buttons save that side's file URIs for ChooseFilesActivity and
 * remember the direction in the static status. They report only when that activity returns OK,
 * after setting the manual-choice flag. CopyService reads that flag to decide between copying
 * every file and copying only the chosen ones.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.ChooseFilesActivity;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The choose-source screen: the phone's media that the drive lacks, the drive's media that the
 * phone lacks, and for each direction of the copy a button that copies them all and one that lets
 * the user choose which.
 */
public class ChooseSourceFragment extends Fragment {

    /** The direction last chosen. */
    public static CopyProcessManager.Status status;
    /**
     * Request code that onActivityResult matches to recognise the chooser's result.
     */
    private static final int CHOOSE_FILES_REQUEST = 21;
    /**
     * May be null; a click then still stores the direction and the flag but reports nothing.
     */
    private OnStorageSelectListener onStorageSelectListener;
    /**
     * Set only by newInstance and not kept in saved state, hence the fallback in onCreateView.
     */
    private DiscsMediaInfo discsMediaInfo;

    public interface OnStorageSelectListener {
        void onSelect(CopyProcessManager.Status status);
    }

    public static ChooseSourceFragment newInstance(DiscsMediaInfo discsMediaInfo) {
        ChooseSourceFragment fragment = new ChooseSourceFragment();
        fragment.discsMediaInfo = discsMediaInfo;
        return fragment;
    }

    public void setOnStorageSelectListener(OnStorageSelectListener onStorageSelectListener) {
        this.onStorageSelectListener = onStorageSelectListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_source, container, false);
        if (discsMediaInfo == null) {
            // Recreated by the system: the last scan's result.
            discsMediaInfo = ScanDiscsAsyncTask.getMediaInfoInstance();
        }
        ((TextView) view.findViewById(R.id.text_phone_counts)).setText(getString(R.string.phone_counts,
                discsMediaInfo.getGalleryImageCounts(), discsMediaInfo.getGalleryVideoCounts()));
        ((TextView) view.findViewById(R.id.text_usb_counts)).setText(getString(R.string.usb_counts,
                discsMediaInfo.getUsbStorageImageCounts(), discsMediaInfo.getUsbStorageVideoCounts()));
        // Copy-all buttons, one for each direction.
        view.findViewById(R.id.btn_to_usb).setOnClickListener(v -> select(CopyProcessManager.Status.TO_USB_SELECTED));
        view.findViewById(R.id.btn_to_phone).setOnClickListener(v -> select(CopyProcessManager.Status.TO_DEVICE_SELECTED));
        // Choosing for the drive lists the phone's gallery files; choosing for the phone lists the
        // drive's files.
        view.findViewById(R.id.btn_choose_to_usb).setOnClickListener(v ->
                chooseFiles(CopyProcessManager.Status.TO_USB_SELECTED, discsMediaInfo.getGalleryFiles()));
        view.findViewById(R.id.btn_choose_to_phone).setOnClickListener(v ->
                chooseFiles(CopyProcessManager.Status.TO_DEVICE_SELECTED, discsMediaInfo.getUsbFiles()));
        return view;
    }

    /** Opens ChooseFilesActivity over that side's files; its result starts the copy of those chosen. */
    private void chooseFiles(CopyProcessManager.Status direction, Map<String, DocumentFile> files) {
        // Stored as URI strings, the same form that CopyService compares with its saved list.
        List<String> uris = new ArrayList<>();
        for (DocumentFile file : files.values()) {
            uris.add(file.getUri().toString());
        }
        Preferences.getInstance(requireContext()).setFilesPathsForSelection(uris);
        // Kept in a static field so that it is still there when the result comes back to
        // onActivityResult.
        status = direction;
        startActivityForResult(new Intent(getActivity(), ChooseFilesActivity.class), CHOOSE_FILES_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser changes nothing, and the flag keeps its previous value.
        if (requestCode == CHOOSE_FILES_REQUEST && resultCode == Activity.RESULT_OK) {
            // The flag is set only after a confirmed pick, so CopyService copies only the chosen
            // files.
            Preferences.getInstance(requireContext()).setBooleanValue(Preferences.CHOOSE_FILES_MANUALLY_KEY, true);
            if (onStorageSelectListener != null) {
                onStorageSelectListener.onSelect(status);
            }
        }
    }

    private void select(CopyProcessManager.Status direction) {
        status = direction;
        // Cleared so that an earlier manual pick cannot limit a copy-all.
        Preferences.getInstance(requireContext()).setBooleanValue(Preferences.CHOOSE_FILES_MANUALLY_KEY, false);
        if (onStorageSelectListener != null) {
            onStorageSelectListener.onSelect(direction);
        }
    }
}
