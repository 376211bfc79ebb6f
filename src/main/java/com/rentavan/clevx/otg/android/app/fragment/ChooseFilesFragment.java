/*
 * Groups a list of selected media paths into named albums and shows them in a two-column grid,
 * with guide prompts that appear until the user completes them. newInstance copies the paths in.
 * On a fresh start, onCreate retains the fragment, shows a loading dialog and runs loadingMedias
 * on a worker thread to fill the files map. Back on the main thread, setUpRecycleView builds the
 * adapter over the paths and that map, reading the view that onCreateView inflated. onCreateView
 * and onDestroyView keep the loading dialog tied to whichever activity currently hosts the
 * fragment.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableArrayMap;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.ImageRecycleAdapter;
import com.rentavan.clevx.otg.android.app.ChooseFilesActivity;
import com.rentavan.clevx.otg.android.app.FullScreenViewActivity;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetSequence;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.ImmersiveModeCompatPromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.CirclePromptFocal;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class ChooseFilesFragment extends Fragment {


    /**
     * Holds the list handed to getPreview just before the full-screen activity starts; only the
     * selected position goes through the intent.
     */
    public List<String> imageLists;
    public Toolbar toolbar;
    public ImageRecycleAdapter recycleAdapter;
    /**
     * Set in onCreate on a fresh start and returned by getInstance; it stays null until then.
     */
    public static ChooseFilesFragment chooseFilesFragment;
    /**
     * Source paths in the order given to newInstance; final, so loadingMedias and the adapter work
     * on the same list object.
     */
    private final List<String> galleryFilesPaths = new ArrayList<>();
    public OnButtonClickListener onButtonClickListener;
    /**
     * Maps album name (with %20 and %2C decoded) to that album's paths; written by loadingMedias
     * on the worker thread and read by the adapter once it is built.
     */
    private ObservableArrayMap<String, ObservableArrayList<String>> files;
    private Map<String, String> albumPaths;
    /**
     * Inflated once by onCreateView and kept while the instance is retained; setUpRecycleView
     * needs it to be non-null.
     */
    View view = null;
    ProgressDialog progressDialog;
    private RecyclerView recyclerView;

    public ChooseFilesFragment() {
    }

    /**
     * A null list leaves galleryFilesPaths empty, which loadingMedias turns into an empty album
     * map.
     */
    public static ChooseFilesFragment newInstance(List<String> filesPaths) {
        ChooseFilesFragment fragment = new ChooseFilesFragment();

        if (filesPaths != null) {
            for (String path : filesPaths) {
                fragment.galleryFilesPaths.add(path);
            }
        }

        return fragment;
    }

    public static ChooseFilesFragment getInstance() {
        return chooseFilesFragment;
    }

    /**
     * Returns the display width and a height that drops the status bar in some cases. If the real
     * height exceeds the reported height by zero or by exactly the navigation bar, the status bar
     * is subtracted. For example, real 2340, reported 2208, navigation bar 132 and status bar 63
     * give a delta of 132, so the height becomes 2145. Any other delta keeps the reported height.
     */
    public static Point getDisplayDimensions(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        defaultDisplay.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        defaultDisplay.getRealMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;

        int statusBarHeight = getStatusBarHeight(context);
        int navigationBarHeight = getNavigationBarHeight(context);

        int heightDelta = realHeight - height;
        if (heightDelta == 0 || heightDelta == navigationBarHeight) {
            height = height - statusBarHeight;
        }

        return new Point(width, height);
    }

    /**
     * Looks the platform dimension up by name; an identifier of 0 means it is not defined, and
     * then 0 is returned.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(
                "status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    /**
     * Same lookup as getStatusBarHeight but for the navigation bar, again 0 when the dimension is
     * missing.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(
                "navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Loading starts only without saved state; when state is restored, none of files, the
        // dialog or the static instance is set up here.
        if (savedInstanceState == null) {
            chooseFilesFragment = this;
            files = new ObservableArrayMap<>();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading Media...");
            progressDialog.setCancelable(false);
            // loadingMedias runs off the main thread, while onPreExecute and onPostExecute run on
            // it, so the dialog and the RecyclerView are touched only there.
            new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    progressDialog.show();
                    progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    super.onPreExecute();
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    loadingMedias();
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // setUpRecycleView needs the view from onCreateView. progressDialog is read at
                    // this point, so this dismisses whichever dialog onCreateView last stored in
                    // the field.
                    setUpRecycleView();
                    progressDialog.dismiss();
                    super.onPostExecute(o);
                }
            }.execute();
        }
    }

    /**
     * Builds the grid over galleryFilesPaths and files, then shows the album guide if it has not
     * been completed. It must run after loadingMedias has filled files and after onCreateView has
     * set view.
     */
    public void setUpRecycleView() {
        recyclerView = view.findViewById(R.id.image_recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recycleAdapter = new ImageRecycleAdapter(getActivity(), galleryFilesPaths, files, recyclerView) {
            @Override
            public void onAlbumClick() {
                // In selection mode, shows the activity's select-all item and sets its check box
                // from the clicked album's select-all state.
                if (recycleAdapter.isSelectionEnabled) {
                    Menu menu = ChooseFilesActivity.getInstance().getmMenu();
                    menu.findItem(R.id.menu_choose_files_select_all).setVisible(true);
                    if (recycleAdapter.albumList.get(recycleAdapter.selectedPosition).isSelectAllEnable()) {
                        ((CheckedTextView) menu.findItem(R.id.menu_choose_files_select_all).getActionView().findViewById(R.id.chk_select_all)).setChecked(true);
                    } else {
                        ((CheckedTextView) menu.findItem(R.id.menu_choose_files_select_all).getActionView().findViewById(R.id.chk_select_all)).setChecked(false);
                    }

                }
                // The select-images guide shows on each album click until its sequence completes,
                // which stores SELECT_IMAGES_GUIDE as true.
                if (!Preferences.getInstance(getContext()).getBooleanValue("SELECT_IMAGES_GUIDE")) {
                    new MaterialTapTargetSequence()
                            .addPrompt(new MaterialTapTargetPrompt.Builder(getActivity())
                                    .setTarget(R.id.menu_choose_files_select)
                                    .setPrimaryText("To select images tap on the Select button")
                                    .setPromptFocal(new RectanglePromptFocal())
                                    .setFocalRadius(getResources().getDimension(R.dimen.sportlight_circle_image))
                                    .setBackgroundColour(getResources().getColor(R.color.transperent_grey))
                                    .setFocalColour(getResources().getColor(R.color.white_dull))
                                    .setPromptBackground(new ImmersiveModeCompatPromptBackground(getActivity().getWindowManager()))
                            ).setSequenceCompleteListener(new MaterialTapTargetSequence.SequenceCompleteListener() {
                        @Override
                        public void onSequenceComplete() {
                            Preferences.getInstance(getContext()).setBooleanValue("SELECT_IMAGES_GUIDE", true);
                        }
                    }).
                            show();
                }
            }

            @Override
            public void onImageLongClick() {
            }

            @Override
            public void getPreview(List<String> images, int selectedPosition) {
                // The list is kept in imageLists and only the position is put in the intent; a
                // failure to start the activity is printed and otherwise ignored.
                imageLists = images;
                Intent i = new Intent(getActivity(), FullScreenViewActivity.class);
                i.putExtra("selectedPosition", selectedPosition);
                try {

                    getActivity().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        recyclerView.setAdapter(recycleAdapter);
        // The album guide targets the first item's view, which exists only after layout, so it
        // waits for a global layout pass.
        if (!Preferences.getInstance(getContext()).getBooleanValue("SELECT_ALBUM_GUIDE")) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With no holder at position 0 yet, for example when there are no albums, the
                    // listener is still removed below, so the guide is skipped for this setup.
                    if (recyclerView.findViewHolderForAdapterPosition(0) != null) {
                        View mStartView = recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view_album_recycle_view);
                        MaterialTapTargetSequence sequence = new MaterialTapTargetSequence()
                                .addPrompt(new MaterialTapTargetPrompt.Builder(getActivity())
                                        .setTarget(mStartView)
                                        .setPrimaryText("Tap an album to continue ")
                                        .setPromptFocal(new CirclePromptFocal())
                                        .setFocalRadius(getResources().getDimension(R.dimen.sportlight_circle_album))
                                        .setBackgroundColour(getResources().getColor(R.color.transperent_grey))
                                        .setFocalColour(getResources().getColor(R.color.white_dull))
                                        .setPromptBackground(new ImmersiveModeCompatPromptBackground(getActivity().getWindowManager()))
                                ).setSequenceCompleteListener(new MaterialTapTargetSequence.SequenceCompleteListener() {
                                    @Override
                                    public void onSequenceComplete() {
                                        Preferences.getInstance(getContext()).setBooleanValue("SELECT_ALBUM_GUIDE", true);
                                        recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_album_image_view).setEnabled(true);
                                    }
                                });
                        // The first album is disabled while the prompt shows and is enabled again,
                        // along with storing SELECT_ALBUM_GUIDE, when the sequence completes.
                        recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_album_image_view).setEnabled(false);
                        sequence.show();

                    }
                    // Removed after the first pass so the prompt is not built again on every
                    // layout.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        }
    }

    /**
     * Runs on a worker thread. albumPaths is used only for its key set; for each key, a later path
     * overwrites an earlier one.
     */
    public void loadingMedias() {
        albumPaths = new HashMap<>();
        // The first path picks the branch for the whole list: paths starting with "file" are
        // grouped by parent directory name, others are parsed as document URIs. An empty list
        // takes the second branch, adds no keys and leaves files empty.
        if (galleryFilesPaths.size() > 0 && galleryFilesPaths.get(0).startsWith("file")) {

            // Toward the device, every path goes into a single album keyed "document".
            if (ChooseSourceFragment.status == CopyProcessManager.Status.TO_DEVICE_SELECTED) {
                for (String galleryPath : galleryFilesPaths) {
                    albumPaths.put("document", galleryPath);
                }
            } else {
                for (String galleryPath : galleryFilesPaths) {
                    File f = new File(galleryPath);
                    if (f.getParentFile() != null)
                        albumPaths.put(f.getParentFile().getName(), galleryPath);
                }
            }


            // Under TO_USB_SELECTED each album gets only the paths whose parent directory name
            // equals its key; in the other states each album gets every path.
            for (String key : albumPaths.keySet()) {
                ObservableArrayList<String> media = new ObservableArrayList<>();
                for (String galleryPath : galleryFilesPaths) {
                    if (ChooseSourceFragment.status == CopyProcessManager.Status.TO_USB_SELECTED) {
                        File f = new File(galleryPath);
                        if (f.getParentFile() != null)
                            if (key.equals(f.getParentFile().getName())) {
                                media.add(galleryPath);
                            }
                    } else {
                        media.add(galleryPath);
                    }

                }
                // Keys are stored with %20 and %2C decoded, so "My%20Trip%2C2" is shown as "My
                // Trip,2".
                files.put(key.replace("%20", " ").replace("%2C", ","), media);
                Log.e("TAG", "onCreate Selected: " + key);
            }
        } else {

            // Under TO_USB_SELECTED the key is the name of the last directory in the URI path, cut
            // after its first colon; in other states every path goes under "USB Drive".
            if (ChooseSourceFragment.status == CopyProcessManager.Status.TO_USB_SELECTED) {
                for (String galleryPath : galleryFilesPaths) {

                    DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), Uri.parse(galleryPath));
                    String path = documentFile.getUri().getPath();
                    // Drops the last path segment, so "/a/VOL:Photos/img.jpg" gives
                    // "/a/VOL:Photos", whose name "VOL:Photos" becomes "Photos" below.
                    String parentPath = path.substring(0, path.lastIndexOf("/"));
                    DocumentFile parentDocumentFile = DocumentFile.fromFile(new File(parentPath));
                    String volumeName = parentDocumentFile.getName();
                    if (volumeName.contains(":")) {
                        volumeName = volumeName.substring((volumeName.indexOf(":") + 1));
                    }
                    albumPaths.put(volumeName, galleryPath);
                }
            } else {
                for (String galleryPath : galleryFilesPaths) {
                    albumPaths.put("USB Drive", galleryPath);
                }
            }


            // Same grouping as the file branch, with each path's key recomputed from its URI
            // exactly as above.
            for (String key : albumPaths.keySet()) {
                ObservableArrayList<String> media = new ObservableArrayList<>();
                for (String galleryPath : galleryFilesPaths) {
                    if (ChooseSourceFragment.status == CopyProcessManager.Status.TO_USB_SELECTED) {
                        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), Uri.parse(galleryPath));
                        String path = documentFile.getUri().getPath();
                        String parentPath = path.substring(0, path.lastIndexOf("/"));
                        DocumentFile parentDocumentFile = DocumentFile.fromFile(new File(parentPath));
                        String volumeName = parentDocumentFile.getName();
                        if (volumeName.contains(":")) {
                            volumeName = volumeName.substring((volumeName.indexOf(":") + 1));
                        }
                        if (volumeName.equals(key)) {
                            media.add(galleryPath);
                        }
                    } else {
                        media.add(galleryPath);
                    }

                }
                files.put(key.replace("%20", " ").replace("%2C", ","), media);
                Log.e("TAG", "onCreate Selected: " + key);
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept by the retained instance; each new activity gets its
        // toolbar as the action bar, and a loading dialog of its own while media still load.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_choose_files, container, false);

            toolbar = view.findViewById(R.id.toolbar);
        }
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The adapter is still missing while loading runs, and onDestroyView dismissed the
        // previous activity's dialog, so a new one is shown on this activity. Replacing the field
        // makes onPostExecute dismiss this one.
        if (recycleAdapter == null && progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading Media...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        return view;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog's window belongs to the activity that is going away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.onButtonClickListener = listener;
    }

    /**
     * Callback type for handing back a finished list of image paths; stored through
     * setOnButtonClickListener.
     */
    public interface OnButtonClickListener {
        void onDone(List<String> listImages);
    }
}
