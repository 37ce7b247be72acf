/*
 * Cordova plugin that lets page script open a socket through SocketManager, send a string or a
 * list of described fields, and get received data back as calls to named page functions. execute
 * dispatches on the action name: connect stores two callback names and builds a fresh
 * SocketManager, the send actions store a status callback name, and the set actions load slicing,
 * decoding, selector and mapping rules into one ReceiveManager kept for the plugin's lifetime. The
 * plugin is its own socket listener; its listener methods build script text from the stored names
 * and run it through the host activity.
 */
package com.wellevel.mxp.module.comm.bridge;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.receive.ReceiveManager;
import com.wellevel.mxp.module.comm.socket.FieldSpec;
import com.wellevel.mxp.module.comm.socket.SocketManager;
import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSocketManagerNew extends CordovaPlugin implements RequestInfo.SocketListener {

    private static final String TAG = "BSocketManagerNew";

    /* json data */
    private static final String ENCODING_KEY = "encoding";
    /**
     * Keys read from each object of a sendDataList array; sizeField names a nested object whose
     * type value is used, while packetType, length, encoding, dataType and endian pass through as
     * strings.
     */
    private static final String LENGTH_KEY = "length";
    private static final String DATA_TYPE_KEY = "dataType";
    private static final String VALUE_KEY = "val";
    private static final String TYPE_KEY = "type";
    private static final String SIZE_FIELD_KEY = "sizeField";
    private static final String ENDIAN_KEY = "endian";
    private static final String PACKET_TYPE_KEY = "packetType";

    /**
     * Replaced on every connect, so sizes and timeout from an earlier connection never carry over;
     * before the first connect it is the unconfigured instance made in initialize.
     */
    private SocketManager socketClient;
    /**
     * Name of the page function that receives JSON from onJsonReceived; set by connect.
     */
    private String dataCallback;
    /**
     * Name of the page function that receives send progress; each sendData or sendDataList call
     * overwrites it.
     */
    private String statusCallback;
    /**
     * connect does not replace this parser, so rules loaded before connecting stay in effect for
     * the connection.
     */
    private ReceiveManager packetParser = null;

    private MxpActivity activity = null;
    /**
     * Name of the page function that receives incoming bytes, either as text or as a parsed
     * result; set by connect.
     */
    private String parsedDataCallback;

    /**
     * Runs before any execute call, so the client and parser exist from the start; the activity
     * cast throws ClassCastException if the host is not an MxpActivity.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        socketClient = new SocketManager();
        packetParser = new ReceiveManager();

        activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    /*
     * CallbackContext, success(String message), success(JSONObject message) OR
     * success(), error(String errorMessage), error(JSONObject errorMessage)
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Every handled action returns true, whether or not it reports a result; any exception
        // thrown inside the try is reported, logged and sent to the page as an error instead of
        // reaching Cordova.
        LogUtil.log(TAG, "execute call, action : " + action + ", data : " + data.toString());

        try {
            if (action.equals("connect")) {
                // connect expects [options, parsed-data callback name, data callback name]; a
                // missing ip becomes an empty string, but a missing integer option throws
                // JSONException.
                JSONObject optionObj = data.getJSONObject(0);

                if (optionObj != null) {
                    String ip = optionObj.optString("ip");
                    int port = optionObj.getInt("port");
                    int connTimeout = optionObj.getInt("connectionTimeout");

                    // recvMaxBufferSize becomes the read buffer size and sendMaxBufferSize becomes
                    // the write chunk size.
                    int readBufferSize = optionObj.getInt("recvMaxBufferSize");
                    int writeChunkSize = optionObj.getInt("sendMaxBufferSize");
                    parsedDataCallback = data.getString(1);
                    dataCallback = data.getString(2);
                    connectSocket(ip, port, readBufferSize, writeChunkSize, connTimeout);
                    return true;

                } else {
                    callbackContext.error("");
                    return true;
                }
            } else if (action.equals("sendData")) {
                String dataStr = data.getString(0);
                statusCallback = data.getString(1);
                sendString(dataStr);
                return true;
            } else if (action.equals("sendDataList")) {
                // sendDataList expects [array of field objects, status callback name].
                JSONArray dataArr = data.getJSONArray(0);
                statusCallback = data.getString(1);

                sendPacketList(dataArr);
                return true;
            } else if (action.equals("close")) {
                closeConnection();
                return true;
            } else if (action.equals("setReceiveDataSpec")) {

            } else if (action.equals("setPacketSlice")) {
                // Once at least one slice is loaded, onBytesReceived switches from plain text
                // delivery to parsed delivery.
                JSONArray slices = data.getJSONArray(0);

                packetParser.loadPackets(slices);
                callbackContext.success();
                return true;
            } else if (action.equals("setPacketParsing")) {
                JSONArray parsings = data.getJSONArray(0);

                // Unlike setPacketSlice, this action and the two after it report an error when the
                // loader returns false.
                if (packetParser.loadDecodeChains(parsings)) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error(PluginResult.Status.ERROR.name());
                    return true;
                }
            } else if (action.equals("setMessageSelector")) {
                JSONArray selectors = data.getJSONArray(0);

                if (packetParser.loadSelectors(selectors)) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error(PluginResult.Status.ERROR.name());
                    return true;
                }
            } else if (action.equals("setMessage")) {
                JSONArray mappings = data.getJSONArray(0);

                if (packetParser.loadMappingChains(mappings)) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error(PluginResult.Status.ERROR.name());
                    return true;
                }
            }

        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(TAG, e);
            callbackContext.error(e.getMessage());
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(TAG, e);
            callbackContext.error(e.getMessage());
            return true;
        }

        LogUtil.log(TAG, "");

        // Reached by setReceiveDataSpec and unknown actions, which send no result of their own.
        return super.execute(action, data, callbackContext);
    }

    /**
     * Applies the sizes and timeout before connect2, so they are in place when the connection
     * starts, and passes this plugin as the listener.
     */
    private void connectSocket(String ip, int port, int readBufferSize, int writeChunkSize, int timeout) {
        // init socketClient
        socketClient = new SocketManager();
        socketClient.setReadBufferSize(readBufferSize);
        socketClient.setWriteChunkSize(writeChunkSize);
        socketClient.setTimeout(timeout);
        socketClient.connect2(ip, port, this);
    }

    private void sendString(String str) {
        // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
        socketClient.writeBytes(str.getBytes());
    }

    /**
     * Turns each JSON object into one FieldSpec in array order and writes them all in one
     * writeRecords call; entries that are not objects are skipped. For example,
     * [{"val":"AB","length":"2"}, 5] yields one FieldSpec with value AB, length 2, and empty
     * packet type, size-field type, encoding, data type and endian.
     */
    private void sendPacketList(JSONArray packetArr) {
        ArrayList<FieldSpec> fields = new ArrayList<FieldSpec>();

        for (int i = 0; i < packetArr.length(); i++) {
            JSONObject packet = packetArr.optJSONObject(i);
            if (packet != null) {
                JSONObject sizeField = packet.optJSONObject(SIZE_FIELD_KEY);
                FieldSpec field;
                // With a sizeField object its type value becomes the size-field type; without one
                // the size-field type is the empty string.
                if (sizeField != null) {
                    field = new FieldSpec(packet.optString(VALUE_KEY), packet.optString(PACKET_TYPE_KEY), packet.optString(LENGTH_KEY),
                            sizeField.optString(TYPE_KEY), packet.optString(ENCODING_KEY), packet.optString(DATA_TYPE_KEY),
                            packet.optString(ENDIAN_KEY));

                    fields.add(field);
                } else {
                    field = new FieldSpec(packet.optString(VALUE_KEY), packet.optString(PACKET_TYPE_KEY),
                            packet.optString(LENGTH_KEY), "", packet.optString(ENCODING_KEY),
                            packet.optString(DATA_TYPE_KEY), packet.optString(ENDIAN_KEY));

                    fields.add(field);
                }

            }
        }

        socketClient.writeRecords(fields);
    }

    /**
     * Closes the socket, then clears the parser's buffer and resets it, so the next connection's
     * data is not parsed together with bytes left over from this one.
     */
    private void closeConnection() {

        socketClient.close();
        if(packetParser != null) {
            packetParser.setBuffer((byte[]) null);
            packetParser.reset();
        }
    }

    /* socket listener */

    @Override
    public final void onJsonReceived(JSONObject data) {
        // getString turns a JSON null into the text "null", so that text counts as a missing name,
        // like null or the empty string.
        if (dataCallback != null && !dataCallback.equals("null") && !dataCallback.equals("")) {
            LogUtil.log(TAG, dataCallback + "(" + data + ")");
            // The object's toString output goes in as an object literal argument; for example, a
            // callback named cb receives cb({"a":1}).
            activity.sendJavascript(dataCallback + "(" + data + ")");
        }
    }

    @Override
    public final void onBytesReceived(byte[] data) {
        // no packet parse -> return bytes / text
        if ((parsedDataCallback != null) && (!parsedDataCallback.equals("null")) && (!parsedDataCallback.equals(""))) {
            // packet parsing
            boolean isPacketDecoding = false;
            // Parsed mode is chosen only when setPacketSlice has loaded at least one packet
            // definition; otherwise the bytes go to the page as text.
            if (packetParser.getPackets() != null && packetParser.getPackets().size() > 0) {
                isPacketDecoding = true;
            }

            if (isPacketDecoding) { // packet parse or message match -> return parsed result
                // delay 10ms
                try {
                    // This blocks the calling thread for 10 ms before each received chunk is
                    // parsed.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    LogUtil.log(TAG, e);
                }

                // receive gets this plugin along with the bytes; only a non-null result is sent to
                // the page.
                JSONObject dataStr = packetParser.receive(data, this);
                if (dataStr != null) {
                    activity.sendJavascript(parsedDataCallback + "(" + dataStr + ");");
                }

            } else {
                // Decodes with the platform default charset and trims surrounding whitespace, so
                // the bytes of " OK\r\n" reach the page as the string "OK".
                String recvData = new String(data);
                LogUtil.log(TAG, this.parsedDataCallback + "('" + recvData.trim() + "')");
                // quote the received text so it is passed as a plain string literal
                activity.sendJavascript(this.parsedDataCallback + "(" + JSONObject.quote(recvData.trim()) + ");");
            }

        }
    }

    /**
     * Passes current and total as two numeric arguments, for example progress(512,2048); nothing
     * is sent until a send action has stored a status callback name.
     */
    @Override
    public final void onProgress(int current, int total) {
        if (statusCallback != null && !statusCallback.equals("null") && !statusCallback.equals("")) {
            LogUtil.log(TAG, statusCallback + "(" + current + "," + total + ")");
            activity.sendJavascript(statusCallback + "(" + current + "," + total + ")");
        }
    }

    /**
     * Delivers a message object to the parsed-data callback set by connect, in the same form as
     * the parsed results from onBytesReceived.
     */
    @Override
    public final void onMessageReceived(JSONObject data) {
        activity.sendJavascript(parsedDataCallback + "(" + data + ");");
    }

}
