/*
 * Robolectric tests of choosing files by hand. They cover opening ChooseFilesActivity from the
 * choose-source screen, picking albums and entries, surviving recreation and a lost process,
 * previewing with pinch and fling, and copying only the picked files. The helpers reach the
 * current chooser through the static ChooseFilesFragment.getInstance(). row() lays the grid out at
 * a fixed size so that view holders exist. Phone provides the gallery and drive folders and brings
 * MainActivity to the choose-source screen.
 */
package com.rentavan.clevx.otg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentavan.clevx.otg.android.app.ChooseFilesActivity;
import com.rentavan.clevx.otg.android.app.FullScreenViewActivity;
import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.app.fragment.ChooseFilesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Every test here uses the UsbManager shadow from TestSupport; the preview test adds a VideoView
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.UsbManagerWithPermissionDialog.class)
public class ChooseFilesTest {

    /** Opens the phone side's files by hand from the choose-source screen, as far as the albums grid. */
    static ChooseFilesActivity openChooser(Phone phone, MainActivity main) throws Exception {
        return openChooserController(main).get();
    }

    static ActivityController<ChooseFilesActivity> openChooserController(MainActivity main) throws Exception {
        // The to-drive choose button lists the phone's files; the started intent is taken from the
        // shadow and replayed in a new activity, because Robolectric does not start it.
        Phone.fragment(main, "CHOOSING_SOURCE").getView().findViewById(R.id.btn_choose_to_usb).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ActivityController<ChooseFilesActivity> chooser = Robolectric.buildActivity(ChooseFilesActivity.class, intent).setup();
        // Waits until the fragment has an adapter, then drains the main looper so posted UI
        // updates are applied.
        Phone.runUntil(() -> ChooseFilesFragment.getInstance().recycleAdapter != null);
        ShadowLooper.idleMainLooper();
        return chooser;
    }

    static RecyclerView grid() {
        return ChooseFilesFragment.getInstance().getView().findViewById(R.id.image_recycle_view);
    }

    static View row(int position, int id) {
        RecyclerView grid = grid();
        // Measured and laid out at 1080x4000, so rows exist for findViewHolderForAdapterPosition;
        // a position not laid out would give a null holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Finds an album by its title, so the tests do not depend on album order.
     */
    static int album(String name) {
        for (int i = 0; i < grid().getAdapter().getItemCount(); i++) {
            if (((TextView) row(i, R.id.albumTitle)).getText().toString().equals(name)) return i;
        }
        throw new AssertionError("No album " + name);
    }

    /**
     * The action bar title shows the number of picks, as the assertions read it.
     */
    static String title(ChooseFilesActivity chooser) {
        return String.valueOf(chooser.getSupportActionBar().getTitle());
    }

    @Test
    public void choosingByHandCopiesJustTheChosenFiles() throws Exception {
        Phone phone = new Phone();
        // Three Camera files and two Trip files should show as the albums Camera 3 and Trip 2.
        for (String name : new String[]{"IMG_1.jpg", "IMG_2.jpg", "VID_1.mp4"}) Phone.file(phone.gallery, "DCIM/Camera/" + name, 1);
        Phone.file(phone.gallery, "Pictures/Trip/boat.jpg", 2);
        Phone.file(phone.gallery, "Pictures/Trip/sea.jpg", 2);
        MainActivity main = phone.chooseSource();
        ChooseFilesActivity chooser = openChooser(phone, main);

        // The albums grid has two columns; inside an album the entries use four columns.
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        Map<String, String> albums = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            albums.put(((TextView) row(i, R.id.albumTitle)).getText().toString(), ((TextView) row(i, R.id.album_image_counter)).getText().toString());
        }
        assertEquals(Map.of("Camera", "3", "Trip", "2"), albums);

        row(album("Camera"), R.id.image_view_album_recycle_view).performClick();
        assertEquals(4, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(3, grid().getAdapter().getItemCount());
        // Turns on select mode, so the taps that follow pick entries instead of opening a preview.
        shadowOf(chooser).clickMenuItem(R.id.menu_choose_files_select);
        row(0, R.id.relative_layout_image_select).performClick();
        row(1, R.id.relative_layout_image_select).performClick();
        assertEquals("2", title(chooser));
        View selectAll = chooser.getmMenu().findItem(R.id.menu_choose_files_select_all).getActionView();
        // Select-all toggles: the first click picks all three, the second clears all, and with
        // nothing picked the done item is hidden.
        selectAll.performClick();
        assertEquals("3", title(chooser));
        selectAll.performClick();
        assertEquals("0", title(chooser));
        assertFalse(chooser.getmMenu().findItem(R.id.menu_choose_files_done).isVisible());

        chooser.onBackPressed();
        // Checking Trip's box picks both of its files, which makes the done item visible.
        row(album("Trip"), R.id.album_checkbox).performClick();
        assertEquals("2", title(chooser));
        assertTrue(chooser.getmMenu().findItem(R.id.menu_choose_files_done).isVisible());
        shadowOf(chooser).clickMenuItem(R.id.menu_choose_files_done);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // Hands the chooser's OK result to MainActivity, which leads through onActivityResult to
        // the copy; the test then runs the started service.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        phone.runStartedService();
        // Waits for the fragment tagged INTERRUPTED before checking the drive.
        Phone.runUntil(() -> Phone.fragment(main, "INTERRUPTED") != null);
        // Only Trip's files reach the drive, and no Camera folder is created, because none of its
        // files was copied.
        assertTrue(new File(phone.drive, "Backup/Trip/boat.jpg").isFile());
        assertTrue(new File(phone.drive, "Backup/Trip/sea.jpg").isFile());
        assertFalse(new File(phone.drive, "Backup/Camera").exists());
    }

    @Test
    public void entriesPickedInAnAlbumWhoseCheckBoxWasClearedStayPicked() throws Exception {
        Phone phone = new Phone();
        Phone.file(phone.gallery, "Pictures/Trip/boat.jpg", 2);
        Phone.file(phone.gallery, "Pictures/Trip/sea.jpg", 2);
        ChooseFilesActivity chooser = openChooser(phone, phone.chooseSource());
        shadowOf(chooser).clickMenuItem(R.id.menu_choose_files_select);
        // Two clicks check the album's box and then clear it.
        row(0, R.id.album_checkbox).performClick();
        row(0, R.id.album_checkbox).performClick();
        assertEquals("0", title(chooser));

        row(0, R.id.image_view_album_recycle_view).performClick();
        // An entry picked inside the album after its box was cleared is still checked on return;
        // unpicking it brings the count back to 0.
        row(0, R.id.relative_layout_image_select).performClick();
        chooser.onBackPressed();
        row(0, R.id.image_view_album_recycle_view).performClick();
        assertTrue(((android.widget.CheckedTextView) row(0, R.id.checkbox)).isChecked());
        row(0, R.id.relative_layout_image_select).performClick();
        assertEquals("0", title(chooser));
    }

    @Test
    public void afterTheScreenTurnsTheToolbarStillCountsThePicks() throws Exception {
        Phone phone = new Phone();
        Phone.file(phone.gallery, "Pictures/Trip/boat.jpg", 2);
        ActivityController<ChooseFilesActivity> controller = openChooserController(phone.chooseSource());

        // Recreates the activity as a configuration change would.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        ChooseFilesActivity chooser = controller.get();
        shadowOf(chooser).clickMenuItem(R.id.menu_choose_files_select);
        row(0, R.id.album_checkbox).performClick();
        assertEquals("1", title(chooser));
    }

    @Test
    public void aChooserRestoredAfterItsProcessEndedShowsTheAlbumsAgain() throws Exception {
        Phone phone = new Phone();
        Phone.file(phone.gallery, "Pictures/Trip/boat.jpg", 2);
        ActivityController<ChooseFilesActivity> controller = openChooserController(phone.chooseSource());
        android.os.Bundle state = new android.os.Bundle();
        // Saves state, destroys the activity and clears the static fragment, as happens when the
        // process ends.
        controller.saveInstanceState(state).pause().stop().destroy();
        ChooseFilesFragment.chooseFilesFragment = null;

        // Rebuilt from the same intent and the saved bundle.
        Robolectric.buildActivity(ChooseFilesActivity.class, controller.get().getIntent()).setup(state);
        Phone.runUntil(() -> ChooseFilesFragment.getInstance() != null && ChooseFilesFragment.getInstance().recycleAdapter != null);

        assertEquals("Trip", ((TextView) row(0, R.id.albumTitle)).getText().toString());
    }

    /** A real photo as wide as the preview page, so that it shows unzoomed. */
    static void photo(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        // A 320x200 black JPEG, written through the desktop ImageIO library.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", file);
    }

    /** Two fingers on the view's centre, spread from spanFrom to spanTo pixels apart. */
    static void pinch(View view, float spanFrom, float spanTo) {
        // Two pointers with ids 0 and 1.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Second finger down, three moves, then second finger up.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int step = 0; step < actions.length; step++) {
            // The span moves evenly over steps 1 to 3, then holds; for 200 to 300 the spans are
            // 200, 233.3, 266.7, 300 and 300, each finger half a span from the centre.
            float half = (spanFrom + (spanTo - spanFrom) * Math.min(step, 3) / 3f) / 2;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x - half;
            at[1].x = x + half;
            at[0].y = at[1].y = y;
            // The first finger's ACTION_DOWN is sent once, before the two-finger events.
            if (step == 0) view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            time += 20;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, actions[step], 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A final one-pointer ACTION_UP ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, fingers, new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()}, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    @Config(shadows = {TestSupport.UsbManagerWithPermissionDialog.class, TestSupport.VideoViewWithPlayer.class})
    public void previewOpensAtTheTappedEntryAndAFlingMovesToTheVideoPage() throws Exception {
        Phone phone = new Phone();
        photo(phone.gallery, "DCIM/Camera/IMG_1.jpg");
        photo(phone.gallery, "DCIM/Camera/IMG_2.jpg");
        Phone.file(phone.gallery, "DCIM/Camera/VID_1.3gp", 1);
        ChooseFilesActivity chooser = openChooser(phone, phone.chooseSource());
        row(0, R.id.image_view_album_recycle_view).performClick();

        // Outside select mode, tapping the second entry opens the preview at it, so the subtitle
        // reads 2/3.
        row(1, R.id.relative_layout_image_select).performClick();
        Intent preview = shadowOf(chooser).getNextStartedActivity();
        FullScreenViewActivity pages = Robolectric.buildActivity(FullScreenViewActivity.class, preview).setup().get();
        assertEquals("IMG_2", pages.getSupportActionBar().getTitle().toString());
        assertEquals("2/3", pages.getSupportActionBar().getSubtitle().toString());

        RecyclerView pager = pages.findViewById(R.id.image_recycle_view);
        // Waits until the tapped entry's page is laid out.
        Phone.runUntil(() -> pager.getLayoutManager().findViewByPosition(1) != null);
        View photo = pager.getLayoutManager().findViewByPosition(1).findViewById(R.id.image_view_full_screen);
        // Glide's picture is larger than the page; zooming in freezes the list, zooming back out frees it.
        Phone.runUntil(() -> ((android.widget.ImageView) photo).getDrawable().getIntrinsicWidth() > photo.getWidth());
        // Spreading the fingers zooms in and suppresses the pager's layout; pinching back in lifts
        // the suppression, so the fling can move pages.
        pinch(photo, 200, 300);
        assertTrue(pager.isLayoutSuppressed());
        pinch(photo, 300, 200);
        assertFalse(pager.isLayoutSuppressed());
        // A positive horizontal velocity moves toward later items, here the video on page 3.
        assertTrue(pager.fling(4000, 0));
        Phone.runUntil(() -> pager.getLayoutManager().findViewByPosition(2) != null && pager.getScrollState() == 0);
        assertEquals("VID_1", pages.getSupportActionBar().getTitle().toString());
        assertEquals("3/3", pages.getSupportActionBar().getSubtitle().toString());
        View page = pager.getLayoutManager().findViewByPosition(2);
        View play = page.findViewById(R.id.play_button);
        // The play button shows until it is tapped, then hides while the VideoView plays.
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertTrue(((android.widget.VideoView) page.findViewById(R.id.video_view)).isPlaying());
    }
}
