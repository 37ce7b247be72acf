/*
 * Starts the app as a debuggable build and talks to its reflection server over a local TCP socket,
 * checking the status reply, a pushed file, refusals and the debug panel's reset. Each setup
 * clears the static debug panel, marks the package debuggable and registers free space before the
 * app starts. It then polls the port until the server accepts. The helpers must run in order with
 * consecutive sequence numbers: reflect announces one file, data sends its bytes, and the caller
 * reads the six-byte reply that follows. Teardown closes the socket first, then pauses and stops
 * the activity.
 */
package com.lge.gscs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvador.R;
import com.solvador.r2client.engine.DebugPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The reflection server of a debuggable build, spoken to as the desktop tool speaks to it: big
 * endian frames of [type, sequence, command, ...] on 127.0.0.1:50011.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflectionServerTest {

    /**
     * Kept so teardown can stop the activity and tests can reach its files folder and debug panel.
     */
    private AppHarness app;
    /**
     * The one connection every helper shares; replies are read back in the order the requests were
     * written.
     */
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;

    @Before
    public void start() throws Exception {
        // Cleared through reflection because the static field outlives a test; without this a
        // later test would find the previous test's panel.
        Field panel = DebugPanel.class.getDeclaredField("popupWindow"); // one panel per process, a new test is a new one
        panel.setAccessible(true);
        panel.set(null, null);
        // The flag goes on both the package manager's record and the live application info, so
        // either lookup reports a debug build.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE; // a debug build
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000); // a device with free space
        app = AppHarness.start();
        // The server comes up alongside the app, so connecting is retried every 50 ms, and after
        // 10 s the last connection failure is rethrown.
        long end = System.currentTimeMillis() + 10000;
        while (socket == null) {
            try {
                socket = new Socket("127.0.0.1", 50011);
            } catch (java.io.IOException notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
        // A reply that takes longer than 10 s fails the test with a timeout instead of hanging it.
        socket.setSoTimeout(10000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
    }

    @After
    public void stop() throws Exception {
        socket.close();
        app.controller.pause().stop();
    }

    /**
     * Blocks until exactly length bytes arrive; readFully throws if the stream ends first, and the
     * socket timeout bounds the wait.
     */
    private byte[] read(int length) throws Exception {
        byte[] reply = new byte[length];
        in.readFully(reply);
        return reply;
    }

    /**
     * Writes a UTF-8 string after its byte length as two big-endian bytes, because write(int)
     * keeps only the low 8 bits. Lengths must stay under 65536. For example, "pushed.html" is 11
     * bytes and goes out as 0x00 0x0B followed by those bytes.
     */
    private static void text(ByteArrayOutputStream frame, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        frame.write(bytes.length >> 8);
        frame.write(bytes.length);
        frame.write(bytes, 0, bytes.length);
    }

    /** Announces one file to add under the files folder: folder/path. */
    private void reflect(int sequence, String folder, String path) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[] {0x01, (byte) sequence, 0x31, 0, 1, 0, 1, 2}); // one entry, block 1, add
        // The fields follow in the order the frame carries them: the path, the folder, the path
        // again, and then the current time as an 8-byte long.
        text(frame, path);
        text(frame, folder);
        text(frame, path);
        frame.write(ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array());
        out.write(frame.toByteArray());
        // The acknowledgement is five bytes: the type, the same sequence, 0xC0, the echoed command
        // 0x31 and a zero. Any other byte fails here.
        assertArrayEquals(new byte[] {0x01, (byte) sequence, (byte) 0xC0, 0x31, 0}, read(5));
    }

    /** Sends the announced file's content in one chunk and returns the 3-byte acknowledgement. */
    private byte[] data(int sequence, byte[] content) throws Exception {
        // The header is 23 bytes: 3 for type, sequence and command, then two shorts and a long
        // (12), then two shorts and an int (8). The content length is written both as the long and
        // as the int, so the 13-byte "<h1>live</h1>" makes a 36-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(23 + content.length);
        frame.put(new byte[] {0x01, (byte) sequence, 0x41}).putShort((short) 1).putShort((short) 1).putLong(content.length)
                .putShort((short) 1).putShort((short) 1).putInt(content.length).put(content);
        out.write(frame.array());
        // Only the short acknowledgement is read. Its byte 2 is 1 when the file was accepted and 2
        // when it was refused, and the caller must still read the reply that follows.
        return read(3);
    }

    @Test
    public void appStatusNamesThePackage() throws Exception {
        out.write(new byte[] {0x01, 0x07, 0x21});
        // The first five bytes echo sequence 7 and command 0x21 with status 0xC0. Byte 6 gives the
        // length of the ASCII package name that follows; it is read as a signed byte, so names of
        // up to 127 bytes fit.
        byte[] head = read(7);
        assertArrayEquals(new byte[] {0x11, 0x07, (byte) 0xC0, 0x21, 0}, java.util.Arrays.copyOf(head, 5));
        assertEquals("com.lge.gscs", new String(read(head[6]), StandardCharsets.US_ASCII));
    }

    @Test
    public void pushedFileLandsInTheWebRoot() throws Exception {
        reflect(2, "www", "pushed.html");
        assertEquals(1, data(3, "<h1>live</h1>".getBytes(StandardCharsets.UTF_8))[2]);
        // The second reply for sequence 3 ends in 0, 1 once the file is written.
        assertArrayEquals(new byte[] {0x01, 0x03, (byte) 0xC0, 0x41, 0, 1}, read(6));

        File pushed = new File(new File(app.activity.getFilesDir(), "www"), "pushed.html");
        assertEquals("<h1>live</h1>", new String(Files.readAllBytes(pushed.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pathOutOfTheFilesFolderAndUnknownCommandsAreRefused() throws Exception {
        // From the www folder, "../../" reaches the parent of the files folder, which is where the
        // assertion below checks that nothing was created.
        reflect(4, "www", "../../escaped.html");
        assertEquals(2, data(5, "x".getBytes(StandardCharsets.UTF_8))[2]);
        // The refusal is a six-byte reply with 0xC1 at byte 2, then eight bytes holding the error
        // code as an int at bytes 4 to 7.
        assertEquals((byte) 0xC1, read(6)[2]);
        assertEquals(201, ByteBuffer.wrap(read(8), 4, 4).getInt()); // the file write error
        assertFalse(new File(app.activity.getFilesDir().getParentFile(), "escaped.html").exists());

        // Command 0x7F is unknown, and its error frame carries code 300 while the connection stays
        // open for further requests.
        out.write(new byte[] {0x01, 0x09, 0x7F});
        byte[] error = read(8);
        assertEquals((byte) 0xC1, error[2]);
        assertEquals(300, ByteBuffer.wrap(error, 4, 4).getInt());
        assertTrue(socket.isConnected());
    }

    /**
     * A depth-first search that returns the first ImageView whose drawable the Robolectric shadow
     * records as created from the given resource id. It returns null when nothing matches.
     */
    private static View findImage(View view, int drawable) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findImage(((ViewGroup) view).getChildAt(i), drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void debugPanelInitializeResetsTheWebRootFromAssets() throws Exception {
        // A pushed file gives the reset something to remove.
        reflect(2, "www", "pushed.html");
        data(3, "<h1>live</h1>".getBytes(StandardCharsets.UTF_8));
        read(6);
        File webRoot = new File(app.activity.getFilesDir(), "www");
        assertTrue(new File(webRoot, "pushed.html").exists());

        app.pump();
        // If no panel view uses the initialize icon, initialize is null and the touch below fails
        // with a NullPointerException.
        View initialize = findImage(DebugPanel.getPopupWindow().getContentView(), R.drawable.appbar_initialize_white);
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point are dispatched as one tap.
        initialize.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        initialize.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        app.pump();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Pumps every 20 ms for up to 10 s until the activity finishes. After that the pushed file
        // must be gone and index.html back, showing the web root was rebuilt from assets.
        long end = System.currentTimeMillis() + 10000;
        while (!app.activity.isFinishing() && System.currentTimeMillis() < end) {
            app.pump();
            Thread.sleep(20);
        }
        assertTrue(app.activity.isFinishing());
        assertFalse(new File(webRoot, "pushed.html").exists());
        assertTrue(new File(webRoot, "index.html").exists());
    }
}
