/*
 * Holds the image view, video view, image button and media path for one pager page, plus a flag
 * that records whether a media controller has been attached for that page.
 */
package com.rentavan.clevx.otg.android.model;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

public class ViewPagerModel {

    ImageView imageView;
    VideoView videoView;
    ImageButton imageButton;
    String tag = null;
    boolean isControllerSet = false;

    /**
     * Writes the tag onto the held image view rather than into the tag field, so the field keeps
     * its initial null.
     */
    public void setTag(String tag) {
        imageView.setTag(tag);
    }



    /**
     * The path is set only by the constructor; it has no setter.
     */
    String path;
    public ViewPagerModel(ImageView imageView, VideoView videoView, ImageButton imageButton, String path) {
        this.imageView = imageView;
        this.videoView = videoView;
        this.imageButton = imageButton;
        this.path = path;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public ImageButton getImageButton() {
        return imageButton;
    }

    public String getPath() {
        return path;
    }

    public boolean isControllerSet() {
        return isControllerSet;
    }

    public void setControllerSet(boolean controllerSet) {
        isControllerSet = controllerSet;
    }
}
