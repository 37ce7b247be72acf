/*
 * Tests the BSocketManagerNew service against a loopback ServerSocket. Before each test, an accept
 * thread copies every byte the app sends into received, and the app connects with "onParsed" and
 * "onData" as its script callbacks. Tests check sent packets with sent(n) and push frames back
 * with reply(...). Framing is set by setPacketSlice, setPacketParsing, setMessageSelector and
 * setMessage, and parsed results are read from the JavaScript the harness records. After each test
 * the service, the peer and the server are closed in that order.
 */
package com.lge.gscs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SocketJobTest {

    /**
     * Message 0 layout, 8 bytes in all: tag is 2 raw bytes, count is a 2-byte int read big-endian,
     * and value is a 4-byte little-endian int. For example, 'O','K',0,7,42,0,0,0 gives tag "OK",
     * count 7, value 42.
     */
    private static final String FIELDS = "[[{\"key\":\"tag\",\"data\":{\"length\":2},\"type\":{\"messageType\":\"byte[]\"}},"
            + "{\"key\":\"count\",\"data\":{\"length\":2},\"type\":{\"messageType\":\"int\"}},"
            + "{\"key\":\"value\",\"data\":{\"length\":4},\"type\":{\"messageType\":\"int\",\"endian\":\"little\"}}]]";
    /**
     * Picks message index 0 when the frame's first two bytes, read as byte[], equal "OK".
     */
    private static final String SELECT_OK = "[{\"condition\":{\"operator\":\"==\",\"rightOperand\":\"OK\","
            + "\"leftOperand\":{\"data\":{\"length\":2},\"type\":{\"messageType\":\"byte[]\"}}},\"selectIndex\":0}]";

    private ServerSocket server;
    private Socket peer;
    /**
     * Shared by the accept thread and the test thread; every access locks on the stream itself.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private AppHarness app;

    @Before
    public void connect() throws Exception {
        // Port 0 takes any free port, with a backlog of one, bound to loopback only.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                peer = server.accept();
                InputStream in = peer.getInputStream();
                int b;
                while ((b = in.read()) != -1) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (Exception e) {
                // the connection ends with the test
            }
        });
        accept.start();
        app = AppHarness.start();
        app.pluginManager.exec("BSocketManagerNew", "connect", "c", "[{\"ip\":\"127.0.0.1\",\"port\":" + server.getLocalPort()
                + ",\"connectionTimeout\":5,\"recvMaxBufferSize\":1024,\"sendMaxBufferSize\":4},\"onParsed\",\"onData\"]");
        // Waits, with no time limit, until the accept thread has set peer; reply and close need
        // it.
        while (peer == null) {
            Thread.sleep(10);
        }
    }

    @After
    public void close() throws Exception {
        app.pluginManager.exec("BSocketManagerNew", "close", "x", "[]");
        peer.close();
        server.close();
    }

    /**
     * Waits up to 10 seconds for at least count bytes. It then returns everything received and
     * clears the buffer, so the next call counts from zero; it can return more than count.
     */
    private byte[] sent(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                if (received.size() >= count) {
                    byte[] bytes = received.toByteArray();
                    received.reset();
                    return bytes;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("only " + received.size() + " bytes arrived");
    }

    /**
     * Takes ints so values above 0x7f, such as 0x83, can be written without casts; each int keeps
     * its low 8 bits.
     */
    private void reply(int... bytes) throws Exception {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        peer.getOutputStream().write(frame);
        peer.getOutputStream().flush();
    }

    private void slice(String slice) throws Exception {
        // Wraps the slice rule in a nested array, one rule for the single message.
        assertTrue(app.exec("BSocketManagerNew", "setPacketSlice", "[[" + slice + "]]").ok());
    }

    private void layout(String slice) throws Exception {
        slice(slice);
        // The whole frame is parsed as one byte[], then the selector and the field layout are set.
        // layout calls these in this order.
        assertTrue(app.exec("BSocketManagerNew", "setPacketParsing", "[[[{\"type\":{\"messageType\":\"byte[]\"}}]]]").ok());
        assertTrue(app.exec("BSocketManagerNew", "setMessageSelector", "[" + SELECT_OK + "]").ok());
        assertTrue(app.exec("BSocketManagerNew", "setMessage", "[" + FIELDS + "]").ok());
    }

    private JSONObject parsed() throws Exception {
        // Waits for a recorded script that calls onParsed, then clears the record so the next wait
        // cannot match an old call. The JSON argument is the text between the first '(' and the
        // last ')'.
        String script = app.awaitJavascript("onParsed(");
        app.javascript.clear();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    @Test
    public void typedFieldsAreSentAndAFramedReplyIsParsed() throws Exception {
        // Example trace: 258 as a little-endian short is 2,1; int 1 is 0,0,0,1; "abc" with a short
        // size field is 0,3,'a','b','c'; hex "0aff" with a byte size field is 2,0x0a,0xff. That is
        // 14 bytes.
        app.pluginManager.exec("BSocketManagerNew", "sendDataList", "s", "[[{\"val\":\"258\",\"packetType\":\"short\",\"endian\":\"little\"},"
                + "{\"val\":\"1\",\"packetType\":\"int\"},{\"val\":\"abc\",\"packetType\":\"byte[]\",\"sizeField\":{\"type\":\"short\"}},"
                + "{\"val\":\"0aff\",\"packetType\":\"byte[]\",\"encoding\":\"UTF-8\",\"dataType\":\"hex\",\"sizeField\":{\"type\":\"byte\"}}],\"onStatus\"]");

        assertArrayEquals(new byte[] { 2, 1, 0, 0, 0, 1, 0, 3, 'a', 'b', 'c', 2, 0x0a, (byte) 0xff }, sent(14));
        layout("{\"fixedLength\":8}");
        // One 8-byte frame, which matches fixedLength 8 and FIELDS.
        reply('O', 'K', 0, 7, 42, 0, 0, 0);
        JSONObject message = parsed();
        assertEquals("OK", message.getString("tag"));
        assertEquals(7, message.getInt("count"));
        assertEquals(42, message.getInt("value"));
    }

    @Test
    public void eachFieldTypeIsWrittenInTheOrderAndRadixAsked() throws Exception {
        // Example trace: hex 7f gives one byte; 258 as a short gives 1,2; little-endian int 1
        // gives 1,0,0,0. Long takes four bytes here (5 gives 0,0,0,5, and 305419896 little-endian
        // gives 0x78,0x56,0x34,0x12). Float 1.5 is 0x3fc00000, double 2.0 little-endian ends in
        // 0x40, and "ab" is zero-padded to length 4. That is 31 bytes.
        app.pluginManager.exec("BSocketManagerNew", "sendDataList", "s", "[[{\"val\":\"7f\",\"packetType\":\"byte\",\"dataType\":\"hex\"},"
                + "{\"val\":\"258\",\"packetType\":\"short\"},{\"val\":\"1\",\"packetType\":\"int\",\"endian\":\"little\"},"
                + "{\"val\":\"5\",\"packetType\":\"long\"},{\"val\":\"305419896\",\"packetType\":\"long\",\"endian\":\"little\"},"
                + "{\"val\":\"1.5\",\"packetType\":\"float\"},"
                + "{\"val\":\"2.0\",\"packetType\":\"double\",\"endian\":\"little\"},{\"val\":\"ab\",\"packetType\":\"byte[]\",\"length\":\"4\"}],\"\"]");

        assertArrayEquals(new byte[] { 0x7f, 1, 2, 1, 0, 0, 0, 0, 0, 0, 5, 0x78, 0x56, 0x34, 0x12, 0x3f, (byte) 0xc0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0x40, 'a', 'b', 0, 0 }, sent(31));
    }

    @Test
    public void textIsSentInChunksWithProgressAndPlainTextComesBack() throws Exception {
        app.pluginManager.exec("BSocketManagerNew", "sendData", "s", "[\"hello\",\"onStatus\"]");

        assertArrayEquals("hello".getBytes(), sent(5));
        // Progress is reported as bytes sent and bytes total, both 5 once the whole text is out.
        app.awaitJavascript("onStatus(5,5)");
        reply('p', 'o', 'n', 'g', ' ');
        // With no packet layout set, the reply comes back as plain text, and the trailing space is
        // not in the parsed string.
        assertTrue(app.awaitJavascript("onParsed(").endsWith("onParsed(\"pong\");"));
    }

    @Test
    public void splitterAndLengthPrefixFramesAreParsed() throws Exception {
        // Frames are cut between '<' and '>', and the markers are not part of the 8 parsed bytes.
        layout("{\"splitter\":{\"start\":\"<\",\"end\":\">\"}}");
        reply('<', 'O', 'K', 0, 1, 2, 0, 0, 0, '>');
        assertEquals(2, parsed().getInt("value"));

        // The frame length is the 2-byte int at index 2. Here 0,8 gives 8, the whole frame, and
        // the same bytes also fill the count field.
        slice("{\"lengthPrefix\":{\"data\":{\"length\":2,\"startIndex\":2},\"type\":{\"messageType\":\"int\"}}}");
        reply('O', 'K', 0, 8, 3, 0, 0, 0);
        JSONObject message = parsed();
        assertEquals(8, message.getInt("count"));
        assertEquals(3, message.getInt("value"));
    }

    @Test
    public void splitterMarkersOfAnyLengthAndValueFrameEachMessage() throws Exception {
        // hex markers of different lengths, one with a leading zero byte and one above 0x7f
        layout("{\"splitter\":{\"start\":\"0x0002\",\"end\":\"0x83\"}}");
        // Each frame is awaited before the next is sent, so the second shows that the reader
        // recovered its framing after the first.
        reply(0, 2, 'O', 'K', 0, 1, 4, 0, 0, 0, 0x83);
        app.awaitJavascript("\"value\":4");
        reply(0, 2, 'O', 'K', 0, 1, 5, 0, 0, 0, 0x83);
        app.awaitJavascript("\"value\":5");

        // With splitterInclude the markers stay in the frame, so the start marker "OK" also serves
        // as the tag.
        slice("{\"splitter\":{\"start\":\"OK\",\"end\":\"!\",\"splitterInclude\":true}}");
        reply('O', 'K', 0, 1, 6, 0, 0, 0, '!');
        app.awaitJavascript("\"value\":6");

        slice("{\"splitter\":{\"start\":\"|\",\"end\":\"|\"}}");
        reply('|', 'O', 'K', 0, 1, 8, 0, 0, 0, '|');
        app.awaitJavascript("\"value\":8");

        // fixedLength with only a start marker: '#' followed by 8 bytes makes one frame.
        slice("{\"fixedLength\":8,\"splitter\":{\"start\":\"#\"}}");
        reply('#', 'O', 'K', 0, 1, 9, 0, 0, 0);
        app.awaitJavascript("\"value\":9");
    }

    @Test
    public void aFrameThatNoSelectorMatchesIsAnsweredOnceAsUnparsed() throws Exception {
        layout("{\"fixedLength\":8}");

        reply('N', 'O', 0, 1, 1, 0, 0, 0);
        // The tag "NO" fails the selector, so the data callback gets code -3 instead of a parsed
        // message.
        String script = app.awaitJavascript("onData(");
        assertEquals("{\"code\":-3,\"message\":\"unable to parse the received data\"}",
                script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        // After 300 ms and a pump, only one onData or onParsed call may be on record; the record
        // was not cleared after the wait above.
        Thread.sleep(300);
        app.pump();
        assertEquals(1, app.javascript.stream().filter(s -> s.contains("onData(") || s.contains("onParsed(")).count());
        // A valid frame after the rejected one still parses.
        reply('O', 'K', 0, 2, 9, 0, 0, 0);
        assertEquals(9, parsed().getInt("value"));
    }

    @Test
    public void aConnectToAClosedPortAnswersTheDataCallbackWithAnError() throws Exception {
        // Binding then closing gives a free port that nothing listens on. The existing connection
        // is closed first.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        app.pluginManager.exec("BSocketManagerNew", "close", "x", "[]");

        app.pluginManager.exec("BSocketManagerNew", "connect", "c2", "[{\"ip\":\"127.0.0.1\",\"port\":" + port
                + ",\"connectionTimeout\":2,\"recvMaxBufferSize\":16,\"sendMaxBufferSize\":16},\"onParsed\",\"onData\"]");

        String script = app.awaitJavascript("onData(");
        // The refused connect reports code -1 on the data callback. The connect's own callback id
        // gets no result within 100 ms.
        assertEquals(-1, new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getInt("code"));
        assertEquals(null, app.poll("c2", 100));
    }
}
