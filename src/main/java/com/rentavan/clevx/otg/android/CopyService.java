package com.rentavan.clevx.otg.android;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Copies the media that the last scan found, from the phone to the drive or back.
 */
public class CopyService extends Service {

    public static boolean isStop;
    public static boolean isFinish;
    private static OnStateUpdatedListener onStateUpdatedListener;

    public interface OnStateUpdatedListener {
        void reportState(int workIndex, int totalCount, String nameFile);

        void reportThumbnail(Uri thumbnail);

        void onFinish(boolean isSuccess);

        void onInterrupted(HashMap<String, Integer> copiedFiles);
    }

    public static void setOnStateUpdatedListener(OnStateUpdatedListener listener) {
        onStateUpdatedListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
