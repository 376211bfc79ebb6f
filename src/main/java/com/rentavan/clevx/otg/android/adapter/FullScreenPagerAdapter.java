/*
 * Builds one full-screen ViewPager page for each path in the list, each page inflated from a
 * layout that holds an image view, a video view and a play button. Paths ending in a video suffix
 * get the video view loaded with the clip. Every other path is loaded into the image view with
 * Glide. Each page's views are wrapped in a ViewPagerModel, which is stored as the page view's tag
 * and kept in viewPagerItems while the page is attached, until destroyItem removes both.
 */
package com.rentavan.clevx.otg.android.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.model.ViewPagerModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FullScreenPagerAdapter extends PagerAdapter {
    private Context mContext;
    private final List<String> items;
    public List<ViewPagerModel> viewPagerItems;
    public int selectedPosition;
    private List<String> albumList;
    private Map<String, List<String>> files;
    public boolean isAlbumOpen = false;
    public int tapCounter = 0;
    /**
     * Along with imageView and buttonPlayVideo, this holds the views of the page instantiated
     * last, which need not be the page on screen, since ViewPager also builds neighbouring pages.
     */
    public VideoView videoView;
    public ImageButton buttonPlayVideo;
    public ImageView imageView;
    MediaController mediaController = null;
    public MediaPlayer mMediaPlayer = null;
    boolean isFirst = false;
    ViewPagerModel model = null;
    ViewPager viewPager;
    int previousPosition = 0;

    /**
     * The list is kept by reference, not copied, so getCount reflects later changes made to the
     * caller's list.
     */
    public FullScreenPagerAdapter(Context context, List<String> fileSet, int position, ViewPager viewPager) {
        mContext = context;
        items = fileSet;
        selectedPosition = position;
        viewPagerItems = new ArrayList<>();
        this.viewPager = viewPager;
        isFirst = true;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The layout is inflated without attaching it, because it is added to the container below;
        // attaching it here as well would make that addView throw.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(container.getContext())
                .inflate(R.layout.full_screen_image_view, container, false);

        imageView = layout.findViewById(R.id.image_view_full_screen);
        videoView = layout.findViewById(R.id.video_view);
        buttonPlayVideo = layout.findViewById(R.id.play_button);


        model = new ViewPagerModel(imageView, videoView, buttonPlayVideo, items.get(position));

        // Videos are detected by their suffix in any case, so a path ending in ".MP4" plays too.
        String path = model.getPath().toLowerCase();
        if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".mkv")) {
            // The path is first treated as a URI; if that throws, the raw string is handed to
            // setVideoPath instead, with the same visibility settings.
            try {
                model.getImageView().setVisibility(View.GONE);
                model.getImageButton().setVisibility(View.VISIBLE);
                model.getVideoView().setVisibility(View.VISIBLE);

                model.getVideoView().setVideoURI(Uri.parse(model.getPath()));
                // seekTo takes milliseconds, so the clip is positioned 30 ms in before any
                // playback starts.
                model.getVideoView().seekTo(30);


            } catch (Exception e) {
                model.getImageView().setVisibility(View.GONE);
                model.getImageButton().setVisibility(View.VISIBLE);
                model.getVideoView().setVisibility(View.VISIBLE);

                model.getVideoView().setVideoPath(model.getPath());
                model.getVideoView().seekTo(30);

            }


        } else {

            model.getImageView().setVisibility(View.VISIBLE);
            model.getImageButton().setVisibility(View.GONE);
            model.getVideoView().setVisibility(View.GONE);


            // The image skips Glide's memory cache, shows a placeholder while loading, shows an
            // error drawable if loading fails, and appears without the default animation.
            Glide.with(mContext)
                    .load(Uri.parse(model.getPath()))
                    .skipMemoryCache(true)
                    .placeholder(mContext.getResources().getDrawable(R.drawable.ic_image_place_holder))
                    .error(mContext.getResources().getDrawable(R.drawable.ic_no_preview_image))
                    .dontAnimate()

                    .into(model.getImageView());

        }

        // A model is appended on every instantiation and dropped again in destroyItem.
        viewPagerItems.add(model);
        // The tag is how destroyItem finds this page's model again to remove it from
        // viewPagerItems.
        layout.setTag(model);
        container.addView(layout);
        return layout;
    }

    @Override
    public int getItemPosition(Object object) {


        // The default returns POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild pages
        // that already exist.
        return super.getItemPosition(object);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // List.remove(Object) drops the first entry equal to the tag; if no entry matches, nothing
        // is removed.
        viewPagerItems.remove(((View) object).getTag());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The layout returned by instantiateItem serves as the page key, so a view matches its key
        // only if it is that same layout.
        return view == object;
    }


}
