/*
 * Tests the barcode plugin end to end through the harness. Before each test, the remote encoder
 * URL in the configuration is pointed at a local server and the app is started. Calls that open
 * the barcode screen go through a helper: it grants the camera permission, builds that screen from
 * the intent the app started, and passes the screen's result back to the calling screen before
 * reading the answer. Encoded images are checked by reading them back with a barcode reader, and
 * the same images are given to CameraFrames.show before each scan.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.solvador.permission.PermissionError;
import com.wellevel.mxp.module.barcode.BarcodeActivity;
import com.wellevel.mxp.module.barcode.CameraFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Native graphics mode gives bitmaps real pixels, which the decode helper reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private LocalServer server;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // Every request gets the same seven-byte body sent as image/png, so the file saved by
        // remoteEncode should be exactly seven bytes long.
        server = new LocalServer(request -> LocalServer.Reply.of(200, new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, "Content-Type", "image/png"));
        // configure takes search-and-replace pairs for hybridapp.xml, and it runs before start so
        // the app reads the local server's URL.
        AppHarness.configure("http://127.0.0.1:8080/qrcode", server.url("/qrcode"));
        app = AppHarness.start();
    }

    @After
    public void stop() throws Exception {
        server.close();
        // Showing null after each test keeps a frame given in one test from being used by the
        // next.
        CameraFrames.show(null);
    }

    /** Calls the plugin, answers its camera permission, and runs the barcode screen it opens; that screen's answer comes back. */
    private AppHarness.Result throughTheScreen(String action, String args) throws Exception {
        String id = app.nextCallbackId("BBarcode");
        app.pluginManager.exec("BBarcode", action, id, args);
        // The plugin asks for the camera permission before it opens the screen; answerPermissions
        // skips started activities up to that request, so the next one taken is the barcode
        // screen.
        app.answerPermissions(GRANTED);
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // The screen's intent must be addressed to this app's own package.
        assertEquals(app.activity.getPackageName(), request.intent.getPackage());
        BarcodeActivity screen = Robolectric.buildActivity(BarcodeActivity.class, new Intent(request.intent)).setup().get();
        // Runs the main-looper work in which the screen does its encode or scan and then finishes.
        app.pump();
        assertTrue(screen.isFinishing());
        // Passing the original request intent lets Robolectric deliver the result to the plugin
        // that started the screen.
        shadowOf(app.activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return app.result(id);
    }

    private static String decode(Bitmap image) throws Exception {
        // The ARGB pixels become a luminance source and then a binarized bitmap, and
        // MultiFormatReader tries each format it supports; it throws when no code is found.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    @Test
    public void encodedCodesDecodeBackAndAScannedOneIsRead() throws Exception {
        // The arguments are a code type, a file name and the contents; the answer is the image's
        // path under external files, in barcode/<name>.png.
        String qr = (String) throughTheScreen("encode", "[2,\"ticket\",\"TICKET-2026-12\"]").message;
        assertEquals(new File(app.activity.getExternalFilesDir(null), "barcode/ticket.png").getAbsolutePath(), qr);
        assertEquals("TICKET-2026-12", decode(BitmapFactory.decodeFile(qr)));
        String oneD = (String) throughTheScreen("encode", "[1,\"parcel\",\"PARCEL42\"]").message;
        assertEquals("PARCEL42", decode(BitmapFactory.decodeFile(oneD)));

        CameraFrames.show(BitmapFactory.decodeFile(qr)); // the ticket held up to the camera
        // For scan, the only argument is the code type to look for.
        assertEquals("TICKET-2026-12", throughTheScreen("scan", "[2]").message);
        CameraFrames.show(BitmapFactory.decodeFile(oneD));
        // runScanner takes an options object instead; useClipboard set to true also puts the text
        // it read on the clipboard, which is checked next.
        assertEquals("PARCEL42", throughTheScreen("runScanner",
                "[{\"type\":1,\"header\":{\"text\":\"Scan the parcel\",\"size\":18,\"color\":\"#ffffff\",\"margin\":4},\"useClipboard\":true}]").message);
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PARCEL42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void remoteEncodeSavesTheServersImageAndFilesAreDeleted() throws Exception {
        // The four-argument exec grants the permission the call asks for; the saved file is named
        // from the second argument.
        AppHarness.Result saved = app.exec("BBarcode", "remoteEncode", "[2,\"gate\",\"GATE-7\"]", GRANTED);
        File image = new File((String) saved.message);
        assertEquals("gate.png", image.getName());
        assertEquals(7, image.length());
        // The encoder request carries the contents in a JSON field named Contents.
        assertTrue(server.requests.get(0).text().contains("\"Contents\":\"GATE-7\""));

        assertTrue(app.exec("BBarcode", "deleteBarcodeFiles", "[]", GRANTED).ok());
        assertFalse(image.exists());
    }

    @Test
    public void encodeWithoutDataAndADeniedCameraAreErrors() throws Exception {
        // Empty contents give an error answer, not an image.
        assertFalse(throughTheScreen("encode", "[2,\"empty\",\"\"]").ok());

        // A denied camera permission is answered with the PermissionError code.
        AppHarness.Result denied = app.exec("BBarcode", "scan", "[2]", PackageManager.PERMISSION_DENIED);
        assertEquals(PermissionError.error.getCode(), denied.json().getInt("code"));
    }
}
