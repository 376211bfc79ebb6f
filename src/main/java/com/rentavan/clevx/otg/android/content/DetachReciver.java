/*
 * Ends the app process when a USB device detaches or media is unmounted, but only on devices above
 * Lollipop and while the shared copy status is not WORKING. Before exiting, it marks the first app
 * task as excluded from recents, so the closed app leaves no entry there. After an interrupted
 * copy, the exit waits until the copy service reports it is finished.
 */
package com.rentavan.clevx.otg.android.content;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.rentavan.clevx.otg.android.CopyService;
import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import java.util.List;

public class DetachReciver extends BroadcastReceiver {
    public  void onReceive(Context context, Intent intent) {

        Log.e("DetachReciver", "onReceive: " );

        if (MainActivity.isAboveLollipop()&&
                CopyProcessManager.statusStatic!= CopyProcessManager.Status.WORKING)
        {
            // Outside an interrupted copy, the broadcast action decides, and any other action
            // leaves the app running.
            if(CopyProcessManager.statusStatic!= CopyProcessManager.Status.INTERRUPTED){
                if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
                        || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
                {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (usbDevice != null)
                    {
                        removeAppFromTask(context);
                        System.exit(0);
                    }else
                    {
                        removeAppFromTask(context);
                        System.exit(0);
                    }
                }
            }else {
                // After an interruption the action is not checked, so any received broadcast exits
                // once the service's finish flag is set.
                if(CopyService.isFinish){
                    removeAppFromTask(context);
                    System.exit(0);
                }
            }


        }

    }

    @TargetApi(21)
    void removeAppFromTask(Context context){
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != activityManager) {
            // Only the first app task is hidden, and a null or empty task list leaves recents
            // unchanged.
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if(null!=tasks&&tasks.size()>0)
                tasks.get(0).setExcludeFromRecents(true);
        }
    }

}
