/*
 * Tests the Device, SignaturePlugin, StorageAccess and Contacts plugins through the harness.
 * Robolectric shadows and test providers supply what Android would: a signing certificate for the
 * installed package, a documents provider, a contacts provider, and the activities an app starts
 * for a result. When a call opens another screen, the plugin call is made with an explicit
 * callback id, and the started intent is taken from the shadow activity. That screen is then
 * built, or its answer is given directly, and the result goes back through receiveResult before
 * the call's answer is read.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvador.R;
import com.solvador.command.signature.SignatureManager;
import com.solvador.command.signature.bridge.BSignaturePlugin;
import com.solvador.permission.PermissionError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private AppHarness app;

    @Before
    public void start() {
        app = AppHarness.start();
    }

    @Test
    public void deviceAnswersItsInfoCertificateHashAndClearsTheCache() throws Exception {
        JSONObject info = app.exec("Device", "getDeviceInfo", "[]").json();
        assertEquals("android", info.getJSONObject("Platform").getString("name"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals("1.1.14", info.getString("appVersion"));
        // Only the presence of isHack is checked, since its value depends on the environment the
        // test runs in.
        assertTrue(info.has("isHack"));

        byte[] certificate = {1, 2, 3, 4};
        // The package info is replaced with one signed by a four-byte certificate and installed
        // again, so getPackageCertHash reads that signature.
        PackageInfo packageInfo = app.activity.getPackageManager().getPackageInfo(app.activity.getPackageName(), 0);
        packageInfo.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        shadowOf(app.activity.getPackageManager()).installPackage(packageInfo);
        String hash = app.exec("Device", "getPackageCertHash", "[]").json().getString("hash");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
        // The expected hash is the SHA-256 of the certificate bytes, zero-padded to 64 hex digits
        // so leading zero bytes are kept.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), hash);

        assertTrue(app.exec("Device", "clearWebCache", "[]").ok());
    }

    @Test
    public void deviceInfoWithPermissionAddsTelephonyOnlyWhenThePhonePermissionIsGranted() throws Exception {
        // A granted phone permission adds a Telephony object; a denied one still succeeds but
        // leaves it out.
        assertTrue(app.exec("Device", "getDeviceInfoWithPermission", "[]", GRANTED).json().has("Telephony"));

        AppHarness.Result denied = app.exec("Device", "getDeviceInfoWithPermission", "[]", PackageManager.PERMISSION_DENIED);
        assertTrue(denied.ok());
        assertFalse(denied.json().has("Telephony"));
    }

    /** Opens the pad from the page; the pad and the call's id come back. */
    private SignatureManager openPad(String options, String[] callbackId, ShadowActivity.IntentForResult[] request) throws Exception {
        // The callback id and the request go back through one-element arrays, because the method
        // returns the pad.
        callbackId[0] = app.nextCallbackId("SignaturePlugin");
        app.pluginManager.exec("SignaturePlugin", "showSignaturePad", callbackId[0], "[" + options + "]");
        // Pumping lets the plugin start the pad activity so that it can be taken next.
        app.pump();
        request[0] = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(SignatureManager.class.getName(), request[0].intent.getComponent().getClassName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device, which has its storage
        return Robolectric.buildActivity(SignatureManager.class, request[0].intent).setup().get();
    }

    /** Hands the pad's result back to the page's screen and returns the call's answer. */
    private AppHarness.Result closePad(SignatureManager pad, String callbackId, ShadowActivity.IntentForResult request) throws Exception {
        // The pad must have finished itself after its button was pressed, or it has no result to
        // hand back.
        assertTrue(pad.isFinishing());
        shadowOf(app.activity).receiveResult(request.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        return app.result(callbackId);
    }

    @Test
    public void signaturePadSavesTheDrawingAndAnswersItsPath() throws Exception {
        String[] id = new String[1];
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // With format "0" the pad saves a .png, and with format "1" a .jpg, as the assertions
        // show.
        SignatureManager pad = openPad("{\"penColor\":\"\",\"penSize\":\"6\",\"title\":\"Sign the delivery\",\"quality\":\"90\",\"format\":\"0\"}", id, request);
        assertEquals("Sign the delivery", ((TextView) pad.findViewById(R.id.mxp_signature_title)).getText().toString());

        View view = pad.findViewById(R.id.mxp_signature);
        // A down, a move and an up event with the same down time make a single stroke on the
        // drawing view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        pad.findViewById(R.id.mxp_signature_ok).performClick();

        String path = (String) closePad(pad, id[0], request[0]).message;
        assertTrue(path.endsWith(".png"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void signaturePadLeftWithBackAnswersUserCancelAndAnEmptyOneStillSaves() throws Exception {
        String[] id = new String[1];
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SignatureManager pad = openPad("{\"format\":\"1\"}", id, request);
        // Pressing OK with nothing drawn still saves an image.
        pad.findViewById(R.id.mxp_signature_ok).performClick();
        assertTrue(((String) closePad(pad, id[0], request[0]).message).endsWith(".jpg"));

        pad = openPad("{}", id, request);
        // The back button leaves without saving and is answered with the USER_CANCEL code.
        pad.findViewById(R.id.mxp_signature_back).performClick();
        AppHarness.Result cancelled = closePad(pad, id[0], request[0]);
        assertFalse(cancelled.ok());
        assertEquals(BSignaturePlugin.SignErr.USER_CANCEL.getCode(), cancelled.json().getInt("code"));
    }

    /**
     * Unlike the barcode helper, this path has no permission step: the picker intent is the next
     * started activity, and it is answered with the given result code and intent.
     */
    private AppHarness.Result picked(String action, String args, int resultCode, Intent result) throws Exception {
        String id = app.nextCallbackId("StorageAccess");
        app.pluginManager.exec("StorageAccess", action, id, args);
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(request.intent, resultCode, result);
        return app.result(id);
    }

    @Test
    public void storagePickersAnswerTheChosenDocumentsAsFileJson() throws Exception {
        // The test provider is registered with the MANAGE_DOCUMENTS permission for reads and
        // writes and allows URI grants; it serves a root folder in the cache directory that holds
        // one twelve-byte text file.
        ProviderInfo info = new ProviderInfo();
        info.authority = TestDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TestDocumentsProvider.class).create(info);
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "root");
        folder.mkdirs();
        Files.write(new File(folder, "notes.txt").toPath(), "twelve bytes".getBytes());

        Uri tree = DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, "root");
        // includeSubFilesInfo adds a listFiles array that describes the folder's children.
        JSONObject folderJson = picked("openDocumentTree", "[{\"includeSubFilesInfo\":true}]", Activity.RESULT_OK, new Intent().setData(tree)).json();
        assertEquals("notes.txt", folderJson.getJSONArray("listFiles").getJSONObject(0).getString("name"));

        Uri notes = DocumentsContract.buildDocumentUri(TestDocumentsProvider.AUTHORITY, "root/notes.txt");
        JSONArray opened = (JSONArray) picked("openDocument", "[{\"mimeType\":\"text/plain\"}]", Activity.RESULT_OK,
                new Intent().setData(notes).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)).message;
        assertEquals(12, opened.getJSONObject(0).getLong("length"));
        assertEquals("notes.txt", opened.getJSONObject(0).getString("name"));

        // The picker is answered with the existing notes URI, and the answer describes it as a
        // file.
        JSONObject created = picked("createDocument", "[{\"mimeType\":\"text/plain\",\"fileName\":\"report.txt\"}]", Activity.RESULT_OK,
                new Intent().setData(notes)).json();
        assertTrue(created.getBoolean("isFile"));

        // A cancelled picker is answered with code 3.
        AppHarness.Result cancelled = picked("openDocument", "[{}]", Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.ok());
        assertEquals(3, cancelled.json().getInt("code"));
        // With activity checking on, starting an intent that no activity handles throws, and
        // openUri answers that case with code 4.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as Android, which has no app for it
        AppHarness.Result nothingOpensIt = app.exec("StorageAccess", "openUri", "[{\"uri\":\"" + notes + "\"}]");
        assertEquals(4, nothingOpensIt.json().getInt("code"));
    }

    @Test
    public void contactsAreSavedSearchedAndRemoved() throws Exception {
        // The test contacts provider is registered under the contacts authority, so the plugin's
        // queries reach it.
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);

        // save answers the stored contact, including the id that remove uses below.
        JSONObject ann = app.exec("Contacts", "save",
                "[{\"displayName\":\"Ann Lee\",\"name\":{\"givenName\":\"Ann\",\"familyName\":\"Lee\"},"
                        + "\"phoneNumbers\":[{\"type\":\"mobile\",\"value\":\"010-1234-5678\"}]}]", GRANTED).json();
        assertEquals("Ann Lee", ann.getString("displayName"));
        assertTrue(app.exec("Contacts", "saveList",
                "[[{\"displayName\":\"Bo Kim\",\"emails\":[{\"type\":\"work\",\"value\":\"bo@example.com\"}]},{\"displayName\":\"Cy Park\"}]]",
                GRANTED).ok());

        // The filter matches one of the three saved contacts; without a filter, all three are
        // found.
        JSONArray found = (JSONArray) app.exec("Contacts", "search", "[[\"displayName\"],{\"filter\":\"Bo\",\"multiple\":true}]", GRANTED).message;
        assertEquals(1, found.length());
        assertEquals("Bo Kim", found.getJSONObject(0).getString("displayName"));
        assertEquals(3, ((JSONArray) app.exec("Contacts", "search", "[[\"displayName\"],{\"multiple\":true}]", GRANTED).message).length());

        assertTrue(app.exec("Contacts", "remove", "[\"" + ann.getString("id") + "\"]", GRANTED).ok());
        // Removing the same id a second time fails with code 0.
        AppHarness.Result again = app.exec("Contacts", "remove", "[\"" + ann.getString("id") + "\"]", GRANTED);
        assertFalse(again.ok());
        assertEquals(0, again.json().getInt("code"));

        // A denied contacts permission is answered with the PermissionError code.
        AppHarness.Result denied = app.exec("Contacts", "search", "[[\"displayName\"],{}]", PackageManager.PERMISSION_DENIED);
        assertEquals(PermissionError.error.getCode(), denied.json().getInt("code"));
    }
}
