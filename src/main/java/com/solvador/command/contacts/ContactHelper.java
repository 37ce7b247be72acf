/*
 * Wraps the inherited Cordova contacts accessor for one activity. Save, read and remove pass
 * straight through to it, and getContactByKey maps a raw contact id to its aggregate contact. For
 * bulk inserts, a caller calls addOperation once per contact on a shared list, passing each time
 * the index at which that contact's raw contact insert will land. It then runs the whole list once
 * with applyOperations, which returns the new raw contact ids in insert order.
 */
package com.solvador.command.contacts;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.contacts.ContactAccessorSdk5;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The contacts accessor ContactManager works through: the served contacts plugin's accessor for
 * search, save, read and remove, and insert operations batched for many new contacts at once.
 */
public class ContactHelper extends ContactAccessorSdk5 {

    /**
     * Kept for its content resolver, which getContactByKey and applyOperations query directly.
     */
    private final Activity activity;

    public ContactHelper(Activity activity) {
        // The parent accessor takes a CordovaInterface, so one is built around the same activity.
        super(new CordovaInterfaceImpl(activity));
        this.activity = activity;
    }

    public String saveContact(JSONObject contact) {
        return save(contact);
    }

    public JSONObject getContactJson(String id) throws JSONException {
        return getContactById(id);
    }

    /** The contact that holds the raw contact of this id, which is the id a save returns. */
    public JSONObject getContactByKey(String rawContactId) throws JSONException {
        // Reads the CONTACT_ID column of the raw contact row with this _ID. Try-with-resources
        // closes the cursor on every path.
        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID + " = ?",
                new String[] {rawContactId}, null)) {
            // Returns null when no raw contact row matches. Otherwise it reads the aggregate
            // contact by the contact id found.
            return cursor != null && cursor.moveToFirst() ? getContactById(cursor.getString(0)) : null;
        }
    }

    public boolean removeContact(String id) {
        return remove(id);
    }

    /**
     * Adds the operations that insert one new contact: its raw contact at index backRefIndex of
     * ops, then its name, nickname, phone numbers, emails and note.
     */
    public void addOperation(JSONObject contact, ArrayList<ContentProviderOperation> ops, int backRefIndex) throws JSONException {
        // The raw contact insert goes first, with a null account type and name. Its position in
        // ops must equal backRefIndex, so every data row below links to it; for example, pass 0
        // for the first contact in an empty list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        JSONObject name = contact.optJSONObject("name");
        // A displayName key wins. Without it, the name object's formatted text is used, or an
        // empty string when there is no name object.
        String displayName = contact.optString("displayName", name == null ? "" : name.optString("formatted"));
        // The name row is always added. Each part is null when the name object is missing or lacks
        // that key.
        ops.add(data(backRefIndex, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, name == null ? null : name.optString("givenName", null))
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, name == null ? null : name.optString("familyName", null))
                .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, name == null ? null : name.optString("middleName", null))
                .withValue(CommonDataKinds.StructuredName.PREFIX, name == null ? null : name.optString("honorificPrefix", null))
                .withValue(CommonDataKinds.StructuredName.SUFFIX, name == null ? null : name.optString("honorificSuffix", null))
                .build());
        // The nickname and note rows are added only when their keys are present.
        if (contact.has("nickname")) {
            ops.add(data(backRefIndex, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Nickname.NAME, contact.getString("nickname")).build());
        }
        // Phone and email rows share addFields, and a missing array adds no rows.
        addFields(contact.optJSONArray("phoneNumbers"), CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ops, backRefIndex);
        addFields(contact.optJSONArray("emails"), CommonDataKinds.Email.CONTENT_ITEM_TYPE, ops, backRefIndex);
        if (contact.has("note")) {
            ops.add(data(backRefIndex, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, contact.getString("note")).build());
        }
    }

    /**
     * Starts a data row insert whose RAW_CONTACT_ID is filled in at batch time from the result of
     * the operation at backRefIndex.
     */
    private static ContentProviderOperation.Builder data(int backRefIndex, String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /** Phone numbers and emails: {type: home|mobile|work|other or a label of its own, value, pref}. */
    private static void addFields(JSONArray fields, String mimeType, ArrayList<ContentProviderOperation> ops, int backRefIndex)
            throws JSONException {
        // The null check sits in the loop condition, so a missing array runs zero times.
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // The type is matched in lower case and defaults to other when absent.
            String type = field.optString("type", "other").toLowerCase();
            // Picks the phone or email constant for the type, depending on mimeType. For example,
            // "work" on an email gives Email.TYPE_WORK, while "fax" matches nothing and gives
            // TYPE_CUSTOM.
            int typeCode = "home".equals(type) ? (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)
                            ? CommonDataKinds.Phone.TYPE_HOME : CommonDataKinds.Email.TYPE_HOME)
                    : "work".equals(type) ? (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)
                            ? CommonDataKinds.Phone.TYPE_WORK : CommonDataKinds.Email.TYPE_WORK)
                    : "other".equals(type) ? (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)
                            ? CommonDataKinds.Phone.TYPE_OTHER : CommonDataKinds.Email.TYPE_OTHER)
                    : "mobile".equals(type) ? (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)
                            ? CommonDataKinds.Phone.TYPE_MOBILE : CommonDataKinds.Email.TYPE_MOBILE)
                    : CommonDataKinds.BaseTypes.TYPE_CUSTOM;
            // DATA1 holds the value, which is required because getString throws JSONException when
            // it is missing. DATA2 holds the type code, and DATA3 holds the lower-cased label for
            // custom types only. IS_PRIMARY is 1 only when pref is true.
            ops.add(data(backRefIndex, mimeType)
                    .withValue(ContactsContract.Data.DATA1, field.getString("value"))
                    .withValue(ContactsContract.Data.DATA2, typeCode)
                    .withValue(ContactsContract.Data.DATA3, typeCode == CommonDataKinds.BaseTypes.TYPE_CUSTOM ? type : null)
                    .withValue(ContactsContract.Data.IS_PRIMARY, field.optBoolean("pref") ? 1 : 0).build());
        }
    }

    /** Runs the operations in one batch and answers the ids of the raw contacts it inserted. */
    public String[] applyOperations(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
        ContentProviderResult[] results;
        try {
            // All operations run in one applyBatch call. A RemoteException is rethrown as
            // OperationApplicationException, so callers catch a single type.
            results = activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            throw new OperationApplicationException(e.getMessage());
        }
        ArrayList<String> ids = new ArrayList<>();
        // Only results whose URI lies under the raw contacts URI are kept. This skips every data
        // row insert and leaves one id per contact, in insert order.
        for (ContentProviderResult result : results) {
            if (result.uri != null && result.uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())) {
                // The last path segment of a raw contact URI is the new raw contact id.
                ids.add(result.uri.getLastPathSegment());
            }
        }
        return ids.toArray(new String[0]);
    }
}
