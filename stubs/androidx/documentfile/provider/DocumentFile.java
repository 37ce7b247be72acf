/*
 * Stand-in for androidx.documentfile.provider.DocumentFile (Google's repository is out of reach
 * here): a document of the storage access framework, read through DocumentsContract and the
 * content resolver. Only the members the app calls.
 */
package androidx.documentfile.provider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public class DocumentFile {

    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new DocumentFile(context, singleUri);
    }

    /** The document at the top of a tree that the user picked. */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return queryString(Document.COLUMN_DISPLAY_NAME);
    }

    public String getType() {
        String type = queryString(Document.COLUMN_MIME_TYPE);
        return Document.MIME_TYPE_DIR.equals(type) ? null : type;
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(queryString(Document.COLUMN_MIME_TYPE));
    }

    public boolean isFile() {
        String type = queryString(Document.COLUMN_MIME_TYPE);
        return type != null && !type.isEmpty() && !Document.MIME_TYPE_DIR.equals(type);
    }

    public boolean isVirtual() {
        return (queryLong(Document.COLUMN_FLAGS) & Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    public long length() {
        return queryLong(Document.COLUMN_SIZE);
    }

    public boolean canRead() {
        // Here an empty MIME type still counts as readable, whereas androidx also refuses
        // documents whose type is empty.
        return granted(Intent.FLAG_GRANT_READ_URI_PERMISSION) && queryString(Document.COLUMN_MIME_TYPE) != null;
    }

    public boolean canWrite() {
        // Unlike androidx, this does not refuse documents with an empty MIME type. Also, a
        // directory here needs FLAG_DIR_SUPPORTS_CREATE even when it supports delete.
        if (!granted(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            return false;
        }
        long flags = queryLong(Document.COLUMN_FLAGS);
        if (isDirectory()) {
            return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        }
        return (flags & (Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)) != 0;
    }

    /** The documents in this directory of a tree. */
    public DocumentFile[] listFiles() {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        List<DocumentFile> files = new ArrayList<>();
        try (Cursor cursor = query(children, Document.COLUMN_DOCUMENT_ID)) {
            while (cursor != null && cursor.moveToNext()) {
                files.add(new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
            }
        }
        return files.toArray(new DocumentFile[0]);
    }

    private boolean granted(int mode) {
        return context.checkCallingOrSelfUriPermission(uri, mode) == PackageManager.PERMISSION_GRANTED;
    }

    /** Documents providers answer queries in the form that Android O and later send them. */
    private Cursor query(Uri documents, String column) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? context.getContentResolver().query(documents, new String[] { column }, null, null)
                : context.getContentResolver().query(documents, new String[] { column }, null, null, null);
    }

    private String queryString(String column) {
        try (Cursor cursor = query(uri, column)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private long queryLong(String column) {
        try (Cursor cursor = query(uri, column)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
