/*
 * Shows the idle screen. Unless the host activity was started by a USB device attach intent, its
 * main part stays hidden for three seconds before it appears. The instance is retained and
 * published through the static idleFragment so other code can reach mainIdle and loader.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.rentavan.clevx.otg.android.R;

public class IdleFragment extends Fragment {
    View view;
    public View mainIdle;
    public RelativeLayout loader;
    public static IdleFragment idleFragment;
    ImageView imageView;

    public IdleFragment() {
        // Required empty public constructor
    }

    public static IdleFragment getInstance() {
        return idleFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        idleFragment = this;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_idle, container, false);
        mainIdle = view.findViewById(R.id.ideal_main);
        loader = view.findViewById(R.id.loader);
        // An activity launched by ACTION_USB_DEVICE_ATTACHED shows mainIdle at once; any other
        // intent delays it by 3000 ms.
        if (getActivity().getIntent() != null && !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getActivity().getIntent().getAction())) {
            mainIdle.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainIdle.setVisibility(View.VISIBLE);
                }
            }, 3000);

        }
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated view; onCreateView inflates a fresh one each time it runs.
        view = null;
    }

}
