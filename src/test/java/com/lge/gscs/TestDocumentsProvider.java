/*
 * Serves the files in the folder "root" under the app's cache as storage access framework
 * documents. A document id is a path relative to the cache dir, so file maps any id straight to a
 * File. A child's id is its parent's id plus "/" and a name, and isChildDocument tests that
 * prefix. The query methods fill cursors row by row through addRow, which throws if the file is
 * absent. The folder "root" must therefore exist before the root document is queried.
 * createDocument makes an empty file, and openDocument opens any id in the requested mode.
 */
package com.lge.gscs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A document provider, as the system's document picker reaches one: the documents are the folder
 * "root" in the app's cache and the files in it, their ids their paths below the cache.
 */
public final class TestDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.lge.gscs.test.documents";

    /**
     * Used whenever the caller passes a null projection.
     */
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};

    private File file(String documentId) {
        return new File(getContext().getCacheDir(), documentId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // A single root whose top document id is also "root", which is the folder cacheDir/root.
        MatrixCursor roots = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE});
        roots.addRow(new Object[] {"root", "root", "Documents"});
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        // MatrixCursor.RowBuilder.add(column, value) skips columns absent from the projection, so
        // addRow can fill every column regardless of what was asked for.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        for (String name : file(parentDocumentId).list()) {
            // For example, parent "root" and file "a.txt" give the id "root/a.txt".
            addRow(cursor, parentDocumentId + "/" + name);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Every file is reported as text/plain regardless of its extension, and folders report
        // size 0.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
        row.add(Document.COLUMN_SIZE, file.isDirectory() ? 0 : file.length());
        // Folders accept new children and files accept writes, which lets pickers create and save
        // documents.
        row.add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // "root/a/b.txt" counts as a child of "root" because any depth matches. The slash keeps
        // "rootx/a" from matching "root".
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            // mimeType is ignored, so this always makes a plain file. If a file with that name
            // exists, it is kept and its id is still returned.
            new File(file(parentDocumentId), displayName).createNewFile();
        } catch (IOException e) {
            // Wrapped because the method may only throw FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
        }
        return parentDocumentId + "/" + displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // parseMode turns strings such as "r", "w", "rw" or "rwt" into open flags.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
