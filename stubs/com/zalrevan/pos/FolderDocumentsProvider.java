/*
 * Serves files as documents whose ids are their paths.
 */
package com.zalrevan.pos;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's document storage (the system provider behind the folder picker):
 * a documents provider over the files themselves, whose document ids are the files' paths.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override public boolean onCreate() { return true; }

    /**
     * Throws, as does queryDocument, where the platform provider returns cursors of roots and
     * documents.
     */
    @Override public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException(); }

    @Override public Cursor queryDocument(String id, String[] projection) { throw new UnsupportedOperationException(); }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        for (File f : new File(parentId).listFiles())
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName());
        return c;
    }

    @Override public boolean isChildDocument(String parentId, String id) { return id.startsWith(parentId + "/"); }

    @Override public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
        // Ignores mimeType, so a directory type makes a plain file, unlike the platform provider.
        File f = new File(parentId, name);
        try { if (f.createNewFile()) return f.getPath(); } catch (java.io.IOException e) {}
        throw new FileNotFoundException(f.getPath());
    }

    @Override public void deleteDocument(String id) throws FileNotFoundException {
        if (!new File(id).delete()) throw new FileNotFoundException(id);
    }

    @Override public String renameDocument(String id, String name) throws FileNotFoundException {
        File f = new File(id), to = new File(f.getParentFile(), name);
        if (to.exists() || !f.renameTo(to)) throw new FileNotFoundException(id);
        return to.getPath();
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
    }
}
