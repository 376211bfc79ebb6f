/*
 * Drives a RecyclerView that shows either a grid of albums or the media entries of one album,
 * switching between the two through isAlbumOpen and selectedPosition. The constructor turns the
 * files map (album key to a list of URI strings) into AlbumModel entries and totals the media
 * count. Binding, item count and clicks then reach an album's entries through
 * files.get(albumList.get(...).getAlbumName()). In selection mode, taps on entries and album
 * checkboxes keep selectedImageList, each album's checked/remove-all/size fields and the hosting
 * ChooseFilesActivity's title and select-all box in step. Long presses open a preview dialog,
 * which the item's touch listener dismisses when the finger lifts.
 */
package com.rentavan.clevx.otg.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.databinding.ObservableArrayList;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.ChooseFilesActivity;
import com.rentavan.clevx.otg.android.model.AlbumModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ImageRecycleAdapter extends RecyclerView.Adapter<ImageRecycleAdapter.MyViewHolder> {

    /**
     * When false the adapter lists albums; when true it lists the entries of the album at
     * selectedPosition. Tapping an album thumbnail sets it to true, and nothing in this class sets
     * it back.
     */
    public boolean isAlbumOpen = false;

    /**
     * Incremented each time an album is opened from the album list.
     */
    public int tapCounter = 0;

    /**
     * Index into albumList of the open album, which binding and clicks use to find its entries; -1
     * means none, and getItemCount then returns 0 in album mode.
     */
    public int selectedPosition = -1;

    /**
     * When true, entry taps toggle checkmarks instead of calling getPreview, album checkboxes are
     * shown, and long presses open the preview dialog.
     */
    public boolean isSelectionEnabled = false;

    public boolean isSelectAllEnable = false;

    /**
     * Sum of the entry counts of every album, built in the constructor; checking an album compares
     * selectedImageList.size() with it to decide whether to tick the menu's select-all box, e.g.
     * albums of 4 and 6 entries give 10.
     */
    public int mediaCount = 0;

    public boolean isStartButtonEnabled = false;

    /**
     * Raw key of the album opened last, with any "%20" left in, unlike the action bar title.
     */
    public String toolbarTitle;


    /**
     * Album key to the ordered URI strings of its media; the first entry gives the album its date,
     * cover and MIME type, so each list must hold at least one entry.
     */
    public Map<String, ObservableArrayList<String>> files;

    /**
     * One AlbumModel per key of files, sorted by AlbumModel's natural order reversed; positions in
     * the album grid index this list.
     */
    public List<AlbumModel> albumList;

    /**
     * URI strings of the selected entries across all albums; its size is what the host's action
     * bar title shows.
     */
    public ObservableArrayList<String> selectedImageList;


    /**
     * The list this adapter feeds; its layout manager is replaced by a 4-column grid when an album
     * opens.
     */
    public RecyclerView recyclerView;

    /**
     * Preview dialog from the latest long press, read by the item touch listener to end the
     * preview.
     */
    public Dialog dialog;


    public static final String TAG = "ImageRecycleAdapter";

    private final List<String> items;


    /**
     * Hosting activity, used for Glide, resources, the content resolver and window size, and cast
     * to AppCompatActivity to set the action bar title.
     */
    private Activity mContext;


    public ImageRecycleAdapter(final Activity context, final List<String> items, Map<String, ObservableArrayList<String>> files, RecyclerView recyclerView) {
        this.mContext = context;
        this.items = items;
        this.files = files;
        this.recyclerView = recyclerView;

        albumList = new ArrayList<>();

        // Key order does not matter here because albumList is sorted once the loop ends.
        for (String albumName : files.keySet()) {
            // Throws if an album's list is empty, since its first entry is read unconditionally.
            String localPath = files.get(albumName).get(0);

            // mediaCount is accumulated across albums so the select-all check in onClick can
            // compare against the whole library.
            mediaCount = mediaCount + files.get(albumName).size();

            if (localPath.startsWith("file")) {
                String path = localPath.substring(0, localPath.lastIndexOf("/"));

                final Uri localUri = Uri.parse(path);

                File file = new File(localUri.getPath());

                // The album keeps its key in files; "%20" in it is shown as a space.
                AlbumModel albumModel = new AlbumModel(albumName,
                        false, new Date(file.lastModified()));

                this.albumList.add(albumModel);

            } else {
                try {
                    // In percent-encoded document URIs a "/" appears as "%2F", so cutting at the
                    // last "%2" drops the final encoded segment and dates the album by the parent
                    // document.
                    int slashIndex = localPath.lastIndexOf("%2");

                    String path = localPath.substring(0, slashIndex);

                    // fromSingleUri is given the context so lastModified can be queried through
                    // its content resolver.
                    DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(path));


                    AlbumModel albumModel = new AlbumModel(albumName,
                            false, new Date(file.lastModified()));

                    this.albumList.add(albumModel);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();

                    DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(localPath));

                    AlbumModel albumModel = new AlbumModel(albumName,
                            false, new Date(file.lastModified()));

                    this.albumList.add(albumModel);
                }
            }
        }

        // Reverse order of AlbumModel's compareTo; every later position lookup depends on this
        // fixed order.
        Collections.sort(albumList, Collections.reverseOrder());

        selectedImageList = new ObservableArrayList<>();
    }


    /**
     * Called when an entry is tapped outside selection mode, with the open album's full list and
     * the tapped position.
     */
    public abstract void getPreview(List<String> previewItems, int position);

    /**
     * Called after the adapter has switched to album mode, changed the layout manager and
     * requested a full rebind.
     */
    public abstract void onAlbumClick();

    public abstract void onImageLongClick();

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row holds both the album card and the entry views; binding picks which set is
        // visible.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_recycle_image, parent, false);

        return new MyViewHolder(v);
    }


    /**
     * Partial bind: with a payload only the checkmarks are refreshed and images are not reloaded;
     * without one the full bind below runs.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position, @NonNull List<Object> payloads) {

        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (!isAlbumOpen) {
                if (this.isSelectionEnabled) {
                    holder.albumCheckedTextView.setVisibility(View.VISIBLE);
                    holder.checkedTextView.setVisibility(View.GONE);
                    if (albumList.get(position).isChecked()) {
                        holder.albumCheckedTextView.setChecked(true);
                    } else {
                        holder.albumCheckedTextView.setChecked(false);
                    }
                }
            } else {
                // In album mode selectedPosition names the open album and position the entry
                // within it; remove-all forces the box unchecked whatever selectedImageList holds.
                if (albumList.get(selectedPosition).isRemoveAll()) {
                    holder.checkedTextView.setChecked(false);
                } else {
                    if (selectedImageList.contains(files.get(albumList.get(selectedPosition).getAlbumName())
                            .get(position))) {
                        holder.checkedTextView.setChecked(true);
                    } else {
                        holder.checkedTextView.setChecked(false);
                    }
                }
            }
        }
    }


    /**
     * Full bind: lays out the holder for the current mode, loads the image through Glide and sets
     * the checkmark state.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        if (!isAlbumOpen) {
            // Album-list mode hides the entry views and play icon, which recycled holders may
            // still show from album mode.
            holder.relativeLayoutImageSelect.setVisibility(View.GONE);

            holder.playIcon.setVisibility(View.GONE);

            holder.albumCardView.setVisibility(View.VISIBLE);
            holder.albumImageCounter.setVisibility(View.VISIBLE);
            holder.albumTitle.setVisibility(View.VISIBLE);

            // The album named "document" is labelled "USB Drive"; other names are shown with "%20"
            // as a space.
            holder.albumTitle.setText(
                    albumList.get(position).getAlbumName().equals("document") ? "USB Drive" : albumList.get(position).getAlbumName().replace("%20", " "));

            // The badge shows how many entries the album's list holds.
            holder.albumImageCounter.setText(String.valueOf(files.get(albumList.get(position).getAlbumName()).size()));

            if (isSelectionEnabled) {
                holder.albumCheckedTextView.setVisibility(View.VISIBLE);
                holder.checkedTextView.setVisibility(View.GONE);
                if (albumList.get(position).isChecked()) {
                    holder.albumCheckedTextView.setChecked(true);
                } else {
                    holder.albumCheckedTextView.setChecked(false);
                }
            }

            // The first entry decides the cover's MIME type: "file" entries are typed by
            // DocumentFile.fromFile, others by the content resolver.
            String mimeType;
            if (files.get(albumList.get(position).getAlbumName()).get(0).startsWith("file")) {
                File file = new File(files.get(albumList.get(position).getAlbumName()).get(0));
                DocumentFile fileDoc = DocumentFile.fromFile(file);
                mimeType = fileDoc.getType();
            } else {
                mimeType = mContext.getContentResolver().getType(Uri.parse(files.get(albumList.get(position).getAlbumName()).get(0)));
            }

            // Video covers load a 10% thumbnail first; both branches crop to fill and round the
            // corners with a radius of 40.
            if (mimeType != null && isVideo(mimeType)) {
                Glide.with(mContext).load(Uri.parse(files.get(albumList.get(position).getAlbumName()).get(0)))
                        .thumbnail(0.1f)
                        .skipMemoryCache(true)
                        .placeholder(mContext.getResources().
                                getDrawable(R.drawable.ic_image_place_holder))
                        .error(mContext.getResources().
                                getDrawable(R.drawable.ic_no_preview_image))
                        .transform(new CenterCrop(), new RoundedCorners(40))
                        .into(holder.imageViewAlbum);

            } else {
                Glide.with(mContext).load(Uri.parse(files.get(albumList.get(position).getAlbumName()).get(0)))
                        .skipMemoryCache(true)
                        .placeholder(mContext.getResources().
                                getDrawable(R.drawable.ic_image_place_holder))
                        .error(mContext.getResources().
                                getDrawable(R.drawable.ic_no_preview_image))
                        .transform(new CenterCrop(), new RoundedCorners(40))
                        .into(holder.imageViewAlbum);
            }
        } else {
            // Album mode hides the album card views and shows the entry area, which is also the
            // click and long-click target.
            holder.relativeLayoutImageSelect.setVisibility(View.VISIBLE);
            holder.albumCardView.setVisibility(View.GONE);
            holder.albumImageCounter.setVisibility(View.GONE);
            holder.albumTitle.setVisibility(View.GONE);
            String mimeType;
            // Same MIME lookup as the cover, but for the entry at position in the open album.
            if (files.get(albumList.get(selectedPosition).getAlbumName()).get(position).startsWith("file")) {
                File file = new File(files.get(albumList.get(selectedPosition).getAlbumName()).get(position));
                DocumentFile fileDoc = DocumentFile.fromFile(file);
                mimeType = fileDoc.getType();
            } else {
                mimeType = mContext.getContentResolver().getType
                        (Uri.parse(files.get(albumList.get(selectedPosition).getAlbumName()).get(position)));
            }

            // The play icon marks entries whose MIME type matches isVideo; a null type is treated
            // as an image.
            if (mimeType != null && isVideo(mimeType)) {
                holder.playIcon.setVisibility(View.VISIBLE);
                Glide.with(mContext.getApplicationContext()).load(Uri.parse(files.get(albumList.get(selectedPosition).getAlbumName()).get(position)))
                        .thumbnail(0.1f)
                        .skipMemoryCache(true)
                        .placeholder(mContext.getResources().
                                getDrawable(R.drawable.ic_image_place_holder))
                        .error(mContext.getResources().getDrawable(R.drawable.ic_no_preview_image))
                        .into(holder.imageView);
            } else {
                holder.playIcon.setVisibility(View.GONE);
                Glide.with(mContext.getApplicationContext()).load(Uri.parse(files.get(albumList.get(selectedPosition).getAlbumName()).get(position)))
                        .skipMemoryCache(true)
                        .placeholder(mContext.getResources().
                                getDrawable(R.drawable.ic_image_place_holder))
                        .error(mContext.getResources().getDrawable(R.drawable.ic_no_preview_image))
                        .into(holder.imageView);
            }


            // In selection mode the entry checkbox is shown and the album checkbox hidden, as the
            // holder may be recycled from the album list.
            if (isSelectionEnabled) {
                holder.checkedTextView.setVisibility(View.VISIBLE);
                holder.albumCheckedTextView.setVisibility(View.GONE);
            }

            // Remove-all wins over the selection list, so unchecking an album shows every entry
            // unchecked until an entry is picked again.
            if (albumList.get(selectedPosition).isRemoveAll()) {
                holder.checkedTextView.setChecked(false);
            } else {
                if (selectedImageList.contains(files.get(albumList.get(selectedPosition).getAlbumName())
                        .get(position))) {
                    holder.checkedTextView.setChecked(true);
                } else {
                    holder.checkedTextView.setChecked(false);
                }
            }
        }
    }


    /**
     * In list mode the count is the number of keys in files, which matches albumList's size as one
     * AlbumModel is made per key.
     */
    @Override
    public int getItemCount() {

        if (!isAlbumOpen) {
            return files.size();
        } else {
            if (this.selectedPosition != -1) {
                return files.get(albumList.get(selectedPosition).getAlbumName()).size();
            }
            return 0;
        }
    }


    /**
     * Holds both layouts' views and handles taps and long presses for either mode, sharing the
     * adapter's state fields.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        TextView imageCountTextView;
        ImageView imageView;

        ImageView imageViewAlbum;
        TextView albumTitle;
        TextView albumImageCounter;
        CheckedTextView checkedTextView;
        CheckedTextView albumCheckedTextView;
        ImageView playIcon;
        RelativeLayout relativeLayoutImageSelect;
        CardView albumCardView;


        public MyViewHolder(final View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view_recycle_view);
            albumTitle = itemView.findViewById(R.id.albumTitle);

            imageViewAlbum = itemView.findViewById(R.id.image_view_album_recycle_view);
            albumImageCounter = itemView.findViewById(R.id.album_image_counter);

            checkedTextView = itemView.findViewById(R.id.checkbox);
            albumCheckedTextView = itemView.findViewById(R.id.album_checkbox);

            playIcon = itemView.findViewById(R.id.image_view_play_icon);

            relativeLayoutImageSelect = itemView.findViewById(R.id.relative_layout_image_select);

            albumCardView = itemView.findViewById(R.id.ll_album_image_view);


            // Taps on the entry area, album thumbnail and album checkbox all reach onClick, which
            // tells them apart by view id; only the entry area takes long presses.
            relativeLayoutImageSelect.setOnClickListener(this);
            imageViewAlbum.setOnClickListener(this);
            relativeLayoutImageSelect.setOnLongClickListener(this);

            albumCheckedTextView.setOnClickListener(this);

            // While the preview dialog is open, disallowing intercept keeps the RecyclerView from
            // taking the gesture as a scroll, so the lift reaches this view and closes the
            // preview. Returning false otherwise leaves click and long-click handling in place.
            relativeLayoutImageSelect.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (dialog != null && dialog.isShowing()) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // Allow the parent to intercept touch events again.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                dialog.dismiss();

                                return true;
                        }
                    }
                    return false;
                }
            });
        }


        /**
         * Dispatches by the tapped view's id: album thumbnail opens an album, entry area previews
         * or toggles selection, album checkbox selects or clears a whole album.
         */
        @Override
        public void onClick(final View v) {

            switch (v.getId()) {
                case R.id.image_view_album_recycle_view:
                    // selectedPosition is written before the check, so a tap on a holder with no
                    // adapter position leaves it at NO_POSITION (-1).
                    selectedPosition = this.getAdapterPosition();
                    if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Opening happens only from the album list; taps on a thumbnail while an album
                    // is open do nothing.
                    if (!ImageRecycleAdapter.this.isAlbumOpen) {
                        ImageRecycleAdapter.this.tapCounter++;

                        ImageRecycleAdapter.this.isAlbumOpen = true;
                        ImageRecycleAdapter.this.recyclerView.setLayoutManager(
                                new GridLayoutManager(
                                        ImageRecycleAdapter.this.mContext,
                                        4));
                        // Outside selection mode the title shows the album name; in selection mode
                        // the title is left to show the selection count.
                        if (!ImageRecycleAdapter.this.isSelectionEnabled) {
                            ((AppCompatActivity) ImageRecycleAdapter.this.mContext).getSupportActionBar().setTitle(
                                    albumList.get(ImageRecycleAdapter.this.selectedPosition).getAlbumName().replace("%20", " "));
                        }
                        toolbarTitle = albumList.get(ImageRecycleAdapter.this.selectedPosition).getAlbumName();

                        // A full rebind is needed because the item count and every row's layout
                        // change with the mode.
                        ImageRecycleAdapter.this.notifyDataSetChanged();
                        onAlbumClick();
                    }
                    break;

                case R.id.relative_layout_image_select:
                    if (!ImageRecycleAdapter.this.isSelectionEnabled) {
                        getPreview(files.get(albumList.get(
                                ImageRecycleAdapter.this.selectedPosition)
                                .getAlbumName()), this.getAdapterPosition());
                    } else {
                        checkedTextView.setVisibility(View.VISIBLE);
                        // Unchecking removes the entry, clears the album's checked and select-all
                        // flags, lowers its selected count by one and unticks the menu's
                        // select-all box.
                        if (checkedTextView.isChecked()) {
                            checkedTextView.setChecked(false);
                            // remove(Object) drops one matching URI string; the album constructor
                            // builds lists from files, so the string equals the one added.
                            selectedImageList.remove(files.get(
                                    albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                            .getAlbumName())
                                    .get(this.getAdapterPosition()));
                            albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                    .setSelectAllEnable(false);
                            albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                    .setChecked(false);

                            // size counts how many of this album's entries are selected, and is
                            // compared with the album's length when entries are added.
                            albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                    .setSize(
                                            albumList.get(ImageRecycleAdapter.this.selectedPosition).getSize() - 1);

                            MenuItem menuItem = ChooseFilesActivity.getInstance().getmMenu().
                                    findItem(R.id.menu_choose_files_select_all);

                            CheckedTextView selectAllCheckBox = menuItem.
                                    getActionView().findViewById(R.id.chk_select_all);
                            selectAllCheckBox.setChecked(false);
                        } else {
                            checkedTextView.setChecked(true);
                            // A pick ends the album's remove-all state, so binds show the
                            // selection again.
                            albumList.get(ImageRecycleAdapter.this.selectedPosition).setRemoveAll(false);
                            selectedImageList.add(files.get(
                                    albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                            .getAlbumName())
                                    .get(this.getAdapterPosition()));

                            albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                    .setSize(
                                            albumList.get(ImageRecycleAdapter.this.selectedPosition).getSize() + 1);

                            // When the count reaches the album's length the album is marked fully
                            // selected and the menu box ticked, e.g. in a 3-entry album the third
                            // pick brings size to 3.
                            if (albumList.get(ImageRecycleAdapter.this.selectedPosition).getSize() == files.
                                    get(albumList.get(ImageRecycleAdapter.this.selectedPosition).getAlbumName()).size()) {
                                albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                        .setSelectAllEnable(true);
                                albumList.get(ImageRecycleAdapter.this.selectedPosition)
                                        .setChecked(true);

                                MenuItem menuItem = ChooseFilesActivity.getInstance().getmMenu().
                                        findItem(R.id.menu_choose_files_select_all);

                                CheckedTextView selectAllCheckBox = menuItem.
                                        getActionView().findViewById(R.id.chk_select_all);
                                selectAllCheckBox.setChecked(true);
                            }
                        }

                        // The host's title shows the number of selected entries across all albums.
                        ChooseFilesActivity.getInstance().setActionBarTitle(String.valueOf(selectedImageList.size()));
                    }
                    break;

                case R.id.album_checkbox:
                    // Unchecking an album removes its entries from the selection by set
                    // difference, e.g. selection {a, b, x} minus album {a, b, c} leaves {x}; the
                    // survivors' order follows HashSet iteration.
                    if (albumCheckedTextView.isChecked()) {
                        albumCheckedTextView.setChecked(false);
                        albumList.get(this.getAdapterPosition()).setChecked(false);
                        albumList.get(this.getAdapterPosition()).setRemoveAll(true);
                        albumList.get(this.getAdapterPosition()).setSelectAllEnable(false);
                        // Its selected count drops to 0 so later single picks count up from zero.
                        albumList.get(this.getAdapterPosition()).setSize(0);
                        List<String> images = files.get(albumList.get(this.getAdapterPosition()).getAlbumName());
                        Set<String> albumEntries = new HashSet<>(images);
                        Set<String> remaining = new HashSet<>(selectedImageList);
                        remaining.removeAll(albumEntries);
                        selectedImageList.clear();
                        selectedImageList.addAll(remaining);

                        ChooseFilesActivity.getInstance().setActionBarTitle(String.valueOf(selectedImageList.size()));

                        MenuItem menuItem = ChooseFilesActivity.getInstance().getmMenu().
                                findItem(R.id.menu_choose_files_select_all);
                        CheckedTextView selectAllCheckBox = menuItem.
                                getActionView().findViewById(R.id.chk_select_all);
                        selectAllCheckBox.setChecked(false);

                    } else {
                        // Checking an album adds all its entries, then rebuilds the list through a
                        // HashSet so entries already picked are not counted twice; afterwards the
                        // list order is HashSet order, not insertion order.
                        albumCheckedTextView.setChecked(true);
                        List<String> images = files.get(albumList.get(this.getAdapterPosition()).getAlbumName());
                        albumList.get(this.getAdapterPosition()).setRemoveAll(false);
                        albumList.get(this.getAdapterPosition()).setSelectAllEnable(true);
                        albumList.get(this.getAdapterPosition()).setChecked(true);

                        if (images != null) {
                            // size is set to the full length so a later uncheck of one entry
                            // counts down from it.
                            albumList.get(this.getAdapterPosition()).setSize(images.size());
                            selectedImageList.addAll(images);
                            Set<String> uniqueSelection = new HashSet<>(selectedImageList);
                            selectedImageList.clear();
                            selectedImageList.addAll(uniqueSelection);

                        }

                        ChooseFilesActivity.getInstance().setActionBarTitle(String.valueOf(selectedImageList.size()));

                        // The menu's select-all box is ticked only when the selection covers every
                        // entry of every album, as counted in mediaCount.
                        if (mediaCount == selectedImageList.size()) {
                            MenuItem menuItem = ChooseFilesActivity.getInstance().getmMenu().
                                    findItem(R.id.menu_choose_files_select_all);
                            CheckedTextView selectAllCheckBox = menuItem.
                                    getActionView().findViewById(R.id.chk_select_all);
                            selectAllCheckBox.setChecked(true);

                        }
                    }

                default:
                    break;
            }

        }

        /**
         * Only in selection mode: shows a borderless preview of the pressed entry and returns true
         * to consume the press; otherwise returns false.
         */
        @Override
        public boolean onLongClick(View v) {
            if (ImageRecycleAdapter.this.isSelectionEnabled) {
                final View dialogView = LayoutInflater.from(ImageRecycleAdapter.this.mContext).
                        inflate(R.layout.image_preview, null);
                ImageRecycleAdapter.this.dialog = new Dialog(ImageRecycleAdapter.this.mContext);
                ImageRecycleAdapter.this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ImageRecycleAdapter.this.dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                ImageView imageView = dialogView.findViewById(R.id.preview_image);
                ImageRecycleAdapter.this.dialog.setContentView(dialogView);

                // The screen size is read so Glide loads the preview at full screen dimensions via
                // override.
                Display display = ImageRecycleAdapter.this.mContext.getWindowManager().
                        getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                Glide.with(ImageRecycleAdapter.this.mContext.getApplicationContext())
                        .load(Uri.parse(files.get(albumList.get(ImageRecycleAdapter.this.selectedPosition).getAlbumName())
                                .get(this.getAdapterPosition())))
                        .skipMemoryCache(true)
                        .placeholder(ImageRecycleAdapter.this.mContext.getResources().
                                getDrawable(R.drawable.ic_image_place_holder))
                        .error(ImageRecycleAdapter.this.mContext.getResources()
                                .getDrawable(R.drawable.ic_no_preview_image))
                        .override(width, height)
                        .into(imageView);

                ImageRecycleAdapter.this.dialog.show();
                return true;
            }
            return false;
        }
    }



    /**
     * Decodes the image at uri and paints it through a clamped BitmapShader into a same-sized
     * bitmap with rounded corners of radius 100, leaving the corners outside the rounded rectangle
     * undrawn.
     */
    private Bitmap getRoundedBitmap(Uri uri) {
        InputStream inputStream;
        try {
            inputStream = mContext.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            inputStream = null;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP,
                BitmapShader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 100, 100, paint);

        return output;
    }

    /**
     * Matches only the exact strings for JPEG, PNG and HEIC.
     */
    private boolean isImage(String mimeType) {
        return mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/heic");
    }

    /**
     * Exact match against five video types; any other video type, such as "video/webm", gets no
     * play icon and no thumbnail step.
     */
    private boolean isVideo(String mimeType) {
        return mimeType.equals("video/mp4") || mimeType.equals("video/3gpp") || mimeType.equals("video/quicktime") || mimeType.equals("video/hevc")|| mimeType.equals("video/x-matroska");
    }
}
