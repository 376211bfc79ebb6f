/*
 * Registers a documents provider volume backed by an empty temporary folder, builds MainActivity
 * and runs the main looper. It then walks the window's view tree printing visible text and draws
 * the window into one bitmap. Dialog fragments have their own windows, so each showing one is
 * printed and drawn onto the same bitmap, aligned to its bottom edge, before the PNG is written.
 */
package com.rentavan.clevx.otg.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.externalstorage.ExternalStorageProvider;
import com.rentavan.clevx.otg.android.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): launches MainActivity in Robolectric, its host here, with the
 * stand-ins, prints the texts on its first screen and saves a picture of it to target/app-start.png.
 * It asserts nothing and is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The system's documents provider for a USB drive, as the stand-in serving an empty folder.
        ExternalStorageProvider.setVolume("1234-ABCD", java.nio.file.Files.createTempDirectory("usb-drive").toFile());
        // Registered before the activity is built, so the activity's first queries reach this
        // provider.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper work due within four seconds, so delayed startup posts and dialogs
        // appear before capture.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(screen);
        // Sized from the decor view after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog == null || !dialog.isShowing()) continue;
            View sheet = dialog.getWindow().getDecorView();
            System.out.println("== " + fragment.getClass().getSimpleName() + " ==");
            printTexts(sheet);
            canvas.save();
            // Aligns the sheet's bottom with the screen's: a 1920-pixel screen and a 600-pixel
            // sheet draw the sheet from y 1320.
            canvas.translate(0, screen.getHeight() - sheet.getHeight());
            sheet.draw(canvas);
            canvas.restore();
        }
        // The relative path resolves against the test's working directory.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Skips invisible or gone views along with their whole subtree; the rest print depth
        // first, in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
