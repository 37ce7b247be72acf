/*
 * Tests the Bnfc plugin under Robolectric with NFC hardware faked through ShadowNfcAdapter. Tags
 * are built with Tag.createMockTag and delivered to the running activity as new intents, as
 * foreground dispatch would deliver them. ShadowTagTechnology answers the commands the plugin
 * sends to an NfcV tag with a fixed memory, so block reads give known bytes. read starts a read
 * and returns its callback id, and the test then delivers a tag and collects the result.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcTest.ShadowTagTechnology.class)
public class NfcTest {

    /**
     * Stand-in for the tag hardware behind android.nfc.tech: an NfcV tag of 4 blocks of 4 bytes,
     * answering the system information and read single block commands.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class ShadowTagTechnology {
        /**
         * Kept per shadow instance, so each tag technology object has its own connection state.
         */
        private boolean connected;

        @Implementation
        protected void connect() {
            connected = true;
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void close() {
            connected = false;
        }

        @Implementation
        protected byte[] transceive(byte[] command, boolean raw) {
            // Byte 1 holds the command code; the system information reply is 15 bytes with bytes
            // 12 and 13 set to 3, and the test reads these back as 4 blocks of 4 bytes.
            if (command[1] == 0x2B) {
                byte[] info = new byte[15];
                info[12] = 3;
                info[13] = 3;
                return info;
            }
            // Any other command is treated as a block read with the block number in its last byte;
            // the reply is a status byte 0 and then four bytes, for example 0, 8, 9, 10, 11 for
            // block 2.
            int block = command[command.length - 1];
            return new byte[] { 0, (byte) (block * 4), (byte) (block * 4 + 1), (byte) (block * 4 + 2), (byte) (block * 4 + 3) };
        }
    }

    /**
     * The tag's 8-byte identifier, shared by the tags of both read tests.
     */
    private static final byte[] ID = { 1, 2, 3, 4, 5, 6, 7, 8 };

    private AppHarness startWithNfc(boolean enabled) {
        // The hardware and the system feature are set before start, so the app finds an adapter
        // when it starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        AppHarness app = AppHarness.start();
        // Whether the adapter is switched on is set after start, on the adapter of the started
        // activity.
        shadowOf(NfcAdapter.getDefaultAdapter(app.activity)).setEnabled(enabled);
        return app;
    }

    private String read(AppHarness app, String options) throws Exception {
        String callbackId = app.nextCallbackId("Bnfc");
        app.pluginManager.exec("Bnfc", "read", callbackId, "[" + options + "]");
        app.pump();
        // read also looks at the current intent on a pool thread; a tag arrives after that pass,
        // as a person brings it after starting the read
        Thread.sleep(300);
        return callbackId;
    }

    @Test
    public void anNdefTagIsReadThroughForegroundDispatch() throws Exception {
        AppHarness app = startWithNfc(true);
        assertEquals("NFC_OK", app.exec("Bnfc", "enabled", "[]").message);
        String callbackId = read(app, "{}");
        // Reading turns on foreground dispatch for the app's own activity.
        assertEquals(app.activity, shadowOf(NfcAdapter.getDefaultAdapter(app.activity)).getEnabledActivity());

        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "hello tag"));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // These extras are what Ndef reads for maxSize, writability and type: 137 becomes maxSize,
        // read-write becomes isWritable true, and TYPE_2 becomes "NFC Forum Type 2".
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(ID, new int[] { TagTechnology.NDEF }, new Bundle[] { ndef }, 0);
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        // Delivered to the running activity as a new intent, as foreground dispatch does when a
        // tag is found.
        app.controller.newIntent(discovered);

        JSONObject json = app.result(callbackId).json();
        assertEquals("NFC Forum Type 2", json.getString("type"));
        assertEquals(137, json.getInt("maxSize"));
        assertTrue(json.getBoolean("isWritable"));
        // The record's payload comes back as a JSON array of its bytes, one element per byte.
        assertEquals(message.getRecords()[0].getPayload().length, json.getJSONArray("data").getJSONObject(0).getJSONArray("payload").length());
        assertTrue(app.exec("Bnfc", "stop", "[]").ok());
    }

    @Test
    public void anNfcVTagHasItsBlocksRead() throws Exception {
        AppHarness app = startWithNfc(true);
        String callbackId = read(app, "{}");

        Bundle nfcV = new Bundle();
        // NfcV.get reads these two extras from the tag, so the mock tag needs both.
        nfcV.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        nfcV.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        Tag tag = Tag.createMockTag(ID, new int[] { TagTechnology.NFC_V }, new Bundle[] { nfcV }, 0);
        app.controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));

        JSONObject data = app.result(callbackId).json().getJSONObject("data");
        assertEquals(4, data.getInt("blockNumber"));
        assertEquals(4, data.getInt("blockSize"));
        // Blocks 0 to 3 come from the shadow's transceive, four bytes each, counting up from block
        // * 4.
        assertEquals("[[0,1,2,3],[4,5,6,7],[8,9,10,11],[12,13,14,15]]", data.getJSONArray("blockInfo").toString());
    }

    @Test
    public void readingWithoutNfcIsAnError() throws Exception {
        AppHarness app = startWithNfc(false);
        AppHarness.Result disabled = app.exec("Bnfc", "read", "[{}]");
        assertTrue(app.exec("Bnfc", "showSettings", "[]").ok());
        // Switched off after start, so the adapter that exists now reports missing hardware to
        // enabled.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        AppHarness.Result missing = app.exec("Bnfc", "enabled", "[]");

        assertFalse(disabled.ok());
        // Reading while NFC is off gives code 2, and enabled with no hardware gives code 1.
        assertEquals(2, disabled.json().getInt("code"));
        // showSettings opens the system NFC settings screen.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
        assertEquals(1, missing.json().getInt("code"));
    }
}
