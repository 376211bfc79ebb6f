/*
 * Hosts the file-choosing screen. It loads stored gallery paths from Preferences, shows them in a
 * ChooseFilesFragment, and drives that fragment's recycleAdapter from the action bar: entering
 * selection mode, selecting or deselecting everything, starting, and going back. All selection
 * state lives in the adapter (selectedImageList, albumList, files, isAlbumOpen, tapCounter), and
 * this activity changes it directly through the static ChooseFilesFragment.getInstance(). The done
 * listener is attached in onResume and removed in onPause. onDone saves the chosen paths to
 * Preferences and finishes with RESULT_OK. Select-all over the album grid runs on a worker thread
 * that posts selection changes and row refreshes to the UI thread.
 */
package com.rentavan.clevx.otg.android.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.fragment.ChooseFilesFragment;
import com.rentavan.clevx.otg.android.content.Preferences;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseFilesActivity extends AppCompatActivity {

    public static final String SELECTED_FILES_EXTRA_KEY =
            "com.rentavan.clevx.otg.android.app.ChooseFilesActivity.SELECTED_FILES_EXTRA_KEY";

    public static final String USB_FILES_PATHS_EXTRA_KEY =
            "com.rentavan.clevx.otg.android.app.ChooseFilesActivity.USB_FILES_PATHS_EXTRA_KEY";
    public static final String GALLERY_FILES_PATHS_EXTRA_KEY =
            "com.rentavan.clevx.otg.android.app.ChooseFilesActivity.GALLERY_FILES_PATHS_EXTRA_KEY";

    private static final String TAG = "ChooseFilesActivity";
    /**
     * The same canonical name is used when the fragment is added and when
     * setChooseFilesFragmentListener looks it up, so both find the same fragment.
     */
    private final String chooseFilesFragmentTag = ChooseFilesFragment.class.getCanonicalName();
    List<String> galleryFilesPaths;
    ProgressDialog progressDialog;
    /**
     * Set in onCreate, so it points to the most recently created instance; null before that and
     * after that instance is destroyed.
     */
    public static ChooseFilesActivity chooseFilesActivity ;
    /**
     * Holds the last select-all or deselect-all worker and stays null until the first one starts.
     * The select-all click handler checks it so a new pass cannot begin while one is alive.
     */
    Thread selectAllThread;
    /**
     * Kept in a field so a later click can dismiss the "Please wait..." message once the pass has
     * ended.
     */
    Snackbar snackbar;
    public static ChooseFilesActivity getInstance() {
        return chooseFilesActivity;
    }

    /**
     * Set in onPrepareOptionsMenu and null before the menu is first prepared; every method here
     * that reads it calls findItem on it straight away.
     */
    public  Menu mMenu;

    public Menu getmMenu() {
        return mMenu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragments);
        chooseFilesActivity = this;
        // The same list later supplies the count shown in the title during a select-all over every
        // album.
        galleryFilesPaths = Preferences.getInstance(this).getFilesPathsForSelection();

        addChooseFilesFragment(galleryFilesPaths);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is present only while the activity is resumed, because onPause clears it
        // again; if no fragment is found under the tag, nothing is set.
        setChooseFilesFragmentListener(onButtonClickListener);

    }

    @Override
    protected void onPause() {
        super.onPause();
        setChooseFilesFragmentListener(null);
    }

    private void addChooseFilesFragment(List<String> usbFilesPaths) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(chooseFilesFragmentTag);

        // After a configuration change the fragment manager brings back the retained fragment under
        // this tag, which is kept. One it restored after the process ended has lost its paths and
        // is never loaded, so a new one replaces it.
        if (fragment == null || fragment != ChooseFilesFragment.getInstance()) {
            // replace, rather than add, drops whatever fragment the container held, so only one
            // fragment sits under the tag.
            fragment = ChooseFilesFragment.newInstance(usbFilesPaths);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_fragments_container, fragment, chooseFilesFragmentTag)
                    .commit();
        }
    }

    private void setChooseFilesFragmentListener(ChooseFilesFragment.OnButtonClickListener listener) {
        ChooseFilesFragment fragment = (ChooseFilesFragment) getSupportFragmentManager()
                .findFragmentByTag(ChooseFilesFragment.class.getCanonicalName());

        if (fragment != null) {
            fragment.setOnButtonClickListener(listener);
        }
    }

    private final ChooseFilesFragment.OnButtonClickListener onButtonClickListener = new ChooseFilesFragment.OnButtonClickListener() {

        @Override
        public void onDone(List<String> filesPaths) {
            // The result Intent carries no extras, so the chosen paths reach the caller only
            // through Preferences.
            Intent resultIntent = new Intent();
            Preferences.getInstance(getApplicationContext()).setFilesPathsForCopy(filesPaths);
            setResult(RESULT_OK, resultIntent);
            Log.e(TAG, "onDone: " );
            finish();
        }

    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Capturing the menu each time it is prepared keeps mMenu pointing at the current menu
        // after it is rebuilt.
        mMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_files, menu);
        MenuItem mSelect = menu.findItem(R.id.menu_choose_files_select);
        MenuItem mDone = menu.findItem(R.id.menu_choose_files_done);
        MenuItem mSelectAll = menu.findItem(R.id.menu_choose_files_select_all);




        // The select-all item uses a custom action view. A click reads the CheckedTextView inside
        // it: if it is checked, the click deselects everything (false); if not, it selects
        // everything (true).
        View countCard = mSelectAll.getActionView();
        countCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckedTextView chk_select_all = view.findViewById(R.id.chk_select_all);
                // Three cases: no pass has run yet, so toggle; a pass is still alive, so show
                // "Please wait..."; the last pass has ended, so dismiss any shown snackbar and
                // then toggle.
                if (selectAllThread==null){
                    if (chk_select_all.isChecked()){
                        selectionFunctionality(false);
                    }else {
                        selectionFunctionality(true);
                    }
                }else if (selectAllThread!=null && selectAllThread.isAlive()){
                    // A select-all pass is still running
                    snackbar = Snackbar.make(findViewById(android.R.id.content), "Please wait...", Snackbar.LENGTH_SHORT);
                    View mSnackbarView =snackbar.getView();
                    TextView mTextView = mSnackbarView.findViewById(R.id.snackbar_text);
                    mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    mTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    snackbar.show();
                }else {
                    if (snackbar!=null && snackbar.isShown()){
                        snackbar.dismiss();
                    }
                    if (chk_select_all.isChecked()){
                        selectionFunctionality(false);
                    }else {
                        selectionFunctionality(true);
                    }
                }

            }
        });
        // The trailing spaces pad the titles, which are drawn at 1.2 times the normal size and in
        // white.
        SpannableString selectTitle = new SpannableString("Select   ");
        SpannableString startTitle = new SpannableString("Start   ");
        selectTitle.setSpan(new RelativeSizeSpan(1.2f), 0,selectTitle.length(), 0);
        startTitle.setSpan(new RelativeSizeSpan(1.2f), 0,startTitle.length(), 0);
        selectTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, selectTitle.length(), 0);
        startTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, startTitle.length(), 0);
        mSelect.setTitle(selectTitle);
        mDone.setTitle(startTitle);
        // Returning true lets the menu be displayed.
        return true;
    }

    /**
     * The title must be a decimal count, because parseInt throws NumberFormatException on anything
     * else. "0" hides the Start item and "3" shows it. The menu is reached through the static
     * instance, so onCreate and onPrepareOptionsMenu must already have run.
     */
    public void setActionBarTitle(String title){
        ChooseFilesActivity activity = ChooseFilesActivity.getInstance();
        Menu menu = activity.getmMenu();
        MenuItem mDone = menu.findItem(R.id.menu_choose_files_done);
        if (Integer.parseInt(title)>0){
            mDone.setVisible(true);
        }
        else {
            mDone.setVisible(false);
        }
        getSupportActionBar().setTitle(title);
    }

    /**
     * true selects and false deselects. Inside an open album it changes only
     * albumList.get(selectedPosition), synchronously on the UI thread. On the album grid it starts
     * selectAllThread to walk every album. Each path does nothing when no fragment instance
     * exists.
     */
    private void selectionFunctionality(boolean isEnable) {
        Menu menu = getmMenu();
        MenuItem mSelectAll = menu.findItem(R.id.menu_choose_files_select_all);
        if (isEnable){
            if (ChooseFilesFragment.getInstance()==null){
                return;
            }
            ChooseFilesFragment fragment = ChooseFilesFragment.getInstance();
            if (fragment.recycleAdapter.isAlbumOpen){
                if (fragment.recycleAdapter.isSelectionEnabled){
                    fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setSelectAllEnable(true);
                    fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setRemoveAll(false);
                    fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setChecked(true);
                    CheckedTextView chk_select = mSelectAll.getActionView().findViewById(R.id.chk_select_all);
                    chk_select.setChecked(true);
                    // files maps an album name to its file paths; a missing album yields null, and
                    // the merge below is then skipped.
                    List<String> mList = fragment.recycleAdapter.files.get(fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).getAlbumName());
                    if (mList!=null){
                        fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setSize(mList.size());
                        fragment.recycleAdapter.selectedImageList.addAll(mList);
                        // Drop duplicates from the selection
                        Set<String> set = new HashSet<>(fragment.recycleAdapter.selectedImageList);
                        fragment.recycleAdapter.selectedImageList.clear();
                        fragment.recycleAdapter.selectedImageList.addAll(set);
                        // One refresh is sent for each file in the open album, covering positions
                        // 0 through mList.size() - 1, with mList as the payload.
                        for (int i = 0; i < mList.size(); i++) {
                            fragment.recycleAdapter.notifyItemChanged(i, mList);
                        }
                    }
                    // The title shows the count after duplicates are removed. For example,
                    // selection {a, b} plus album [b, c] gives {a, b, c}, so the title reads "3".
                    setActionBarTitle(String.valueOf(fragment.recycleAdapter.selectedImageList.size()));

                }
            }else {
                if (fragment.recycleAdapter.isSelectionEnabled){
                    // The loop walks the albums off the UI thread and posts each album's merge into
                    // the shared selection, then its row refresh, to the UI thread, where the
                    // selection is only ever changed.
                    selectAllThread =new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // This first posted task checks the box and sets the title to
                            // galleryFilesPaths.size(), the full count, without waiting for the
                            // merges posted after it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Menu menu = getmMenu();
                                    MenuItem mSelectAll = menu.findItem(R.id.menu_choose_files_select_all);
                                    View mCountCard = mSelectAll.getActionView();
                                    CheckedTextView chk_select = mCountCard.findViewById(R.id.chk_select_all);
                                    chk_select.setChecked(true);
                                    setActionBarTitle(String.valueOf(galleryFilesPaths.size()));
                                }
                            });
                            for (int i = 0; i < fragment.recycleAdapter.albumList.size(); i++) {
                                // The album flags are set on the worker thread; only the shared
                                // selection list and the row refreshes go through runOnUiThread.
                                fragment.recycleAdapter.albumList.get(i).setSelectAllEnable(true);
                                fragment.recycleAdapter.albumList.get(i).setRemoveAll(false);
                                fragment.recycleAdapter.albumList.get(i).setChecked(true);
                                List<String> mList = fragment.recycleAdapter.files.get(fragment.recycleAdapter.albumList.get(i).getAlbumName());
                                if (mList!=null){
                                    try {
                                        fragment.recycleAdapter.albumList.get(i).setSize(mList.size());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fragment.recycleAdapter.selectedImageList.addAll(mList);
                                                Set<String> set = new HashSet<>(fragment.recycleAdapter.selectedImageList);
                                                fragment.recycleAdapter.selectedImageList.clear();
                                                fragment.recycleAdapter.selectedImageList.addAll(set);
                                            }
                                        });
                                    } catch (ConcurrentModificationException exception){
                                        exception.printStackTrace();
                                    }

                                }
                                // The index is copied into a final local because the anonymous
                                // Runnable can capture only effectively final variables.
                                final int finalI = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Refreshes album row i with albumList as the payload,
                                        // after this album's merge, which was posted earlier on
                                        // the same UI queue.
                                        fragment.recycleAdapter.notifyItemChanged(finalI, fragment.recycleAdapter.albumList);
                                    }
                                });

                            }
                        }
                    });
                    selectAllThread.start();
                }
            }
        }else {
            if (ChooseFilesFragment.getInstance()==null){
                return;
            }
            ChooseFilesFragment fragment = ChooseFilesFragment.getInstance();
            if (fragment.recycleAdapter.isAlbumOpen){

                fragment.recycleAdapter.isSelectAllEnable = true;
                // Deselecting inside an open album acts only when that album is in the select-all
                // state; otherwise the box and the selection stay as they are.
                if (fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).isSelectAllEnable()){
                    fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setSelectAllEnable(false);
                    fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setChecked(false);
                    fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setRemoveAll(true);
                    fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).setSize(0);
                    CheckedTextView chk_select = mSelectAll.getActionView().findViewById(R.id.chk_select_all);
                    chk_select.setChecked(false);
                    // There is no null check here, so the open album must have an entry in files;
                    // a null mList would make the HashSet constructor throw.
                    List<String> mList = fragment.recycleAdapter.files.get(fragment.recycleAdapter.albumList.get(fragment.recycleAdapter.selectedPosition).getAlbumName());
                    // Remove the open album's files from the selection
                    Set<String> albumEntries = new HashSet<>(mList);
                    Set<String> remaining = new HashSet<>(fragment.recycleAdapter.selectedImageList);
                    // For example, selection {a, b, c} minus album [b, c] leaves {a}, so the title
                    // becomes "1".
                    remaining.removeAll(albumEntries);
                    fragment.recycleAdapter.selectedImageList.clear();
                    fragment.recycleAdapter.selectedImageList.addAll(remaining);
                    for (int i = 0; i < mList.size(); i++) {
                        fragment.recycleAdapter.notifyItemChanged(i, mList);
                    }
                    setActionBarTitle(String.valueOf(fragment.recycleAdapter.selectedImageList.size()));
                }
            }else {
                if (fragment.recycleAdapter.isSelectionEnabled){
                    selectAllThread =new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The album flags are cleared on the worker thread, while the
                            // selection is shrunk by tasks posted to the UI thread in album order.
                            for (int i = 0; i < fragment.recycleAdapter.albumList.size(); i++) {
                                fragment.recycleAdapter.albumList.get(i).setChecked(false);
                                fragment.recycleAdapter.albumList.get(i).setRemoveAll(true);
                                fragment.recycleAdapter.albumList.get(i).setSize(0);
                                fragment.recycleAdapter.albumList.get(i).setSelectAllEnable(false);

                                try {
                                    // Every album needs an entry in files. The selection itself is
                                    // changed on the UI thread, before this album's row refresh.
                                    List<String> mList = fragment.recycleAdapter.files.get(fragment.recycleAdapter.albumList.get(i).getAlbumName());
                                    // The album's paths are copied into a set on the worker, so
                                    // the posted task holds its own copy to remove.
                                    Set<String> albumEntries = new HashSet<>(mList);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Set<String> remaining = new HashSet<>(fragment.recycleAdapter.selectedImageList);
                                            remaining.removeAll(albumEntries);
                                            fragment.recycleAdapter.selectedImageList.clear();
                                            fragment.recycleAdapter.selectedImageList.addAll(remaining);
                                        }
                                    });

                                } catch (ConcurrentModificationException exception){
                                    exception.printStackTrace();
                                }

                                final int finalI = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.recycleAdapter.notifyItemChanged(finalI, fragment.recycleAdapter.albumList);
                                    }
                                });

                            }

                            // Posted after every removal and refresh from the loop, this task runs
                            // after them on the UI queue, so the title shows the final selection
                            // size.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Menu menu = getmMenu();
                                    MenuItem mSelectAll = menu.findItem(R.id.menu_choose_files_select_all);
                                    View mCountCard = mSelectAll.getActionView();
                                    CheckedTextView chk_select = mCountCard.findViewById(R.id.chk_select_all);
                                    chk_select.setChecked(false);
                                    setActionBarTitle(String.valueOf(fragment.recycleAdapter.selectedImageList.size()));
                                }
                            });
                        }
                    });
                    selectAllThread.start();

                }

            }

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backFunctionality();
                return true;
            case R.id.menu_choose_files_done:
                // When no fragment instance exists, the event is consumed and nothing happens.
                if (ChooseFilesFragment.getInstance()==null){
                    return true;
                }
                ChooseFilesFragment fragment = ChooseFilesFragment.getInstance();
                // Hands the adapter's selectedImageList to the fragment's listener, which this
                // activity sets in onResume to save the paths and finish.
                fragment.onButtonClickListener.onDone(fragment.recycleAdapter.selectedImageList);
                return true;
            case R.id.menu_choose_files_select:
                if (ChooseFilesFragment.getInstance()==null){
                    return true;
                }
                ChooseFilesFragment chooseFilesFragment = ChooseFilesFragment.getInstance();

                // Selection mode is entered only once: Select-all is shown, Select is hidden, the
                // adapter's long-click mode is started, and a worker posts one row refresh per
                // album.
                if (!chooseFilesFragment.recycleAdapter.isSelectionEnabled){
                    chooseFilesFragment.recycleAdapter.isSelectionEnabled = true;
                    ChooseFilesActivity chooseFilesActivity = ChooseFilesActivity.getInstance();
                    Menu menu = chooseFilesActivity.getmMenu();
                    MenuItem mSelectAll = menu.findItem(R.id.menu_choose_files_select_all);
                    mSelectAll.setVisible(true);
                    MenuItem mSelect = menu.findItem(R.id.menu_choose_files_select);
                    mSelect.setVisible(false);
                    chooseFilesFragment.recycleAdapter.onImageLongClick();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < chooseFilesFragment.recycleAdapter.albumList.size(); i++) {
                                final int finalI = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        chooseFilesFragment.recycleAdapter.notifyItemChanged(finalI, chooseFilesFragment.recycleAdapter.albumList);
                                    }
                                });
                            }
                        }
                    }).start();

                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void backFunctionality() {
        if (ChooseFilesFragment.getInstance()==null){
            return;
        }
        ChooseFilesFragment fragment = ChooseFilesFragment.getInstance();
        // At tapCounter 0 the screen is at the top level, so back leaves the activity without a
        // transition animation.
        if (fragment.recycleAdapter!=null && fragment.recycleAdapter.tapCounter == 0){
            super.onBackPressed();
            this.overridePendingTransition(0,0);
        }
        if (fragment.recycleAdapter!=null){
            if (!fragment.recycleAdapter.isSelectionEnabled){
                // The title is cleared only outside selection mode; in selection mode it keeps the
                // selection count.
                getSupportActionBar().setTitle("");
            }

            // Each back press lowers tapCounter by one, closes any open album, and restores the
            // two-column album grid.
            fragment.recycleAdapter.tapCounter--;
            fragment.recycleAdapter.isAlbumOpen = false;
            fragment.recycleAdapter.recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
            // The checkbox is checked only when the selection size exactly equals mediaCount.
            if (fragment.recycleAdapter.selectedImageList.size() == fragment.recycleAdapter.mediaCount){
                Menu menu = getmMenu();

                MenuItem mSelectAll = menu.findItem(R.id.menu_choose_files_select_all);
                View mCountCard = mSelectAll.getActionView();

                CheckedTextView chk_select_all = mCountCard.findViewById(R.id.chk_select_all);
                chk_select_all.setChecked(true);

            }else {
                Menu menu = getmMenu();

                MenuItem mSelectAll = menu.findItem(R.id.menu_choose_files_select_all);
                View mCountCard = mSelectAll.getActionView();

                CheckedTextView chk_select_all = mCountCard.findViewById(R.id.chk_select_all);
                chk_select_all.setChecked(false);
            }

            // A full refresh is needed because the layout manager was just replaced and every
            // album row may show new state.
            fragment.recycleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same logic as the up arrow, so both behave the same way.
        backFunctionality();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only if it still points to this instance, so a newer
        // instance created before this one is destroyed keeps its reference.
        if (chooseFilesActivity == this) {
            chooseFilesActivity = null;
        }
    }
}
