package com.rentavan.clevx.otg.android.app.fragment;

import androidx.fragment.app.Fragment;

import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

/**
 * The choose-source screen: what each side lacks, and the direction of the copy.
 */
public class ChooseSourceFragment extends Fragment {

    public static CopyProcessManager.Status status;
    private OnStorageSelectListener onStorageSelectListener;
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
}
