/*
 * Stand-in for the system's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have. It serves one removable
 * volume, a USB drive, from a folder on disk: document ids are "UUID:relative/path", and every read
 * and write is done on that folder. It answers the documents protocol (DocumentsContract's root,
 * document, children and tree URIs, and its create, delete and is-child calls) itself, as a plain
 * ContentProvider, since Robolectric calls providers through the query form that the framework's
 * DocumentsProvider refuses. Tests and the start command register it; the app never does.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    private static String volumeUuid;
    private static File volumeRoot;

    /** Serves the folder as the volume with this UUID. Register the provider under AUTHORITY. */
    public static void setVolume(String uuid, File root) {
        volumeUuid = uuid;
        volumeRoot = root;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        try {
            if ("root".equals(path.get(0))) {
                MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
                // The title is the fixed "USB drive" and the flags are create and is-child only;
                // the system provider titles a root with the volume's description and also sets
                // FLAG_LOCAL_ONLY.
                cursor.newRow()
                        .add(Root.COLUMN_ROOT_ID, volumeUuid)
                        .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                        .add(Root.COLUMN_TITLE, "USB drive")
                        .add(Root.COLUMN_DOCUMENT_ID, volumeUuid + ":")
                        .add(Root.COLUMN_AVAILABLE_BYTES, volumeRoot.getUsableSpace());
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
            File file = fileOf(documentIdOf(uri));
            if ("children".equals(path.get(path.size() - 1))) {
                File[] children = file.listFiles();
                if (children != null) {
                    Arrays.sort(children);
                    for (File child : children) addRow(cursor, child);
                }
            } else {
                addRow(cursor, file);
            }
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeTypeOf(fileOf(documentIdOf(uri)));
        } catch (FileNotFoundException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentIdOf(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        try {
            File file = fileOf(documentIdOf(uri));
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                // Uses the display name exactly as given and fails if that name exists; the system
                // provider picks a unique name instead and may add an extension matching the MIME
                // type.
                File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                if (!made) throw new IllegalStateException("Cannot create " + created);
                String id = idOf(created);
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                        ? DocumentsContract.buildDocumentUriUsingTree(uri, id)
                        : DocumentsContract.buildDocumentUri(AUTHORITY, id));
            } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                // A folder that still has content cannot be deleted here, so this throws; the
                // system provider deletes a folder's contents first.
                if (!file.delete()) throw new IllegalStateException("Cannot delete " + file);
            } else if (DocumentsContract.METHOD_IS_CHILD_DOCUMENT.equals(method)) {
                Uri child = extras.getParcelable(DocumentsContract.EXTRA_TARGET_URI);
                out.putBoolean(DocumentsContract.EXTRA_RESULT,
                        fileOf(documentIdOf(child)).getCanonicalPath().startsWith(file.getCanonicalPath()));
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Documents are created with DocumentsContract.createDocument");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are not updated by rows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are deleted with DocumentsContract.deleteDocument");
    }

    /** The document a URI names: its document id, or for a bare tree URI the tree's own id. */
    private static String documentIdOf(Uri uri) {
        List<String> path = uri.getPathSegments();
        if ("tree".equals(path.get(0))) {
            return path.size() >= 4 ? path.get(3) : path.get(1);
        }
        return path.get(1);
    }

    private static File fileOf(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (volumeRoot == null || colon < 0 || !documentId.substring(0, colon).equals(volumeUuid)) {
            throw new FileNotFoundException("No such volume: " + documentId);
        }
        String path = documentId.substring(colon + 1);
        File file = path.isEmpty() ? volumeRoot : new File(volumeRoot, path);
        if (!file.exists()) throw new FileNotFoundException("Missing " + documentId);
        return file;
    }

    private static String idOf(File file) {
        String path = volumeRoot.toURI().relativize(file.toURI()).getPath();
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return volumeUuid + ":" + path;
    }

    private static String mimeTypeOf(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, File file) {
        int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, idOf(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.equals(volumeRoot) ? volumeUuid : file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeTypeOf(file))
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }
}
