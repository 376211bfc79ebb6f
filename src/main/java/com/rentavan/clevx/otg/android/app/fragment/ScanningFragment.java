/*
 * Shows disc scan progress as a circular bar and a percentage text, driven by ScanDiscsAsyncTask
 * calling onScan.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;

/**
 * Receives scan progress through the static listener it registers in onCreate and drops in
 * onDestroy.
 */
public class ScanningFragment extends Fragment implements ScanDiscsAsyncTask.OnScanningProgress {
    ProgressBar mProgress;
    TextView progressTextView;
    private long oldPer = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScanDiscsAsyncTask.setOnScanProgressListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener only while it still points to this fragment, so a newer fragment
        // registered since then keeps receiving updates.
        if (ScanDiscsAsyncTask.onScanningProgress == this) {
            ScanDiscsAsyncTask.setOnScanProgressListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_progress, container, false);

        mProgress = rootView.findViewById(R.id.circularProgressbar);
        progressTextView = rootView.findViewById(R.id.txt_progress);
        return rootView;
    }


    @Override
    public void onScan(long percentage) {
        // Only increases are applied; a value at or below the bar's current progress is ignored,
        // so the display never moves back.
        if (percentage > mProgress.getProgress()) {
            Log.e("TAG", "onScan: " + percentage);
            int progress = (int) percentage;
            // After the int cast, values outside 1 to 100 are dropped.
            if (progress > 0 && progress <= 100) {
                mProgress.setProgress(progress);
                String text = String.valueOf(percentage);
                // One-digit values get a leading space to keep the text width: 7 shows as " 7%",
                // 42 as "42%", 100 as "100%".
                if (text.length() == 1) {
                    text = " " + text + "%";
                } else {
                    text = text + "%";
                }
                progressTextView.setText(text);

            }
        }
    }
}
