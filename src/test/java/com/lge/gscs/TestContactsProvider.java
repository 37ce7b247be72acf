/*
 * Keeps an in-memory SQLite copy of the device contacts tables, so that code using the content
 * resolver can read and write contacts during tests. onCreate builds the contacts, raw_contacts
 * and data tables, plus a data_view that joins them. table maps the first path segment of each URI
 * onto one of these. Inserting a raw contact also creates its contact with a lookup key. Inserting
 * a structured-name row copies its DATA1 into that contact's display_name, which the view then
 * exposes. Writes through data URIs go to the data table, and a lookup URI deletes the whole
 * contact.
 */
package com.lge.gscs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * The device's contacts provider, which Robolectric does not have: contacts, raw contacts and
 * their data rows in SQLite, read and written through the URIs and columns of ContactsContract.
 */
public final class TestContactsProvider extends ContentProvider {

    /**
     * Set in onCreate, so every other method depends on onCreate having run first.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0");
        // Gives data1 to data14 as TEXT and data15 as BLOB, so the generic ContactsContract data
        // columns all exist.
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL(data.append(")").toString());
        // The inner joins drop any data row whose raw contact or contact row is missing.
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id, contacts.display_name AS display_name,"
                + " contacts.lookup AS lookup FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                + " JOIN contacts ON contacts._id = raw_contacts.contact_id");
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "data": return "data_view";
            case "raw_contacts": return "raw_contacts";
            case "contacts": return "contacts";
            default: throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("raw_contacts".equals(table(uri))) {
            // Inserts an empty row, using display_name as the null-column hack so SQLite accepts
            // no values. It then derives the lookup key from the new id, so contact 3 gets "key3".
            // The new contact id is written into the caller's values.
            long contact = db.insert("contacts", "display_name", new ContentValues());
            ContentValues contactKey = new ContentValues();
            contactKey.put("lookup", "key" + contact);
            db.update("contacts", contactKey, "_id = " + contact, null);
            values.put(ContactsContract.RawContacts.CONTACT_ID, contact);
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, values));
        }
        // Every URI other than raw_contacts, including contacts, inserts into data. table has
        // already rejected unknown URIs above.
        long id = db.insert("data", null, values);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            // The subquery resolves the raw contact to its contact, so the name lands on the
            // contact that data_view joins.
            db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                    new Object[] {values.getAsString(ContactsContract.Data.DATA1), values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)});
        }
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // SQLite views are read-only, so data URIs are redirected from the view to the data table
        // itself.
        return db.update("data_view".equals(table(uri)) ? "data" : table(uri), values, selection, selectionArgs);
    }

    /** A contact is removed by its lookup key, with its raw contacts and their data. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A lookup URI has the path contacts/lookup/<key>, so segment 2 is the key. Data is
        // deleted first and raw contacts second, because each subquery still needs the link rows
        // that the later deletes remove. The return value counts only contact rows.
        if (!uri.toString().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString())) {
            return db.delete("data_view".equals(table(uri)) ? "data" : table(uri), selection, selectionArgs);
        }
        String[] key = {uri.getPathSegments().get(2)};
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT raw_contacts._id FROM raw_contacts JOIN contacts"
                + " ON contacts._id = raw_contacts.contact_id WHERE contacts.lookup = ?)", key);
        db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)", key);
        return db.delete("contacts", "lookup = ?", key);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }
}
