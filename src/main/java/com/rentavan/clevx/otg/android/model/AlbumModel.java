/*
 * Holds an album's name, last-modified date, size and several flags, and orders albums by that
 * date so that a sorted list runs from oldest to newest.
 */
package com.rentavan.clevx.otg.android.model;

import java.util.Date;

public class AlbumModel implements Comparable<AlbumModel> {

    /**
     * This flag and isChecked start false, and size stays 0 until setSize is called, because the
     * constructor sets only the name, the select-all flag and the date.
     */
    boolean isRemoveAll = false;
    String albumName;
    Date lastModifyDate;
    boolean isChecked = false;
    boolean isSelectAllEnable;
    int size;

    public AlbumModel(String albumName, boolean isSelectAllEnable, Date lastModifyDate) {
        this.albumName = albumName;
        this.isSelectAllEnable = isSelectAllEnable;
        this.lastModifyDate = lastModifyDate;
    }

    public Date getLastModifyDate() {
        return lastModifyDate;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isSelectAllEnable() {
        return isSelectAllEnable;
    }

    public void setSelectAllEnable(boolean selectAllEnable) {
        isSelectAllEnable = selectAllEnable;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isRemoveAll() {
        return isRemoveAll;
    }

    public void setRemoveAll(boolean removeAll) {
        isRemoveAll = removeAll;
    }

    @Override
    public int compareTo(AlbumModel albumModel) {
        return getLastModifyDate().compareTo(albumModel.getLastModifyDate());
    }
}
