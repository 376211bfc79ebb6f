/*
 * Shows the paths held by ChooseFilesFragment's current instance as a horizontally paged,
 * full-screen gallery, opening at the index in the "selectedPosition" extra. A PagerSnapHelper
 * subclass moves one page per fling. While choosing the target page it also switches that page
 * between image and video views and rewrites the toolbar title and position subtitle. Strings
 * starting with "file" are treated as file paths and all others as content URIs, both for type
 * lookup and for naming. The public static field holds the latest created instance.
 */
package com.rentavan.clevx.otg.android.app;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.github.chrisbanes.photoview.PhotoView;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.FullScreenRecycleAdapter;
import com.rentavan.clevx.otg.android.app.fragment.ChooseFilesFragment;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class FullScreenViewActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so it refers to the most recently created instance until that one is
     * destroyed.
     */
    public static FullScreenViewActivity fullScreenViewActivity;
    private RecyclerView fullScreenRecycleView;
    /**
     * The same list object as ChooseFilesFragment's imageLists, not a copy; every index used below
     * points into it.
     */
    private List<String> imagePathList;
    /**
     * Stays -1 until onCreate reads the extra, which falls back to 0 when absent.
     */
    private int selectedPosition = -1;
    private FullScreenRecycleAdapter recycleAdapter;
    /**
     * Replaced by a fresh controller on each tap of a play button.
     */
    MediaController mediaController = null;
    private Toolbar toolbar;
    /**
     * The page the snap helper last chose, already clamped to the list bounds. Play-button
     * listeners read it at tap time, not at the time they were attached.
     */
    public int targetPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_full_screen_view);
        fullScreenViewActivity = this;
        toolbar = findViewById(R.id.toolbar_fill_screen);
        setSupportActionBar(toolbar);
        // Without a fragment instance initView never runs, so the layout shows with no list or
        // adapter.
        if (ChooseFilesFragment.getInstance() != null) {
            imagePathList = ChooseFilesFragment.getInstance().imageLists;
            selectedPosition = getIntent().getIntExtra("selectedPosition", 0);
            initView();
        }
    }

    private void initView() {
        fullScreenRecycleView = findViewById(R.id.image_recycle_view);
        fullScreenRecycleView.setHasFixedSize(true);
        // Keeps up to five off-screen pages bound, so returning to a nearby page does not rebind
        // it.
        fullScreenRecycleView.setItemViewCacheSize(5);
        // The cast holds for RecyclerView's default animator, a DefaultItemAnimator. Turning off
        // change animations stops updated pages from cross-fading.
        SimpleItemAnimator animator = (SimpleItemAnimator) fullScreenRecycleView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        fullScreenRecycleView.setLayoutManager(layoutManager);
        // Snaps one page per fling and updates the video views and toolbar for the new page
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper() {

            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX,
                                              int velocityY) {
                // findSnapView gives the view nearest the centre, or null when nothing is laid
                // out; NO_POSITION then means no snap.
                View centerView = findSnapView(layoutManager);
                if (centerView == null) {
                    return RecyclerView.NO_POSITION;
                }

                int position = layoutManager.getPosition(centerView);

                // Only the sign of the velocity matters: centred on 4 with velocityX -1200 gives
                // 3, and 0 or any positive value gives 5. If the layout could not scroll
                // horizontally, the previous targetPosition would be kept.
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }
                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps to the list ends: with 10 items, flinging forward from 9 gives 10, which
                // becomes 9, and flinging back from 0 gives -1, which becomes 0.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                String mimetype;
                // Either branch can yield a null type, which isVideo treats as an image.
                if (imagePathList.get(targetPosition).startsWith("file")) {
                    DocumentFile documentFile = DocumentFile.fromFile(new File(imagePathList.get(targetPosition)));
                    mimetype = documentFile.getType();
                } else {
                    mimetype = getContentResolver().getType(Uri.parse(imagePathList.get(targetPosition)));
                }
                if (isVideo(mimetype)) {
                    // findViewByPosition is null for a page not yet laid out; its views are then
                    // left as they are for this fling.
                    if (fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition) != null) {
                        final VideoView videoView = fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition).findViewById(R.id.video_view);
                        final PhotoView photoView = fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition).findViewById(R.id.image_view_full_screen);
                        final ImageButton playButton = fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition).findViewById(R.id.play_button);
                        // Skipped while the clip is playing, so snapping back to a playing video
                        // does not reload it.
                        if (!videoView.isPlaying()) {
                            try {
                                photoView.setVisibility(View.GONE);
                                playButton.setVisibility(View.VISIBLE);
                                videoView.setVisibility(View.VISIBLE);
                                videoView.setVideoURI(Uri.parse(imagePathList.get(targetPosition)));
                                // seekTo takes milliseconds, so this moves 30 ms into the clip
                                // before any playback starts.
                                videoView.seekTo(30);
                            } catch (Exception e) {
                                photoView.setVisibility(View.GONE);
                                playButton.setVisibility(View.VISIBLE);
                                videoView.setVisibility(View.VISIBLE);
                                videoView.setVideoPath(imagePathList.get(targetPosition));
                                videoView.seekTo(30);
                            }
                            // Replaces the button's listener on every snap to this page. A tap
                            // builds a controller anchored on the video, reloads the source and
                            // starts it. Strings starting with "file" try the URI form first, and
                            // the rest go straight to setVideoPath.
                            playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mediaController = new MediaController(FullScreenViewActivity.this, true);
                                    mediaController.setAnchorView(videoView);
                                    videoView.setMediaController(mediaController);
                                    if (imagePathList.get(targetPosition).startsWith("file")) {
                                        try {
                                            videoView.setVideoURI(Uri.parse(imagePathList.get(targetPosition)));
                                        } catch (Exception e) {
                                            videoView.setVideoPath(imagePathList.get(targetPosition));
                                        }
                                    } else {
                                        videoView.setVideoPath(imagePathList.get(targetPosition));
                                    }
                                    videoView.start();
                                    mediaController.show();
                                    playButton.setVisibility(View.GONE);
                                }
                            });

                            // Shows the button again when the clip ends, so it can be replayed.
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                } else {
                    // Non-video pages show the photo and hide both video controls.
                    if (fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition) != null) {
                        final VideoView videoView = fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition).findViewById(R.id.video_view);
                        final PhotoView photoView = fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition).findViewById(R.id.image_view_full_screen);
                        final ImageButton playButton = fullScreenRecycleView.getLayoutManager().findViewByPosition(targetPosition).findViewById(R.id.play_button);
                        photoView.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        playButton.setVisibility(View.GONE);
                    }
                }

                // The title is the name up to its first dot (all of a name without one, and empty
                // for a document with no name), with "%20" turned into spaces;
                // "My%20Trip.v2.jpg" gives "My Trip". The subtitle is the 1-based position over
                // the total: index 3 of 10 gives "4/10".
                if (imagePathList.get(targetPosition).startsWith("file")) {
                    DocumentFile documentFile = DocumentFile.fromFile(new File(imagePathList.get(targetPosition)));
                    String imageTitle = documentFile.getName();
                    String imageTitleWithoutExtension = imageTitle.indexOf(".") < 0 ? imageTitle : imageTitle.substring(0, imageTitle.indexOf("."));
                    imageTitle = imageTitleWithoutExtension.replace("%20", " ");
                    getSupportActionBar().setTitle(imageTitle);
                    getSupportActionBar().setSubtitle(String.valueOf(targetPosition + 1) + "/" + String.valueOf(imagePathList.size()));
                } else {
                    DocumentFile documentFileSingle = DocumentFile.fromSingleUri(FullScreenViewActivity.this, Uri.parse(imagePathList.get(targetPosition)));
                    String imageTitle = Objects.toString(documentFileSingle.getName(), "");
                    String imageTitleWithoutExtension = imageTitle.indexOf(".") < 0 ? imageTitle : imageTitle.substring(0, imageTitle.indexOf("."));
                    imageTitle = imageTitleWithoutExtension.replace("%20", " ");
                    getSupportActionBar().setTitle(imageTitle);
                    getSupportActionBar().setSubtitle(String.valueOf(targetPosition + 1) + "/" + String.valueOf(imagePathList.size()));
                }
                // PagerSnapHelper scrolls to this returned index.
                return targetPosition;
            }
        };
        pagerSnapHelper.attachToRecyclerView(fullScreenRecycleView);
        // recycleAdapter is still null when passed here, because this statement is what assigns
        // it.
        recycleAdapter = new FullScreenRecycleAdapter(this, imagePathList, selectedPosition, toolbar, recycleAdapter, fullScreenRecycleView);
        fullScreenRecycleView.setAdapter(recycleAdapter);
        // scrollToPosition jumps without a fling, so the snap helper's title code does not run;
        // the opening title is set below instead.
        fullScreenRecycleView.scrollToPosition(selectedPosition);
        // Same title and subtitle rule as the fling handler, applied to the opening page, plus the
        // Up arrow; opening index 0 of 5 shows "1/5".
        if (imagePathList.get(selectedPosition).startsWith("file")) {
            DocumentFile documentFile = DocumentFile.fromFile(new File(imagePathList.get(selectedPosition)));
            String imageTitle = documentFile.getName();
            String imageTitleWithoutExtension = imageTitle.indexOf(".") < 0 ? imageTitle : imageTitle.substring(0, imageTitle.indexOf("."));
            imageTitle = imageTitleWithoutExtension.replace("%20", " ");
            getSupportActionBar().setTitle(imageTitle);
            getSupportActionBar().setSubtitle(String.valueOf(selectedPosition + 1) + "/" + String.valueOf(imagePathList.size()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            DocumentFile documentFileSingle = DocumentFile.fromSingleUri(this, Uri.parse(imagePathList.get(selectedPosition)));
            String imageTitle = Objects.toString(documentFileSingle.getName(), "");
            String imageTitleWithoutExtension = imageTitle.indexOf(".") < 0 ? imageTitle : imageTitle.substring(0, imageTitle.indexOf("."));
            imageTitle = imageTitleWithoutExtension.replace("%20", " ");
            getSupportActionBar().setTitle(imageTitle);
            getSupportActionBar().setSubtitle(String.valueOf(selectedPosition + 1) + "/" + String.valueOf(imagePathList.size()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean isImage(String mimetype) {
        // Matches only these three exact, case-sensitive strings. Unlike isVideo it has no null
        // check, so a null type throws NullPointerException.
        return mimetype.equals("image/jpeg") || mimetype.equals("image/png") || mimetype.equals("image/heic");
    }

    /**
     * Only these five types put a page into video mode. Every other type, or none, is shown as an
     * image.
     */
    private boolean isVideo(String mimetype) {
        // Comparison is exact and case-sensitive, so "video/MP4" counts as an image.
        return mimetype != null && (mimetype.equals("video/mp4") || mimetype.equals("video/3gpp") || mimetype.equals("video/quicktime") || mimetype.equals("video/hevc") || mimetype.equals("video/x-matroska"));
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, including the disabled transition.
        onBackPressed();
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check stops an older instance being destroyed late from clearing a newer
        // one's reference.
        if (fullScreenViewActivity == this) {
            fullScreenViewActivity = null;
        }
    }

}
