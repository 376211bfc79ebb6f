package com.rentavan.clevx.otg.android.model;

import androidx.documentfile.provider.DocumentFile;

import java.util.Date;

/**
 * A scanned media file with its name and last-modified date, as DiscsMediaInfo files it by day,
 * week and month.
 */
public class DocumentFileModel {
    final String name;
    final Date date;
    final DocumentFile file;

    public DocumentFileModel(String name, Date date, DocumentFile file) {
        this.name = name;
        this.date = date;
        this.file = file;
    }

    public String getName() {
        return name;
    }
}
