/*
 * Shows a copy in progress: a thumbnail of the current item, a status line, and a stop button on
 * the source side. The service reports through the listener returned by
 * getOnStateUpdatedListenerService. That listener stores the thumbnail uri in imageUri and sends
 * "imageThumb" and "fileCount" broadcasts limited to this package. The receiver registered in
 * onCreate turns those broadcasts into Glide loads and text updates, and onReceive runs on the
 * main thread. The status given to newInstance selects which side's thumbnail and stop button are
 * shown. A stop click sets CopyService flags and calls the host context, which must implement
 * OnManualStopListener.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.rentavan.clevx.otg.android.CopyService;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import java.io.File;
import java.util.HashMap;

public class WorkingFragment extends Fragment {

    /**
     * The click handlers cast mContext to this type, so a host that does not implement it throws
     * ClassCastException on stop.
     */
    public interface OnManualStopListener {
        void onManualStop();
    }

    private ImageView imageThumbnailPhone;
    private ImageView imageThumbnailUsb;
    private ImageView imageThumbnailProgress;
    private TextView textStatusProgress;
    private CopyProcessManager.Status status;
    /**
     * Set in onAttach and replaced by getOnStateUpdatedListenerService. It is used for broadcasts,
     * resources, the content resolver, the receiver and the stop callback.
     */
    private Context mContext;
    /**
     * Written by reportThumbnail just before it broadcasts "imageThumb"; the receiver reads it
     * when that broadcast arrives.
     */
    public Uri imageUri=null;
    private ImageView buttonStopFromUsb;
    private ImageView buttonStopFromPhone;
    private ImageView imageThumbnailMark;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Only these three statuses are accepted; any other throws. The status is kept in a field,
     * which instance retention keeps across configuration changes, and in the arguments, which
     * bring it back when the system recreates the fragment.
     */
    public static WorkingFragment newInstance(CopyProcessManager.Status status) {
        switch (status) {
            case TO_USB_SELECTED:
            case TO_DEVICE_SELECTED:
            case FINISHED:
                WorkingFragment workingFragment = new WorkingFragment();
                workingFragment.status = status;
                Bundle arguments = new Bundle();
                arguments.putSerializable("status", status);
                workingFragment.setArguments(arguments);
                return workingFragment;
            default:
                throw new IllegalArgumentException("Invalid status: " + status);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is null only when the fragment was created without newInstance setting it, for
        // example when the system rebuilds it. requireArguments throws if no arguments were set.
        if (status == null) {
            status = (CopyProcessManager.Status) requireArguments().getSerializable("status");
        }

        // mContext is already set here because onAttach runs before onCreate. The receiver is
        // registered on the application context, which outlives a recreated activity, and
        // onDestroy unregisters it there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("imageThumb");
        filter.addAction("fileCount");
        // From API 26 the flags overload is used to mark the receiver as not exported. The sent
        // intents also name this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.getApplicationContext().registerReceiver(broadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            mContext.getApplicationContext().registerReceiver(broadcastReceiver,filter);
        }
        // Retention keeps status, imageUri and the registered receiver for a recreated activity;
        // only the views are looked up again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_working, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up anew on every view creation, so the thumbnail target and listeners
        // always belong to the current view.
        imageThumbnailPhone = view.findViewById(R.id.view_progress_thumbnail_from_phone);
        imageThumbnailUsb = view.findViewById(R.id.view_progress_thumbnail_from_usb);
        textStatusProgress = view.findViewById(R.id.view_progress_text_status);
        buttonStopFromUsb = view.findViewById(R.id.stop_btn_from_usb);
        buttonStopFromPhone = view.findViewById(R.id.stop_btn_from_phone);
        // FINISHED sets no thumbnail target, so later thumbnail broadcasts are ignored.
        switch (status) {
            case TO_USB_SELECTED:
                imageThumbnailProgress = imageThumbnailPhone;
                break;
            case TO_DEVICE_SELECTED:
                imageThumbnailProgress = imageThumbnailUsb;
                break;
        }
        // Both stop buttons behave the same; onStart shows only the one on the source side.
        // isFinish is set false and isStop true before the host is told.
        buttonStopFromPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CopyService.isFinish = false;
                CopyService.isStop=true;
                ((OnManualStopListener) mContext).onManualStop();
            }
        });
        buttonStopFromUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CopyService.isFinish = false;
                CopyService.isStop=true;
                ((OnManualStopListener) mContext).onManualStop();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // FINISHED leaves the buttons and thumbnails as the layout defines them. The default case
        // throws for any status outside the three newInstance accepts.
        switch (status) {
            case TO_USB_SELECTED:
                buttonStopFromUsb.setVisibility(View.GONE);
                buttonStopFromPhone.setVisibility(View.VISIBLE);
                imageThumbnailPhone.setVisibility(View.VISIBLE);
                imageThumbnailUsb.setVisibility(View.GONE);
                break;
            case TO_DEVICE_SELECTED:
                buttonStopFromUsb.setVisibility(View.VISIBLE);
                buttonStopFromPhone.setVisibility(View.GONE);
                imageThumbnailPhone.setVisibility(View.GONE);
                imageThumbnailUsb.setVisibility(View.VISIBLE);
                break;
            case FINISHED:

                break;
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }
    }
    private boolean isImage(String fileType) {
        return fileType.equals("image/jpeg")
                || fileType.equals("image/png")
                || fileType.equals("image/heic");
    }
    /**
     * Null-safe exact match against five video MIME types. A null or unknown type returns false,
     * so the receiver takes the image path.
     */
    private boolean isVideo(String fileType) {
        return fileType != null && (fileType.equals("video/mp4")
                || fileType.equals("video/3gpp")
                || fileType.equals("video/quicktime")
                || fileType.equals("video/hevc")
                || fileType.equals("video/x-matroska"));

    }
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "imageThumb":
                    // Without a thumbnail target (FINISHED, or no view yet) there is nothing to load into.
                    if (imageThumbnailProgress == null) break;
                    // The type stays null when there is no uri. "file" uris get their type from
                    // DocumentFile, and all others from the content resolver.
                    String fileType=null;
                    if (imageThumbnailProgress!=null && WorkingFragment.this.imageUri!=null) {
                        if(WorkingFragment.this.imageUri.toString().startsWith("file")){
                            fileType=DocumentFile.fromFile(new File(WorkingFragment.this.imageUri.toString())).getType();
                        }else{
                            fileType=mContext.getContentResolver().getType(WorkingFragment.this.imageUri);}
                    }
                    // Video uris request a thumbnail at one tenth of full size. Other types get
                    // placeholder and error drawables and no crossfade.
                    if(isVideo(fileType)){
                        Glide.with(context).load(imageUri).thumbnail(0.1f).into(imageThumbnailProgress);
                    }
                    else{
                        Glide.with(context) .load(imageUri) .placeholder(mContext.getResources().getDrawable(R.drawable.ic_image_place_holder)).error(mContext.getResources().getDrawable(R.drawable.ic_no_preview_image)).dontAnimate().into(imageThumbnailProgress);
                    }

                    break;
                case "fileCount":
                    // Null before onViewCreated. The "state" extra carries the file name sent by
                    // reportState.
                    if (textStatusProgress != null)
                    textStatusProgress.setText(intent.getStringExtra("state"));
                    break;
            }
        }
    };


    /**
     * Forwards service reports as broadcasts through whatever mContext is at call time; onFinish
     * and onInterrupted do nothing here.
     */
    private final CopyService.OnStateUpdatedListener onStateUpdatedListenerService = new CopyService.OnStateUpdatedListener() {
        @Override
        public void reportState(int state, int processed, String fileName) {
            Intent intent = new Intent();
                intent.setAction("fileCount");
                intent.setPackage(mContext.getPackageName());
                // Only fileName is sent; state and processed are dropped.
                intent.putExtra("state",fileName);
            mContext.sendBroadcast(intent);
           }

        @Override
        public void reportThumbnail(Uri uri) {
            // A null uri is ignored, so the last thumbnail stays on screen.
            if (uri != null) {
                // The field is set before the broadcast is sent. If a newer uri arrives before the
                // receiver runs, that receiver call loads the newer uri.
                imageUri = uri;
                Intent intent = new Intent();
                intent.setAction("imageThumb");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
        }
        @Override
        public void onFinish(boolean isFinish) {
        }

        @Override
        public void onInterrupted(HashMap<String, Integer> data) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same application context used in onCreate; the registration and
        // this call must use the same context.
        mContext.getApplicationContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Replaces mContext, so later broadcasts and the stop buttons use the given context.
     */
    public CopyService.OnStateUpdatedListener getOnStateUpdatedListenerService(Context context) {
        mContext = context;
        return onStateUpdatedListenerService;
    }
}
