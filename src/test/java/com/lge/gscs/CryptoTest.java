/*
 * Tests the Crypto plugin's local and remote encryption. Before each test, the key-server URL in
 * the configuration is pointed at a local server, the app is started, and initLocalObject is
 * called, which every test depends on. After each test, the server is closed and configure is run
 * with no pairs. That writes the unchanged asset back to the files directory, so later tests see
 * the original settings. The server answers paths under /users with a user list and every other
 * path with an order that echoes the X-Order header. That lets a test tell which URL a call
 * reached and whether its headers arrived.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private LocalServer keyServer;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        keyServer = new LocalServer(request -> LocalServer.Reply.of(200,
                request.path.startsWith("/users") ? "{\"result\":\"true\",\"userInfos\":[{\"id\":\"u1\"}]}"
                        : "{\"result\":\"true\",\"order\":\"" + request.headers.get("X-Order") + "\"}"));
        AppHarness.configure("http://127.0.0.1:8080/security/key", keyServer.url("/security/key"));
        app = AppHarness.start();
        // initLocalObject answers the string "true", not a boolean.
        assertEquals("true", app.exec("Crypto", "initLocalObject", "[null]").message);
    }

    @After
    public void stop() throws Exception {
        keyServer.close();
        // With no replacement pairs, this undoes the URL replacement made in start.
        AppHarness.configure();
    }

    @Test
    public void localDataRoundTripsInEachForm() throws Exception {
        // Local calls take success and failure names as trailing arguments, and they answer a JSON
        // object whose data field holds the hex ciphertext, or an array of them for a list.
        JSONObject encrypted = app.exec("Crypto", "encryptLocalData", "[\"secret text\",\"ok\",\"fail\"]").json();
        JSONObject list = app.exec("Crypto", "encryptLocalDataList", "[[\"one\",\"two\"],\"ok\",\"fail\"]").json();
        String hex = encrypted.getString("data");
        JSONArray hexes = list.getJSONArray("data");

        assertNotEquals("secret text", hex);
        // An empty key string and the NoKey variant, which takes no key argument, must both
        // decrypt the same hex.
        assertEquals("secret text", app.exec("Crypto", "decryptLocalData", "[\"" + hex + "\",\"\",\"ok\",\"fail\"]").json().getString("data"));
        assertEquals("secret text", app.exec("Crypto", "decryptLocalDataNoKey", "[\"" + hex + "\",\"ok\",\"fail\"]").json().getString("data"));
        assertEquals("[\"one\",\"two\"]", app.exec("Crypto", "decryptLocalDataList",
                "[" + hexes + ",\"\",\"ok\",\"fail\"]").json().getJSONArray("data").toString());
        assertEquals("[\"one\",\"two\"]", app.exec("Crypto", "decryptLocalDataListNoKey",
                "[" + hexes + ",\"ok\",\"fail\"]").json().getJSONArray("data").toString());
    }

    @Test
    public void aFileRoundTripsThroughTheLocalKey() throws Exception {
        File dir = app.activity.getFilesDir();
        // Casting to byte makes the values cycle from 0 to 255 and then wrap to -128, so each byte
        // value appears.
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Files.write(new File(dir, "plain.bin").toPath(), content);

        // encryptLocalFile answers the key it used; decryptLocalFile needs that key as its third
        // argument.
        JSONObject encrypted = app.exec("Crypto", "encryptLocalFile",
                "[\"" + dir + "/plain.bin\",\"" + dir + "/enc.bin\",\"ok\"]").json();
        JSONObject decrypted = app.exec("Crypto", "decryptLocalFile",
                "[\"" + dir + "/enc.bin\",\"" + dir + "/dec.bin\",\"" + encrypted.getString("key") + "\",\"ok\"]").json();

        assertTrue(encrypted.getBoolean("result"));
        assertTrue(decrypted.getBoolean("result"));
        // The encrypted file is 12 bytes longer than the 2500-byte input.
        assertEquals(2512, new File(dir, "enc.bin").length());
        assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(new File(dir, "dec.bin").toPath())));
    }

    @Test
    public void remoteDataRoundTripsThroughTheDeviceKey() throws Exception {
        // Remote calls take only the data and answer a plain string or array instead of a JSON
        // object.
        String encrypted = (String) app.exec("Crypto", "encryptRemoteData", "[\"to the server\"]").message;
        JSONArray list = (JSONArray) app.exec("Crypto", "encryptRemoteDataList", "[[\"a\",\"b\"]]").message;

        assertEquals("to the server", app.exec("Crypto", "decryptRemoteData", "[\"" + encrypted + "\"]").message);
        assertEquals("[\"a\",\"b\"]", app.exec("Crypto", "decryptRemoteDataList", "[" + list + "]").message.toString());
    }

    @Test
    public void remoteObjectsAreFetchedFromTheKeyServer() throws Exception {
        // The first argument is a JSON request body passed as a string; the second is a headers
        // object, and its X-Order value comes back in the order field.
        AppHarness.Result configured = app.exec("Crypto", "initRemoteObject", "[\"{\\\"orderId\\\":\\\"o1\\\"}\",{\"X-Order\":\"o1\"}]");
        // The URL given as the third argument replaces the configured one, so this request reaches
        // /users.
        AppHarness.Result given = app.exec("Crypto", "initRemoteObjectUrl",
                "[\"{\\\"orderId\\\":\\\"o2\\\"}\",{},\"" + keyServer.url("/users") + "\",\"user\"]");

        assertTrue(configured.ok());
        assertEquals("o1", configured.json().getString("order"));
        assertEquals("/security/key", keyServer.requests.get(0).path);
        assertTrue(given.ok());
        assertEquals("u1", given.json().getJSONArray("userInfos").getJSONObject(0).getString("id"));
    }

    @Test
    public void wrongDataDoesNotDecrypt() throws Exception {
        // The hex is 32 digits that were not produced with the local key; the answer has result
        // false and a null data field.
        JSONObject result = app.exec("Crypto", "decryptLocalData", "[\"00112233445566778899aabbccddeeff\",\"\",\"ok\",\"fail\"]").json();

        assertFalse(result.getBoolean("result"));
        assertTrue(result.isNull("data"));
    }
}
