package com.rentavan.clevx.otg.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.billingclient.api.TestBilling;
import com.rentavan.clevx.otg.android.app.fragment.SummaryFragment;
import com.rentavan.clevx.otg.android.content.Preferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowUsbManager;

import java.lang.reflect.Field;

/** Shared set-up for the Robolectric tests. */
public final class TestSupport {

    /** Clears the app's singletons and the billing stand-in, which outlive one test's application. */
    public static void reset() throws Exception {
        for (Field instance : new Field[]{Preferences.class.getDeclaredField("instance"),
                SummaryFragment.class.getDeclaredField("summaryFragment")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        TestBilling.reset();
        CopyService.isStop = false;
        CopyService.isFinish = false;
        com.rentavan.clevx.otg.android.app.MainActivity.DEVICE_ID = null;
    }

    /** A USB mass-storage device as the system lists it. */
    public static UsbDevice drive(int vendorId, int productId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 8, 6, 80, "Maker", "Drive", "1.0",
                new android.hardware.usb.UsbConfiguration[0], "0001", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** The system's answer to a USB permission request: the PendingIntent fires with the grant. */
    @Implements(UsbManager.class)
    public static class UsbManagerWithPermissionDialog extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws Exception {
            Intent answer = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        }
    }

    /** A video view whose media player exists, as on a device: the controller drives the view. */
    @Implements(VideoView.class)
    public static class VideoViewWithPlayer extends ShadowVideoView {
        @RealObject
        private VideoView videoView;

        @Implementation
        protected void setMediaController(MediaController controller) {
            controller.setMediaPlayer(videoView);
        }
    }
}
