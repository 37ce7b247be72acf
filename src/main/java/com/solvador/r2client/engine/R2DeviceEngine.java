/*
 * Runs a one-client TCP server on the device that takes framed byte requests from a desktop
 * client. It answers status and app-info queries and adds, replaces or deletes files under the
 * app's files directory. run() accepts one connection at a time and passes each chunk it reads to
 * parseRequest, which dispatches on the third byte. A reflect request (0x31) stores its header in
 * clientInfo, and later 0x41 file packets use it to choose the target path and the kind of change;
 * files sent in several parts build up in fullFileData across calls. Progress and errors are shown
 * through a loading popup, window dimming and alert dialogs posted to the UI thread, with shared
 * flags kept in R2DeviceEngineStatus.
 */
package com.solvador.r2client.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.device.DeviceUtil;
import com.solvador.command.localnotification.LocalNotificationUtil;
import com.solvador.command.webdialog.ErrorPacket;
import com.solvador.license.LicensePacket;
import com.solvador.log.LogUtil;
import com.solvador.r2client.R2ClientErrors;
import com.solvador.r2client.messages.FileInfo;
import com.solvador.r2client.util.StorageDrawableUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Runnable so that run() can own a thread of its own; all socket reads, parsing and file writes
 * happen on that thread, while every view change is posted with runOnUiThread or View.post.
 */
public class R2DeviceEngine implements Runnable{

    /**
     * Port that openServerSocket binds the listening socket to; it is protected and not final, so
     * a subclass can set it before run() starts.
     */
    protected int SERVER_PORT = 50011;
    /**
     * Host activity used for the files directory, the package name, the window and UI-thread
     * posting.
     */
    public MXPBaseActivity mxp;
    /**
     * Bytes in a file packet besides its payload: a packet whose header declares a payload of N
     * bytes is complete at N + 23 bytes, so a payload of 100 needs 123 bytes.
     */
    private static final int TX_REFLECT_REQUEST_BASE_LENGTH = 23;
    public ServerSocket serverSocket = null;
    /**
     * Set by stop(); the loops in run() test the shared serverRunFlag instead.
     */
    protected boolean isStopped = false;
    protected Thread runningThread = null;
    public Socket clientSocket = null;
    /**
     * Read buffer reused by every socket read; it is allocated with buffer bytes at the start of
     * run(), and each read is copied out before parsing so a later read cannot overwrite data
     * still in use.
     */
    private byte[] commBuffer;
    /**
     * Size of commBuffer and of the scratch arrays in the status replies, so one read returns at
     * most 4096 bytes.
     */
    private int buffer = 4096;
    private InputStream input;
    private OutputStream output;
    /**
     * Stream for all replies; it is null until a client connects and after restart, which is why
     * most write sites check it first.
     */
    public DataOutputStream dos;
    private byte[] receiveData;
    /**
     * Loading popup shown while the window is dimmed; it is set to null on dismiss and built again
     * on the next dimming.
     */
    PopupWindow pwLoading;
    /**
     * Progress text inside the current loading popup, rebuilt together with pwLoading.
     */
    private TextView loadingTextView;
    /**
     * Payload gathered from the parts of a multi-part file, grown by each part and set back to
     * null once the last part has been handled.
     */
    private byte[] fullFileData = null;
    /**
     * Last part number seen for the current multi-part file; zero means no multi-part sequence has
     * started.
     */
    int txReqFileSeqChecker = 0;
    /**
     * totalSeq and currentSeq hold the entry count and block size from the last reflect request;
     * they drive the progress percentage and decide when dimming ends.
     */
    int totalSeq = 0;
    int currentSeq = 0;
    private String deviceModel = "";
    /**
     * Header of the reflect request being served; it picks the target path and the action for the
     * file packets that follow, and is cleared when a file finishes or fails, on cancel, or when
     * an error dialog is closed.
     */
    FileInfo clientInfo;
    /**
     * Static base directory that client paths are resolved against; it is set from getFilesDir()
     * in the constructor and again before each file packet.
     */
    private static File rootPath;

    public R2DeviceEngine(MXPBaseActivity mxp) {
        this.mxp = mxp;
        // Stores the activity's web view as the shared touch target, where the swipe listener sits
        // and over which the loading popup is shown.
        R2DeviceEngineStatus.setTargetView(mxp.getAppView());
        // The model string is read once here and reused in every status reply.
        deviceModel = DeviceUtil.getModel();
        setRootPath(new File(mxp.getFilesDir(), ""));
        // Built up front so the progress view exists before the first setLoadingTextView call;
        // adjustDimming rebuilds it after a dismiss.
        initiallizeLoadingPopupWindow();
        if (R2DeviceEngineStatus.targetView != null) {
            // A left swipe opens the debug panel and lowers window alpha; a right swipe, or any
            // touch while the panel is showing, hides it and restores alpha. Neither changes alpha
            // while a transfer has set dimmingOn.
            R2DeviceEngineStatus.targetView.setOnTouchListener(new SwipeTouchListener(mxp) {

                private final com.solvador.r2client.engine.R2DeviceEngine engine = R2DeviceEngine.this;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (DebugPanel.getPopupWindow() != null) {
                        if (DebugPanel.getPopupWindow().isShowing()) {
                            DebugPanel.hide();
                            engine.adjustDimmingOnly(false);
                        }
                    }
                    // Passes the event on so the swipe detector still sees every touch, including
                    // one that just closed the panel.
                    return super.onTouch(v, event);
                }

                @Override
                public void onSwipeRight() {
                    DebugPanel.hide();
                    engine.adjustDimmingOnly(false);
                }

                @Override
                public void onSwipeLeft() {
                    // The panel is created on every left swipe before show2 is called.
                    DebugPanel.create(engine.mxp);
                    DebugPanel.show2();
                    engine.adjustDimmingOnly(true);
                }
            });
        }
    }

    private static void setRootPath(File rootPath) {
        R2DeviceEngine.rootPath = rootPath;
    }

    /**
     * Builds rootPath/folder/summary, where folder is the title when its length is above zero and
     * the name otherwise, and returns it only if its canonical form lies inside rootPath. For
     * example, with rootPath /data/files, a summary of a/b.txt under folder p is returned, while
     * ../../x resolves outside and yields null. An IOException during canonicalisation also yields
     * null, and callers treat null as a write error or skip the file.
     */
    private String resolveClientPath() {
        String path = rootPath + "/" + (clientInfo.getTitleLength() > 0 ? clientInfo.getTitle() : clientInfo.getName()) + "/" + clientInfo.getSummary();
        try {
            String base = rootPath.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator keeps a sibling such as /data/files2 from passing as a child of
            // /data/files, and it rejects rootPath itself.
            if (target.startsWith(base + File.separator)) {
                return path;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Server loop: opens the listening socket, then accepts one client at a time and reads chunks
     * until the peer closes or serverRunFlag is cleared, then waits for the next client. Each
     * chunk of up to buffer bytes is copied and parsed; a request split across reads depends on
     * parseRequest reading the rest. A SocketException stops the engine and, if the server should
     * still run, shows a connection error dialog. Any other IOException while running calls stop
     * and then restart.
     */
    @Override
    public void run() {
        // Recorded under the object lock, the same lock that stop() holds.
        synchronized (this) {
            this.runningThread = Thread.currentThread();
        }
        commBuffer = new byte[buffer];
        // If binding fails, openServerSocket goes through closeServerSocket; with serverSocket
        // still null the outer loop condition is false and run() ends.
        openServerSocket();
        try {
            // The serverSocket test in the outer loop is checked again only after the inner loop
            // exits, which happens once serverRunFlag turns false.
            while (R2DeviceEngineStatus.serverRunFlag && this.serverSocket != null) {
                while (R2DeviceEngineStatus.serverRunFlag) {
                    if (this.serverSocket != null) {
                        // Blocks until a client connects; only one client is served at a time, and
                        // the next one is accepted after the previous one's stream ends.
                        this.clientSocket = this.serverSocket.accept();
                        this.clientSocket.setKeepAlive(true);
                        this.input = this.clientSocket.getInputStream();
                        this.output = this.clientSocket.getOutputStream();
                        this.dos = new DataOutputStream(output);
                        while (this.input != null && R2DeviceEngineStatus.serverRunFlag) {
                            // read returns -1 at end of stream and can return part of one request
                            // or several requests at once.
                            int recvLength = this.input.read(commBuffer);
                            if (recvLength > 0) {
                                // An array of exactly the bytes read, because parseRequest uses
                                // the array length to find packet boundaries.
                                this.receiveData = new byte[recvLength];
                                System.arraycopy(commBuffer, 0, this.receiveData, 0, recvLength);
                                parseRequest(this.receiveData);
                            } else if (recvLength <= 0) {
                                // The connection error is shown only when a transfer has the
                                // window dimmed and no error dialog is open, so a disconnect
                                // between transfers stays silent.
                                if (R2DeviceEngineStatus.dimmingOn && !R2DeviceEngineStatus.isBusy) {
                                    String messageForUser;
                                    String prefix = "Error Code : ";
                                    messageForUser = prefix;
                                    messageForUser = messageForUser
                                            + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
                                    messageForUser = messageForUser + "\n";
                                    messageForUser = messageForUser
                                            + R2ClientErrors.R2_CONNECTION_ERROR.getMessage();
                                    showAlertDialogOnErrorUSB(messageForUser);
                                }
                                // connection closed by the peer: wait for the next client
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // When the run flag is already false the exception is treated as part of stopping, so
            // only cleanup runs and no dialog is shown.
            if (!R2DeviceEngineStatus.serverRunFlag) {
                this.stop();
            } else {
                this.stop();
                String messageForUser1 = "Error Code : ";
                messageForUser1 = messageForUser1
                        + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
                messageForUser1 = messageForUser1 + "\n";
                messageForUser1 = messageForUser1
                        + R2ClientErrors.R2_CONNECTION_ERROR.getMessage();
                showAlertDialogOnErrorUSB(messageForUser1);
            }
        } catch (IOException e) {
            // restart clears the socket fields and calls run() again on this same thread, which
            // binds a new listening socket.
            if (R2DeviceEngineStatus.serverRunFlag) {
                this.stop();
                this.restart();
            } else {
                this.stop();
            }
        }
    }

    /**
     * Dispatches one received chunk on its third byte, and answers chunks of fewer than three
     * bytes with a protocol error. 0x21 is a three-byte request, so any bytes past three are
     * parsed again as the next request. 0x41 is a file packet whose full length is its header int
     * plus 23; a short packet triggers one more read, and a long one is split. 0x22 and 0x31 go to
     * their responders, 0x32 cancels, and any other byte gets a command error.
     */
    private void parseRequest(byte[] src) {
        if (src.length > 2) {
            if (src[2] == (byte) 0x21) {
                // Example: a 6-byte chunk holding two 0x21 requests is answered for bytes 0 to 2,
                // then bytes 3 to 5 go through the recursive call.
                if (src.length == 3)
                    appStatusResponse(src);
                else if (src.length > 3) {
                    byte[] result = new byte[3];
                    System.arraycopy(src, 0, result, 0, 3);
                    appStatusResponse(result);
                    byte[] nextSrc = new byte[src.length - 3];
                    System.arraycopy(src, 3, nextSrc, 0, (src.length - 3));
                    parseRequest(nextSrc);
                }
            } else if (src[2] == (byte) 0x22)
                appInfoResponse(src);
            else if (src[2] == (byte) 0x41) {
                // Wraps the raw bytes so the declared payload length can be read from the header.
                LicensePacket tf_packet = new LicensePacket(src);
                // Example: a header length of 1000 needs 1023 bytes. If only 500 are held, one
                // more read is appended; if 4096 arrive, the first 1023 are processed and the
                // other 3073 are parsed as the next request.
                if (src.length < tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH) {
                    try {
                        // Reads the next chunk into the shared buffer, blocking until the client
                        // sends more, and appends it to the bytes already held.
                        int readCount = input.read(commBuffer);
                        if (readCount > 0) {
                            byte[] recvData = new byte[readCount];
                            System.arraycopy(commBuffer, 0, recvData, 0, readCount);
                            byte[] oldSrc = src;
                            int oldLength = oldSrc.length;
                            // Example: 500 held plus 523 read gives 1023, exactly one packet for a
                            // header length of 1000.
                            int newLength = oldLength + readCount;
                            src = new byte[newLength];
                            System.arraycopy(oldSrc, 0, src, 0, oldLength);
                            System.arraycopy(recvData, 0, src, oldLength, readCount);
                            if (src.length == tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH) {
                                txReflectSfileProcess(src);
                            } else if (src.length < tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH) {
                                // Still short after appending, so the longer array is parsed
                                // again, which reads once more.
                                parseRequest(src);
                            } else if (src.length > tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH) {
                                // Too long after appending: the first headerInt + 23 bytes form
                                // this packet and the rest starts the next request.
                                byte[] cutsrc = new byte[tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH];
                                byte[] remainsrc = new byte[src.length - (tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH)];
                                System.arraycopy(src, 0, cutsrc, 0, (tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH));
                                System.arraycopy(src, (tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH), remainsrc, 0, src.length - (tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH));
                                txReflectSfileProcess(cutsrc);
                                parseRequest(remainsrc);
                            }
                        }
                    } catch (IOException e) {
                        LogUtil.log("R2Client", ">>> parseRequest TX_REFLECT_SFILE read error : ");
                    }
                } else if (src.length == tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH) {
                    txReflectSfileProcess(src);
                } else if (src.length > tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH) {
                    // The packet is cut at its declared end; because src is longer here, remain is
                    // above zero whenever this branch runs.
                    byte[] cutsrc = new byte[tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH];
                    System.arraycopy(src, 0, cutsrc, 0, (tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH));
                    txReflectSfileProcess(cutsrc);
                    int remain = src.length - (tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH);
                    if (remain > 0) {
                        byte[] remainsrc = new byte[remain];
                        System.arraycopy(src, tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH, remainsrc, 0, (src.length - (tf_packet.getHeaderInt() + TX_REFLECT_REQUEST_BASE_LENGTH)));
                        parseRequest(remainsrc);
                    }
                }
            } else if (src[2] == (byte) 0x31)
                reqReflectResponse(src);
            else if (src[2] == (byte) 0x32) {
                cancelReflectProcess(src);
                // The part counter is reset so a new multi-part transfer starts its sequence from
                // the first part it receives.
                txReqFileSeqChecker = 0;
            } else {
                int errorCode = R2ClientErrors.R2_COMMAND_ERROR.getCode();
                // An unknown command byte is echoed back in an error packet, and the alert sets
                // isBusy until it is closed.
                sendErrorResponse(src, errorCode);
            }
        } else {
            // A chunk of fewer than three bytes has no command byte to dispatch on.
            int errorCode = R2ClientErrors.R2_PROTOCOL_ERROR.getCode();
            sendErrorResponse(src, errorCode);
        }
    }


    /**
     * Handles one complete file packet for the file named by clientInfo. When not busy and
     * clientInfo's headers are nonzero, a short3 of 1 means the whole file is in this packet and
     * is written at once; above 1, parts are appended to fullFileData and written when short4
     * equals short3. Each packet gets a 3-byte tag reply, and a finished file gets a 6-byte header
     * reply whose third byte is -64 on success or -63 on failure. While busy only a 5-byte reply
     * with tag byte 16 is sent.
     */
    private void txReflectSfileProcess(byte[] src) {
        // Reset on every packet, so paths resolve against the current files directory.
        setRootPath(new File(mxp.getFilesDir(), ""));
        boolean isSuccess = true;
        // -1 means no error so far; sendErrorResponse turns -1 into code 0 in the error packet.
        int errorCode = -1;
        LicensePacket tf_packet = new LicensePacket(src);
        // The busy state is read once, so every branch below works from the same value.
        boolean isBusy = R2DeviceEngineStatus.isBusy;
        if (!isBusy) {
            if (clientInfo != null) {
                // If headerA or headerC is zero, the packet falls through every branch and gets no
                // reply.
                if (clientInfo.getHeaderA() != 0) {
                    if (clientInfo.getHeaderC() != 0) {
                        // short3 is the number of parts: 1 means the whole file is in this packet.
                        if (tf_packet.getHeaderShort3() == 1) {
                            // Free space is checked against the payload length before any file is
                            // touched; too little space is reported as a failed file below.
                            if (StorageDrawableUtil.hasEnoughStorage(tf_packet.getHeaderInt(), false)) {
                                String path = resolveClientPath();
                                if (path == null) {
                                    errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                    isSuccess = false;
                                } else if (clientInfo.getKind() == 3) {
                                    // update: the old file is kept as a backup until the new content is written
                                    File f = new File(path);
                                    // Set only when an existing file has been moved aside, so the
                                    // restore and delete steps know whether a backup exists.
                                    File tempfile = null;
                                    if (f.exists()) {
                                        tempfile = new File(path + "_");
                                        // The old file moves to path + "_", where it can be put
                                        // back if the write fails.
                                        f.renameTo(tempfile);
                                    } else {
                                        // A new file needs its folders; if createNewFile fails, an
                                        // error is recorded, but the write below still runs and
                                        // its result decides isSuccess.
                                        f.getParentFile().mkdirs();
                                        try {
                                            f.createNewFile();
                                        } catch (IOException e) {
                                            errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                        }
                                    }
                                    FileOutputStream fos = null;
                                    try {
                                        // With an empty payload no stream is opened and nothing is
                                        // written to path.
                                        if (tf_packet.getHeaderInt() > 0) {
                                            fos = new FileOutputStream(new File(path));
                                            fos.write(tf_packet.getPayload());
                                            fos.close();
                                        }

                                        // The backup is deleted only after the new content has
                                        // been written without an exception.
                                        if (tempfile != null) {
                                            if (tempfile.exists()) {
                                                tempfile.delete();
                                            }
                                        }
                                        isSuccess = true;
                                    } catch (Exception noUse) {
                                        // On any exception the backup goes back to the original
                                        // name and a remove error code is recorded.
                                        if (tempfile != null && tempfile.exists()) {
                                            tempfile.renameTo(f);
                                        }
                                        errorCode = R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode();
                                        isSuccess = false;
                                    } finally {
                                        if (fos != null) {
                                            try {
                                                fos.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                } else if (clientInfo.getKind() == 2) {
                                    // add
                                    FileOutputStream fos = null;
                                    try {
                                        File f = new File(path);
                                        // Creates the missing folders so the output stream can
                                        // open the file.
                                        f.getParentFile().mkdirs();
                                        if (tf_packet.getHeaderInt() > 0) {
                                            fos = new FileOutputStream(f);
                                            fos.write(tf_packet.getPayload());
                                            fos.close();
                                        } else {
                                            // An empty payload still leaves an empty file at path.
                                            f.createNewFile();
                                        }
                                    } catch (FileNotFoundException e2) {
                                        errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                    } catch (IOException e) {
                                        errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                    } finally {
                                        if (fos != null) {
                                            try {
                                                fos.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                    // Success only if no step above recorded an error code.
                                    isSuccess = errorCode == -1;
                                } else if (clientInfo.getKind() == 1) {
                                    // remove
                                    File f = new File(path);
                                    // Removal reports success whatever delete returns, including
                                    // when there was no file.
                                    f.delete();
                                    isSuccess = true;
                                } else {
                                    // Any kind value other than 1, 2 or 3 is reported as failure.
                                    isSuccess = false;
                                }
                            } else {
                                // Too little storage is reported as failure.
                                isSuccess = false;
                            }
                            if (isSuccess) {
                                // Success reply: a 3-byte tag echoing the first two header bytes
                                // with 1, then a 6-byte header with -64 for the finished file.
                                tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                tf_packet.setTagByte3((byte) 1);
                                byte[] sendData1 = tf_packet.toTagBytes();
                                try {
                                    // Written without a flush; the 6-byte header reply goes out
                                    // right after.
                                    dos.write(sendData1, 0, 3);
                                } catch (IOException e3) {
                                    int code = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }
                                tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                tf_packet.setTagByte3((byte) -64);
                                byte[] sendData2 = tf_packet.toHeaderBytes();
                                try {
                                    dos.write(sendData2, 0, 6);
                                } catch (IOException e4) {
                                    int code = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }
                                // Dimming ends only when the block size equals the entry count,
                                // the current and total positions stored by reqReflectResponse.
                                if (clientInfo.getBlockSize() == clientInfo.getEntryCount()) {
                                    adjustDimming(false);
                                }
                                // The request is used up, so the next file needs a new reflect
                                // request.
                                clientInfo = null;
                            } else {
                                tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                // A tag byte of 2 reports this packet as rejected.
                                tf_packet.setTagByte3((byte) 2);
                                byte[] sendData1 = tf_packet.toTagBytes();
                                try {
                                    dos.write(sendData1, 0, 3);
                                } catch (IOException e5) {
                                    errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }
                                // When this was the final part, the file is reported with a -63
                                // header and an error packet; clientInfo is cleared only when
                                // short1 equals short2.
                                if (tf_packet.getHeaderShort3() == tf_packet.getHeaderShort4()) {
                                    if (tf_packet.getHeaderShort1() == tf_packet.getHeaderShort2()) {
                                        clientInfo = null;
                                    }
                                    tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                    tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                    tf_packet.setTagByte3((byte) -63);
                                    byte[] sendData2 = tf_packet.toHeaderBytes();
                                    try {
                                        dos.write(sendData2, 0, 6);
                                    } catch (IOException e) {
                                        errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                    }
                                    sendErrorResponse(src, errorCode);
                                }
                                // Dimming is lifted on every failure, including one that does not
                                // end the file.
                                adjustDimming(false);
                            }
                        } else if (tf_packet.getHeaderShort3() > 1) {
                            // Tracks the last part number: it is taken from the first part, then
                            // moves forward only when the next part is exactly one higher, as in
                            // 1, 2, 3.
                            if (txReqFileSeqChecker == 0) {
                                txReqFileSeqChecker = tf_packet.getHeaderShort4();
                            } else {
                                if (tf_packet.getHeaderShort4() == (txReqFileSeqChecker + 1)) {
                                    txReqFileSeqChecker = tf_packet.getHeaderShort4();
                                }
                            }
                            boolean isFullDataMade = false;
                            // A part with an empty payload is not appended, and it is rejected
                            // with a tag of 2 and an error packet.
                            if (tf_packet.getHeaderInt() > 0) {
                                if (fullFileData == null) {
                                    fullFileData = new byte[tf_packet.getHeaderInt()];
                                    // The first part starts the buffer at exactly its payload
                                    // length.
                                    System.arraycopy(tf_packet.getPayload(), 0, fullFileData, 0, tf_packet.getHeaderInt());
                                } else {
                                    // Grows the buffer by copying the old bytes and the new
                                    // payload into an array of the combined size; parts of 4000
                                    // and 1500 bytes give 5500.
                                    byte[] oldarr = new byte[fullFileData.length];
                                    System.arraycopy(fullFileData, 0, oldarr, 0, fullFileData.length);
                                    fullFileData = new byte[oldarr.length + tf_packet.getHeaderInt()];
                                    System.arraycopy(oldarr, 0, fullFileData, 0, oldarr.length);
                                    System.arraycopy(tf_packet.getPayload(), 0, fullFileData, oldarr.length, tf_packet.getHeaderInt());
                                }
                                isFullDataMade = true;
                            }
                            if (isFullDataMade) {
                                tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                tf_packet.setTagByte3((byte) 1);
                                byte[] sendData1 = tf_packet.toTagBytes();
                                try {
                                    if (dos != null) {
                                        dos.write(sendData1, 0, 3);
                                    }
                                } catch (IOException e) {
                                    int code = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }
                            } else {
                                tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                tf_packet.setTagByte3((byte) 2);
                                byte[] sendData1 = tf_packet.toTagBytes();
                                try {
                                    if (dos != null) {
                                        dos.write(sendData1, 0, 3);
                                    }
                                } catch (IOException e) {
                                    errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                }
                                sendErrorResponse(src, errorCode);
                            }
                            // short4 equal to short3 marks the last part, when the collected bytes
                            // are written out.
                            if (tf_packet.getHeaderShort3() == tf_packet.getHeaderShort4()) {
                                // Free space is checked against the whole collected size, not just
                                // this part.
                                if (StorageDrawableUtil.hasEnoughStorage(fullFileData.length, false)) {
                                    String path = resolveClientPath();
                                    FileOutputStream fos = null;
                                    File f;
                                    if (path == null) {
                                        errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                    } else if (clientInfo.getKind() == 3) {
                                        // update: the old file is kept as a backup until the new content is written
                                        File tempfile = null;
                                        // Same backup-and-restore scheme as the single-packet
                                        // update, but the folders are created before the existing
                                        // file is moved.
                                        f = new File(path);
                                        f.getParentFile().mkdirs();
                                        if (f.exists()) {
                                            tempfile = new File(path + "_");
                                            f.renameTo(tempfile);
                                        }
                                        try {
                                            fos = new FileOutputStream(new File(path));
                                            // fullFileData holds every appended part in the order
                                            // it arrived.
                                            fos.write(fullFileData);
                                            if (tempfile != null) {
                                                if (tempfile.exists()) {
                                                    tempfile.delete();
                                                }
                                            }
                                        } catch (FileNotFoundException noUse) {
                                            if (tempfile != null && tempfile.exists()) {
                                                tempfile.renameTo(f);
                                            }
                                            errorCode = R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode();
                                        } catch (IOException e) {
                                            if (tempfile != null && tempfile.exists()) {
                                                tempfile.renameTo(f);
                                            }
                                            errorCode = R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode();
                                        } finally {
                                            if (fos != null) {
                                                try {
                                                    fos.close();
                                                } catch (IOException e) {
                                                }
                                            }
                                        }
                                    } else if (clientInfo.getKind() == 2) {
                                        // add
                                        fos = null;
                                        f = new File(path);
                                        // Folders and an empty file are created first when the
                                        // target is missing, then the stream overwrites it.
                                        if (!f.exists()) {
                                            f.getParentFile().mkdirs();
                                            try {
                                                f.createNewFile();
                                            } catch (IOException e) {
                                                errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                            }
                                        }
                                        try {
                                            fos = new FileOutputStream(f);
                                            fos.write(fullFileData);
                                        } catch (FileNotFoundException e) {
                                            errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                        } catch (IOException e) {
                                            errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
                                        } finally {
                                            if (fos != null) {
                                                try {
                                                    fos.close();
                                                } catch (IOException e) {
                                                }
                                            }
                                        }
                                    }
                                    // Cleared whether the write worked or not, so the next file
                                    // starts with an empty buffer.
                                    fullFileData = null;
                                    tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                    tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                    // -64 reports the file as written and -63 as failed, depending
                                    // on whether any error code was recorded.
                                    tf_packet.setTagByte3(errorCode == -1 ? (byte) -64 : (byte) -63);
                                    byte[] sendData2 = tf_packet.toHeaderBytes();
                                    try {
                                        if (dos != null) {
                                            dos.write(sendData2, 0, 6);
                                        }
                                    } catch (IOException e) {
                                        int code = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                    }
                                    if (errorCode != -1) {
                                        sendErrorResponse(src, errorCode);
                                    }
                                    // short1 equal to short2 ends this file's request: the request
                                    // and the part counter are cleared and the progress text is
                                    // updated.
                                    if (tf_packet.getHeaderShort1() == tf_packet.getHeaderShort2()) {
                                        clientInfo = null;
                                        txReqFileSeqChecker = 0;
                                        // Dimming ends only once the current position has reached
                                        // the total.
                                        if (totalSeq == currentSeq) {
                                            adjustDimming(false);
                                        }
                                        final String percentage;
                                        if (totalSeq == 1) {
                                            percentage = "100%";
                                        } else {
                                            // Integer share of files done; for example, 3 of 8
                                            // gives 300 / 8 = 37%.
                                            int result = (100 * currentSeq) / totalSeq;
                                            percentage = result + "%";
                                        }
                                        setLoadingTextView(percentage);
                                    }
                                } else {
                                    tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                                    tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                                    tf_packet.setTagByte3((byte) -63);
                                    byte[] sendData2 = tf_packet.toHeaderBytes();
                                    try {
                                        if (dos != null) {
                                            dos.write(sendData2, 0, 6);
                                        }
                                    } catch (IOException e3) {
                                        int code = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                                    }
                                    // Too little storage for the collected file: a -63 header,
                                    // error code 202, and a reset of the part counter and dimming.
                                    sendErrorResponse(src, 202);
                                    txReqFileSeqChecker = 0;
                                    adjustDimming(false);
                                }
                            }
                        } else {
                            // A part count of zero or below is answered with a -63 header and
                            // error code 104.
                            tf_packet.setTagByte1(tf_packet.getHeaderByte1());
                            tf_packet.setTagByte2(tf_packet.getHeaderByte2());
                            tf_packet.setTagByte3((byte) -63);
                            byte[] sendData2 = tf_packet.toHeaderBytes();
                            try {
                                if (dos != null) {
                                    dos.write(sendData2, 0, 6);
                                }
                            } catch (IOException e) {
                                int code = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
                            }
                            sendErrorResponse(src, 104);
                            adjustDimming(false);
                        }
                    }
                }
            } else {
                R2DeviceEngineStatus.isBusy = false;
            }
        } else {
            // While busy the packet is not applied; the reply echoes its header bytes with -64 and
            // a fourth tag byte of 16.
            FileInfo responseInfo = new FileInfo(src);
            responseInfo.setTagA(responseInfo.getHeaderA());
            responseInfo.setTagB(responseInfo.getHeaderB());
            responseInfo.setTagC((byte) -64);
            responseInfo.setHeaderD(responseInfo.getHeaderC());
            responseInfo.setTagD((byte) 16);
            byte[] sendData3 = responseInfo.toTagBytes();
            try {
                if (dos != null) {
                    dos.write(sendData3, 0, 5);
                    dos.flush();
                }
                LogUtil.log("R2Client", ">>> reqReflectResponse RESP_OK but busy at " + (clientInfo != null ? clientInfo.getSummary() : ""));
            } catch (IOException e) {
                LogUtil.log("R2Client", ">>> reqReflectResponse dos.write error (busy) : " + e.getMessage());
            }
        }
        // Records the time of this packet in the shared status, whichever branch ran.
        R2DeviceEngineStatus.setUpdateTime(mxp);
    }

    /**
     * Flushes and closes the streams, shuts down and closes the client socket, then closes the
     * listening socket; the first IOException skips the remaining steps. Closing the listening
     * socket makes a blocked accept in run() throw a SocketException.
     */
    public synchronized void stop() {
        this.isStopped = true;
        try {
            if (dos != null) {
                dos.flush();
                dos.close();
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.flush();
                output.close();
            }
            if (clientSocket != null && !clientSocket.isClosed()) {
                // Shutting down both directions before close lets the peer read end of stream.
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
                clientSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Binds a new listening socket on SERVER_PORT, replacing any earlier reference. If binding
     * throws, closeServerSocket runs; with serverSocket still null it returns and the server stays
     * unbound.
     */
    private void openServerSocket() {
        try {
            if (serverSocket != null) {
                serverSocket = null;
                this.serverSocket = new ServerSocket(SERVER_PORT);
            } else {
                this.serverSocket = new ServerSocket(SERVER_PORT);
            }
        } catch (IOException e) {
            closeServerSocket();
        }
    }

    /**
     * Closes the listening socket and, once it reports closed, calls restart; when close throws,
     * the loop tries again.
     */
    private void closeServerSocket() {
        while (true) {
            try {
                if (this.serverSocket != null) {
                    this.serverSocket.close();
                    if (this.serverSocket.isClosed()) {
                        this.restart();
                    }
                }
                return;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Drops every socket and stream reference and the read buffer, then calls run() directly on
     * the current thread, which allocates a new buffer and binds a new socket. The shown callers
     * close the old objects before calling this.
     */
    public void restart() {
        this.serverSocket = null;
        this.runningThread = null;
        this.clientSocket = null;
        this.input = null;
        this.output = null;
        this.dos = null;
        this.commBuffer = null;
        run();
    }

    /**
     * Replies with the package name and app label. Layout: 0x11, the request's second byte, -64,
     * the request's command byte, 0, then a 2-byte big-endian name length, the name bytes, a
     * 2-byte label length and the label bytes. Any zero bytes in the strings are skipped. For a
     * 15-character package name the length bytes are 0x00 0x0F.
     */
    private void appInfoResponse(byte[] src) {
        byte[] sendData = new byte[buffer];
        sendData[0] = (byte) 0x11;
        sendData[1] = src[1];
        sendData[2] = (byte) -64;
        sendData[3] = src[2];
        sendData[4] = 0;
        // ByteBuffer writes big-endian, so a length of 15 becomes 0x00 then 0x0F; this length is
        // the character count of the name.
        byte[] packageLength = ByteBuffer.allocate(2).putShort((short) mxp.getPackageName().length()).array();
        sendData[5] = packageLength[0];
        sendData[6] = packageLength[1];
        byte[] packageName = mxp.getPackageName().getBytes();
        int cursor = 7;
        for (byte temp : packageName) {
            if (temp != (byte) 0) {
                sendData[cursor] = temp;
                cursor++;
            }
        }

        // The label comes from the app's labelRes string resource, and its length is counted in
        // bytes.
        byte[] labelByteArray = mxp.getString(mxp.getApplicationInfo().labelRes).getBytes();
        packageLength = ByteBuffer.allocate(2).putShort((short) labelByteArray.length).array();
        sendData[cursor] = packageLength[0];
        cursor++;
        sendData[cursor] = packageLength[1];
        cursor++;
        for (byte temp : labelByteArray) {
            if (temp != (byte) 0) {
                sendData[cursor] = temp;
                cursor++;
            }
        }
        // sendData starts zero-filled, so the scan stops on the first unused byte and lastindex
        // ends up equal to cursor.
        int lastindex = cursor;
        for (int i = cursor; i < sendData.length; i++) {
            if (sendData[i] == (byte) 0) {
                lastindex = i;
                break;
            }
        }
        byte[] result = new byte[lastindex];
        System.arraycopy(sendData, 0, result, 0, lastindex);
        try {
            dos.write(result, 0, lastindex);
            dos.flush();
        } catch (IOException e) {
            LogUtil.log("R2Client", ">>> appInfoResponse dos.write error : " + e.getMessage());
        }
    }

    /**
     * Same reply layout as appInfoResponse, but with the device model in place of the app label;
     * the reply is written without a flush.
     */
    private void appStatusResponse(byte[] src) {
        byte[] sendData = new byte[buffer];
        sendData[0] = (byte) 0x11;
        sendData[1] = src[1];
        sendData[2] = (byte) -64;
        sendData[3] = src[2];
        sendData[4] = 0;
        byte[] nameLength = ByteBuffer.allocate(2).putShort((short) mxp.getPackageName().length()).array();
        sendData[5] = nameLength[0];
        sendData[6] = nameLength[1];
        byte[] packageName = mxp.getPackageName().getBytes();
        int cursor = 7;
        for (byte temp : packageName) {
            if (temp != (byte) 0) {
                sendData[cursor] = temp;
                cursor++;
            }
        }
        // The model length is the character count of the string read in the constructor.
        nameLength = ByteBuffer.allocate(2).putShort((short) deviceModel.length()).array();
        sendData[cursor] = nameLength[0];
        cursor++;
        sendData[cursor] = nameLength[1];
        cursor++;
        byte[] modelName = deviceModel.getBytes();
        for (byte temp : modelName) {
            if (temp != (byte) 0) {
                sendData[cursor] = temp;
                cursor++;
            }
        }
        int lastindex = cursor;
        for (int i = cursor; i < sendData.length; i++) {
            if (sendData[i] == (byte) 0) {
                lastindex = i;
                break;
            }
        }
        byte[] result = new byte[lastindex];
        System.arraycopy(sendData, 0, result, 0, lastindex);
        try {
            dos.write(result, 0, lastindex);
        } catch (IOException e) {
            LogUtil.log("R2Client", ">>> appStatusResponse dos.write error : " + e.getMessage());
        }
    }

    /**
     * Starts a file change from a reflect request: stores the header as clientInfo, dims the
     * window and shows progress. Remove requests and zero-timestamp requests are applied here; any
     * other valid request is only accepted, and its content comes in later 0x41 packets. Replies
     * are 5-byte tags echoing the header bytes with -64 to accept or -63 to refuse. Bytes after
     * the request's end offset are parsed as the next request.
     */
    private void reqReflectResponse(byte[] src) {
        boolean isBusy = R2DeviceEngineStatus.isBusy;
        if (!isBusy) {
            // Every request handled while not busy replaces clientInfo.
            clientInfo = new FileInfo(src);
            adjustDimming(true);
            if (clientInfo != null) {
                // The entry count is the total and the block size the current position, used for
                // the progress text and for deciding when dimming ends.
                totalSeq = clientInfo.getEntryCount();
                currentSeq = clientInfo.getBlockSize();
            }
            String percentage = "";
            // A one-entry batch starts at 0%; otherwise the position is shown, so position 2 of 5
            // gives 40%.
            if (totalSeq == 1) {
                percentage = "0%";
            } else {
                int result = (100 * currentSeq) / totalSeq;
                percentage = result + "%";
            }
            setLoadingTextView(percentage);
            // Read before any reply so the trailing bytes can be split off after the request is
            // handled.
            int endOffset = clientInfo.getEndOffset();
            if (clientInfo.getHeaderA() != 0 && clientInfo.getHeaderC() != 0) {
                // kind 1 deletes the file here; this reply is the only one for the remove.
                if (clientInfo.getKind() == 1) {
                    // remove
                    String path = resolveClientPath();
                    File f = path != null ? new File(path) : null;
                    // A missing file, or a path that resolves outside rootPath, is skipped and
                    // still answered with -64.
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                    clientInfo.setTagA(clientInfo.getHeaderA());
                    clientInfo.setTagB(clientInfo.getHeaderB());
                    clientInfo.setTagC((byte) -64);
                    clientInfo.setHeaderD(clientInfo.getHeaderC());
                    clientInfo.setTagD((byte) 0);
                    byte[] responseData = clientInfo.toTagBytes();
                    try {
                        if (dos != null) {
                            dos.write(responseData, 0, 5);
                            dos.flush();
                        }
                    } catch (IOException e) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse REMOVE dos.write error : " + e.getMessage());
                    }
                    // Dimming ends for a one-entry batch or when this entry is the last one.
                    if (clientInfo.getEntryCount() == 1 || clientInfo.getBlockSize() == clientInfo.getEntryCount()) {
                        adjustDimming(false);
                    }
                } else if (clientInfo.getTimestamp() == 0) {
                    String path = resolveClientPath();
                    if (path == null) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 invalid file path");
                    } else if (clientInfo.getKind() == 2) {
                        // add
                        File f = new File(path);
                        try {
                            f.getParentFile().mkdirs();
                            f.createNewFile();
                        } catch (IOException e) {
                            LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file ADD error : " + e.getMessage());
                        }
                    } else if (clientInfo.getKind() == 3) {
                        // update
                        File f = new File(path);
                        if (f.exists()) {
                            // The existing file is moved aside, an empty file is created in its
                            // place, and the backup is deleted.
                            File tempfile = new File(f + "_");
                            f.renameTo(tempfile);
                            f = new File(path);
                            try {
                                f.getParentFile().mkdirs();
                                f.createNewFile();
                            } catch (IOException e) {
                                LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT error : " + e.getMessage());
                            }
                            tempfile.delete();
                        } else {
                            f.getParentFile().mkdirs();
                            try {
                                f.createNewFile();
                            } catch (IOException e) {
                                LogUtil.log("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT but create error : " + e.getMessage());
                            }
                        }
                    }
                    clientInfo.setTagA(clientInfo.getHeaderA());
                    clientInfo.setTagB(clientInfo.getHeaderB());
                    clientInfo.setTagC((byte) -64);
                    clientInfo.setHeaderD(clientInfo.getHeaderC());
                    clientInfo.setTagD((byte) 0);
                    byte[] responseData = clientInfo.toTagBytes();
                    try {
                        if (dos != null) {
                            dos.write(responseData, 0, 5);
                            dos.flush();
                        }
                    } catch (IOException e) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : " + e.getMessage());
                    }
                    if (clientInfo.getEntryCount() == 1 || clientInfo.getBlockSize() == clientInfo.getEntryCount()) {
                        adjustDimming(false);
                    }
                } else {
                    // Any other valid request is accepted, and clientInfo is kept for the file
                    // packets that carry its content.
                    clientInfo.setTagA(clientInfo.getHeaderA());
                    clientInfo.setTagB(clientInfo.getHeaderB());
                    clientInfo.setTagC((byte) -64);
                    clientInfo.setHeaderD(clientInfo.getHeaderC());
                    clientInfo.setTagD((byte) 0);
                    byte[] responseData = clientInfo.toTagBytes();
                    try {
                        if (dos != null) {
                            dos.write(responseData, 0, 5);
                            dos.flush();
                        }
                    } catch (IOException e) {
                        LogUtil.log("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : " + e.getMessage());
                    }
                }
            } else {
                // Refuses a request whose headerA or headerC is zero with -63, then sends an error
                // packet whose code is 101, 102 or 103 for the first of headerA, headerB and
                // headerC that is zero.
                clientInfo.setTagA(clientInfo.getHeaderA());
                clientInfo.setTagB(clientInfo.getHeaderB());
                clientInfo.setTagC((byte) -63);
                clientInfo.setHeaderD(clientInfo.getHeaderC());
                clientInfo.setTagD((byte) 0);
                byte[] responseData = clientInfo.toTagBytes();
                try {
                    if (dos != null) {
                        dos.write(responseData, 0, 5);
                        dos.flush();
                    }
                    LogUtil.log("R2Client", ">>> reqReflectResponse RESP_ERROR at " + clientInfo.getSummary());
                } catch (IOException e1) {
                }
                int errCode = 0;
                if (clientInfo.getHeaderA() == 0) {
                    errCode = 101;
                } else if (clientInfo.getHeaderB() == 0) {
                    errCode = 102;
                } else if (clientInfo.getHeaderC() == 0) {
                    errCode = 103;
                }
                sendErrorResponse(src, errCode);
                adjustDimming(false);
            }
            // Example: a 120-byte chunk whose request ends at offset 80 leaves 40 bytes, which are
            // parsed as the next request.
            if (src.length > endOffset) {                         //when exist multiple packet
                byte[] nextSrc = new byte[src.length - endOffset];
                System.arraycopy(src, endOffset, nextSrc, 0, (src.length - endOffset));
                parseRequest(nextSrc);
            }
        } else {
            // While an error dialog is open the request is not stored; the reply carries tag byte
            // 16.
            FileInfo responseInfo = new FileInfo(src);
            responseInfo.setTagA(responseInfo.getHeaderA());
            responseInfo.setTagB(responseInfo.getHeaderB());
            responseInfo.setTagC((byte) -64);
            responseInfo.setHeaderD(responseInfo.getHeaderC());
            responseInfo.setTagD((byte) 16);
            byte[] responseData = responseInfo.toTagBytes();
            try {
                if (dos != null) {
                    dos.write(responseData, 0, 5);
                    dos.flush();
                }
            } catch (IOException e) {
                LogUtil.log("R2Client", ">>> reqReflectResponse dos.write error (busy) : " + e.getMessage());
            }
            // Dimming is lifted for a busy request as well.
            adjustDimming(false);
        }
        R2DeviceEngineStatus.setUpdateTime(mxp);
    }

    /**
     * Sets the progress text on the UI thread, because callers run on the socket thread; it writes
     * to the view from the latest popup build.
     */
    private void setLoadingTextView(final String _TXT) {
        mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingTextView.setText(_TXT);
            }
        });
    }


    /**
     * Acknowledges a cancel with a 4-byte reply, then drops clientInfo. If a transfer had the
     * window dimmed and no error dialog is open, a cancel error dialog follows; closing it resets
     * the transfer state and undims the window.
     */
    private void cancelReflectProcess(byte[] src) {
        LocalNotificationUtil cancelInfo = new LocalNotificationUtil(src);
        // The reply reuses the request bytes: hour goes into weekday, minute into month and second
        // into year, with flags set to -64, before serialising.
        cancelInfo.setWeekday(cancelInfo.getHour());
        cancelInfo.setMonth(cancelInfo.getMinute());
        cancelInfo.setFlags((byte) -64);
        cancelInfo.setYear(cancelInfo.getSecond());
        byte[] responseData = cancelInfo.toByteArray();
        try {
            dos.write(responseData, 0, 4);
            dos.flush();
        } catch (IOException e) {
            LogUtil.log("R2Client", ">>> cancelReflectProcess dos.write error (resp retry) : " + e.getMessage());
        }
        // With clientInfo gone, later file packets for the cancelled request get no reply.
        clientInfo = null;
        boolean isBusy = R2DeviceEngineStatus.isBusy;
        if (!isBusy) {
            boolean dimming_On = R2DeviceEngineStatus.dimmingOn;
            if (dimming_On) {
                String messageForUser = "Error Code : ";
                messageForUser = messageForUser + R2ClientErrors.R2_CANCEL_ERROR.getCode();
                messageForUser = messageForUser + "\n";
                messageForUser = messageForUser + R2ClientErrors.R2_CANCEL_ERROR.getMessage();
                showAlertDialogOnError(messageForUser);
            }
        }
    }

    /**
     * Sends an ErrorPacket built from the request with the given code, where -1 becomes 0, then
     * shows an error dialog every time, which sets isBusy until it is closed. Known codes get
     * their message appended; others, such as 101 or 202, show only the number. Returns true when
     * no write threw, including when no stream is open.
     */
    private boolean sendErrorResponse(byte[] src, int errCode) {
        ErrorPacket ep = new ErrorPacket(src);
        ep.setErrorCode(errCode == -1 ? 0 : errCode);
        byte[] sendData = ep.toBytes();
        boolean errFlag = false;
        try {
            if (dos != null) {
                dos.write(sendData, 0, sendData.length);
                dos.flush();
            }
            errFlag = true;
        } catch (IOException e) {
            errFlag = false;
        }
        String messageForUser = "Error Code : " + errCode;
        if (errCode == R2ClientErrors.R2_COMMAND_ERROR.getCode()) {
            messageForUser = messageForUser + "\n";
            messageForUser = messageForUser + R2ClientErrors.R2_COMMAND_ERROR.getMessage();
        } else if (errCode == R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode()) {
            messageForUser = messageForUser + "\n";
            messageForUser = messageForUser + R2ClientErrors.R2_FILE_REMOVE_ERROR.getMessage();
        } else if (errCode == R2ClientErrors.R2_FILE_WRITE_ERROR.getCode()) {
            messageForUser = messageForUser + "\n";
            messageForUser = messageForUser + R2ClientErrors.R2_FILE_WRITE_ERROR.getMessage();
        } else if (errCode == R2ClientErrors.R2_PROTOCOL_ERROR.getCode()) {
            messageForUser = messageForUser + "\n";
            messageForUser = messageForUser + R2ClientErrors.R2_PROTOCOL_ERROR.getMessage();
        } else if (errCode == R2ClientErrors.R2_INTERNAL_ERROR.getCode()) {
            messageForUser = messageForUser + "\n";
            messageForUser = messageForUser + R2ClientErrors.R2_INTERNAL_ERROR.getMessage();
        }
        // Runs even when the packet could not be sent.
        showAlertDialogOnError(messageForUser);
        return errFlag;
    }


    /**
     * Stores the dimming flag, then on the UI thread shows the loading popup and blocks touches
     * when on, or dismisses it and allows touches when off. If the debug panel is showing, window
     * alpha is left as it is; otherwise alpha is set to 0.5 or 1.0. Turning off also hides an open
     * debug panel.
     */
    public void adjustDimming(final boolean dimming_On) {
        // Set before posting, so code on the socket thread sees the new state at once, before the
        // UI catches up.
        R2DeviceEngineStatus.setDimmingOn(dimming_On);
        if (pwLoading == null) {
            initiallizeLoadingPopupWindow();
        }
        mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = mxp.getWindow().getAttributes();
                // The panel is created on demand so its showing state can be checked below.
                if (DebugPanel.getPopupWindow() == null) {
                    DebugPanel.create(mxp);
                }
                if (DebugPanel.getPopupWindow().isShowing()) {
                    if (R2DeviceEngineStatus.dimmingOn) {
                        if (pwLoading == null) {
                            initiallizeLoadingPopupWindow();
                        }
                        if (!pwLoading.isShowing()) {
                            // Posting to targetView runs showAtLocation later, from the view's
                            // message queue.
                            R2DeviceEngineStatus.targetView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pwLoading == null) {
                                        initiallizeLoadingPopupWindow();
                                    }
                                    pwLoading.showAtLocation(R2DeviceEngineStatus.targetView, Gravity.CENTER, 0, 0);
                                }
                            });
                        }
                        // FLAG_NOT_TOUCHABLE stops the window from taking touches while a transfer
                        // is running.
                        mxp.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        if (pwLoading != null) {
                            pwLoading.dismiss();
                            // Setting it to null makes initiallizeLoadingPopupWindow build a fresh
                            // popup and progress view next time.
                            pwLoading = null;
                        }
                        mxp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        if (DebugPanel.getPopupWindow() != null) {
                            if (DebugPanel.getPopupWindow().isShowing()) {
                                DebugPanel.hide();
                                // dimmingOn is already false here, so adjustDimmingOnly does
                                // restore full alpha.
                                adjustDimmingOnly(false);
                            }
                        }
                    }
                } else {
                    if (R2DeviceEngineStatus.dimmingOn) {
                        if (pwLoading == null) {
                            initiallizeLoadingPopupWindow();
                        }
                        // Dims the window to half alpha while the loading popup is shown.
                        lp.alpha = 0.5f;
                        if (!pwLoading.isShowing()) {
                            R2DeviceEngineStatus.targetView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pwLoading == null) {
                                        initiallizeLoadingPopupWindow();
                                    }
                                    pwLoading.showAtLocation(R2DeviceEngineStatus.targetView, Gravity.CENTER, 0, 0);
                                }
                            });
                        }
                        mxp.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        lp.alpha = 1.0f;
                        if (pwLoading != null) {
                            pwLoading.dismiss();
                            pwLoading = null;
                        }
                        mxp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        if (DebugPanel.getPopupWindow() != null) {
                            if (DebugPanel.getPopupWindow().isShowing()) {
                                DebugPanel.hide();
                                adjustDimmingOnly(false);
                            }
                        }
                    }
                    // Attributes are written back only in this branch, the only one where alpha
                    // changed.
                    mxp.getWindow().setAttributes(lp);
                }
            }
        });
        R2DeviceEngineStatus.setUpdateTime(this.mxp);
    }

    /**
     * Changes only window alpha, to 0.5 or 1.0, for the debug panel; it does nothing while
     * dimmingOn is set, so a swipe cannot brighten the window during a transfer.
     */
    final void adjustDimmingOnly(final boolean dimming_On) {
        if (!R2DeviceEngineStatus.dimmingOn) {
            mxp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = mxp.getWindow().getAttributes();
                    if (dimming_On) {
                        lp.alpha = 0.5f;
                    } else {
                        lp.alpha = 1.0f;
                    }
                    mxp.getWindow().setAttributes(lp);
                }
            });
        }
    }

    /**
     * Marks the engine busy at once, so requests that arrive while the dialog is open get busy
     * replies, then shows a dialog that cannot be dismissed without its button. Close undims the
     * window, clears the request, part counter and progress, and then clears isBusy.
     */
    private void showAlertDialogOnError(final String msg) {
        R2DeviceEngineStatus.isBusy = true;
        mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mxp);
                builder.setTitle("R2 Error")
                        .setMessage(msg)
                        .setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                adjustDimming(false);
                                clientInfo = null;
                                txReqFileSeqChecker = 0;
                                totalSeq = 0;
                                currentSeq = 0;
                                R2DeviceEngineStatus.isBusy = false;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Same as showAlertDialogOnError, but Close also restores alpha and then calls
     * mxp.runR2Client().
     */
    public void showAlertDialogOnErrorUSB(final String msg) {
        R2DeviceEngineStatus.setIsBusy(true);
        mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mxp);
                builder.setTitle("R2 Error")
                        .setMessage(msg)
                        .setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                adjustDimming(false);
                                clientInfo = null;
                                txReqFileSeqChecker = 0;
                                totalSeq = 0;
                                currentSeq = 0;
                                R2DeviceEngineStatus.isBusy = false;
                                adjustDimmingOnly(false);
                                mxp.runR2Client();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    
    /**
     * Builds the full-screen loading popup once: a spinning refresh image, a fixed caption and the
     * progress text view kept in loadingTextView. It does nothing while a popup exists. The
     * refresh drawable is looked up by name in the app's package at run time.
     */
    final void initiallizeLoadingPopupWindow() {
        if (pwLoading == null) {
            LinearLayout layout = new LinearLayout(mxp.getContext());
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(param);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView image = new ImageView(mxp.getContext());
            Resources resources = mxp.getResources();
            Context context = mxp.getContext();
            Drawable draw = resources.getDrawable(context.getResources().getIdentifier("refresh", "drawable", context.getPackageName()));
            image.setImageDrawable(draw);
            // Turns from 350 to 0 degrees around the image centre every 800 ms, repeating forever.
            final RotateAnimation rotate = new RotateAnimation(350, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(800);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            image.setDrawingCacheEnabled(true);
            final ImageView tempImage = image;
            // Restarts the rotation on each layout change, so the spin continues after the popup
            // is shown or resized.
            image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                private final com.solvador.r2client.engine.R2DeviceEngine engine = R2DeviceEngine.this;

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    rotate.reset();
                    tempImage.startAnimation(rotate);
                }
            });
            image.startAnimation(rotate);
            layout.addView(image);
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView text = new TextView(mxp.getContext());
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(param2);
            text.setText("Reflecting Project Changes");
            layout.addView(text);
            loadingTextView = new TextView(mxp.getContext());
            loadingTextView.setGravity(Gravity.CENTER);
            loadingTextView.setLayoutParams(param1);
            layout.addView(loadingTextView);
            // Created but not shown; adjustDimming shows it centred over targetView.
            pwLoading = new PopupWindow(layout, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Moves the shared touch target to a new web view and installs on it the same swipe handling
     * the constructor sets up; a null view leaves the current target unchanged.
     */
    public void setDebugViewTouchListener(MXPWebView targetView) {
        if (targetView != null) {
            R2DeviceEngineStatus.setTargetView(targetView);
            R2DeviceEngineStatus.targetView.setOnTouchListener(new SwipeTouchListener(mxp) {

                private final com.solvador.r2client.engine.R2DeviceEngine engine = R2DeviceEngine.this;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (DebugPanel.getPopupWindow() != null) {
                        if (DebugPanel.getPopupWindow().isShowing()) {
                            DebugPanel.hide();
                            engine.adjustDimmingOnly(false);
                        }
                    }
                    return super.onTouch(v, event);
                }

                @Override
                public void onSwipeRight() {
                    DebugPanel.hide();
                    engine.adjustDimmingOnly(false);
                }

                @Override
                public void onSwipeLeft() {
                    DebugPanel.create(engine.mxp);
                    DebugPanel.show2();
                    engine.adjustDimmingOnly(true);
                }
            });
        }
    }
}
