/*
 * Shows each path or URI in the list full-screen as a RecyclerView row. Each row uses the same
 * layout as the pager: a zoomable PhotoView, a VideoView and a play button. On bind, the item's
 * MIME type is looked up. Video types set up the VideoView with a play button, which attaches a
 * MediaController and starts playback. All other types, including an unknown type, go to Glide.
 * Each holder also watches its PhotoView's zoom and freezes the RecyclerView's layout while the
 * image is zoomed in, which stops scrolling until the image is back at its fitted scale.
 */
package com.rentavan.clevx.otg.android.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.model.ViewPagerModel;

import java.io.File;
import java.util.List;

public class FullScreenRecycleAdapter extends RecyclerView.Adapter<FullScreenRecycleAdapter.MyViewHolder> {
    private Context mContext;
    private final List<String> items;
    public int selectedPosition;
    public ViewPagerModel[] viewPagerArray;
    MediaController mediaController = null;
    int previousPosition = 0;
    public boolean isFirstTime = false;
    Toolbar toolbar;
    FullScreenRecycleAdapter fullScreenRecycleAdapter;
    RecyclerView recyclerView;
    public float width, height;

    public FullScreenRecycleAdapter(Context context, List<String> fileSet, int position, Toolbar toolbar, FullScreenRecycleAdapter fullScreenRecycleAdapter, RecyclerView recyclerView) {
        mContext = context;
        items = fileSet;
        selectedPosition = position;
        viewPagerArray = new ViewPagerModel[items.size()];
        this.toolbar = toolbar;
        this.fullScreenRecycleAdapter = fullScreenRecycleAdapter;
        this.recyclerView = recyclerView;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.full_screen_image_view, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {


        Log.e("TAG", "onBindViewHolder: " + position);
        // The cast requires the RecyclerView to use a LinearLayoutManager; any other layout
        // manager throws ClassCastException here.
        Log.e("TAG", "onBindViewHolder holder: " + ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());


        // A recycled holder may still be playing the clip of the item it showed before, so
        // playback is stopped before the holder is rebound.
        if (holder.videoView.isPlaying()) {

            holder.videoView.stopPlayback();

        }
        String type;
        // Strings beginning with "file" get their type from DocumentFile, based on the file name.
        // Other strings ask the ContentResolver. Either lookup can yield null, which isVideo
        // treats as not a video.
        if (items.get(position).startsWith("file")) {
            File file = new File(items.get(position));
            type = DocumentFile.fromFile(file).getType();

        } else {
            ContentResolver contentResolver = mContext.getContentResolver();
            type = contentResolver.getType(Uri.parse(items.get(position)));
        }
        if (isVideo(type)) {


            try {
                holder.imageView.setVisibility(View.GONE);
                holder.buttonPlayVideo.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.VISIBLE);
                holder.videoView.setVideoURI(Uri.parse(items.get(position)));
                holder.videoView.seekTo(30);


            } catch (Exception e) {
                holder.imageView.setVisibility(View.GONE);
                holder.buttonPlayVideo.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.VISIBLE);
                holder.videoView.setVideoPath(items.get(position));
                holder.videoView.seekTo(30);

            }

            // The listener captures this bind's position and replaces the listener from any
            // earlier bind, so a click always plays the item currently shown.
            holder.buttonPlayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new controller is made on every click and stored in the shared field, so
                    // the field holds the one from the latest click in any row.
                    mediaController = new MediaController(mContext, true);
                    mediaController.setAnchorView(holder.videoView);
                    holder.videoView.setMediaController(mediaController);
                    if (items.get(position).startsWith("file")) {
                        try {
                            holder.videoView.setVideoURI(Uri.parse(items.get(position)));
                        } catch (Exception e) {
                            holder.videoView.setVideoPath(items.get(position));

                        }
                    } else {
                        holder.videoView.setVideoPath(items.get(position));
                    }
                    // Playback starts before the controller is shown and the play button hidden;
                    // the completion listener below shows the button again so the clip can be
                    // replayed.
                    holder.videoView.start();
                    mediaController.show();
                    holder.buttonPlayVideo.setVisibility(View.GONE);


                }
            });

            holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    holder.buttonPlayVideo.setVisibility(View.VISIBLE);


                }
            });
        } else {

            holder.imageView.setVisibility(View.VISIBLE);
            holder.videoView.setVisibility(View.GONE);
            holder.buttonPlayVideo.setVisibility(View.GONE);


            Glide.with(mContext)
                    .load(Uri.parse(items.get(position)))
                    .skipMemoryCache(true)
                    .placeholder(mContext.getResources().getDrawable(R.drawable.ic_image_place_holder))
                    .error(mContext.getResources().getDrawable(R.drawable.ic_no_preview_image))
                    .dontAnimate()

                    .into(holder.imageView);

        }

        // This records the last position bound, which with prefetching can differ from the row on
        // screen.
        previousPosition = position;


    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Created once per holder, not once per bind, so the zoom listener is installed a single time
     * and survives rebinding.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public PhotoView imageView;
        public VideoView videoView;
        public ImageButton buttonPlayVideo;

        public MyViewHolder(View layout) {
            super(layout);
            imageView = layout.findViewById(R.id.image_view_full_screen);
            videoView = layout.findViewById(R.id.video_view);
            buttonPlayVideo = layout.findViewById(R.id.play_button);

            // PhotoView scale 1 is the fitted size, so this allows zooming up to thirty times that
            // size.
            imageView.setMaximumScale(30);

            // Freeze the list while the image is zoomed in, unfreeze it at its fitted size
            imageView.setOnMatrixChangeListener(new com.github.chrisbanes.photoview.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    try {
                        Log.e("TAG", "onMatrixChanged: out   " + Math.round(rect.width()) + "   " + imageView.getDrawable().getIntrinsicWidth());


                        // Compares the zoom, rounded to hundredths, with the fitted size: a
                        // scale of 1.2 freezes the list and 1.004 rounds to 1.00 and unfreezes it.
                        if (Math.round(imageView.getScale() * 100) > 100) {
                            Log.e("TAG", "onMatrixChanged: true   " + Math.round(rect.width()) + "   " + imageView.getDrawable().getIntrinsicWidth());
                            recyclerView.setLayoutFrozen(true);


                        }
                        if (Math.round(imageView.getScale() * 100) == 100) {
                            Log.e("TAG", "onMatrixChanged: false   " + Math.round(rect.width()) + "   " + imageView.getDrawable().getIntrinsicWidth());
                            recyclerView.setLayoutFrozen(false);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }


    /**
     * Unlike isVideo, this calls equals on the type directly, so it needs a non-null type.
     */
    private boolean isImage(String type) {
        return type.equals("image/jpeg")
                || type.equals("image/png")
                || type.equals("image/heic");
    }

    /**
     * Matching is exact and case-sensitive, so a type such as "VIDEO/MP4" or any type not listed
     * is shown as an image.
     */
    private boolean isVideo(String type) {
        return type != null
                && (type.equals("video/mp4")
                || type.equals("video/3gpp")
                || type.equals("video/quicktime")
                || type.equals("video/hevc")
                || type.equals("video/x-matroska"));
    }

    /**
     * Ids equal positions, so an item's id changes whenever items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
