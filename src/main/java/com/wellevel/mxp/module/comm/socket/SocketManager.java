/*
 * Sends and receives raw bytes over one TCP connection and turns lists of FieldSpec records into a
 * binary message. connect2 must run first, because it opens the socket, sets the shared streams
 * and stores the listener that every other method reports to. After connecting, a background
 * thread reads incoming bytes in chunks and hands each chunk to the listener, while writeBytes
 * sends data in fixed-size chunks and reports progress. writeRecords encodes records through
 * encode and writeValue, then sends the result with writeBytes. Failures are not thrown to the
 * caller; each is reported and logged, and the listener receives a JSON object with a "code" and
 * "message".
 */
package com.wellevel.mxp.module.comm.socket;

import android.os.Handler;

import com.wellevel.mxp.module.bytes.ByteCodec;
import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.packetspec.ByteUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketManager
{
    private static final String logTag = "MSocketManager";
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private RequestInfo.SocketListener listener;
    /**
     * Used only as the connect timeout in connect2; reads on the socket have no timeout.
     */
    private int timeoutMillis = 1000 * 10; // default timeout(10 seconds)
    /**
     * Upper bound on the bytes passed in one onBytesReceived call; a read may return fewer.
     */
    private int readBufferSize = 1; // default size(1 byte)
    /**
     * Number of bytes written per outputStream.write call in writeBytes.
     */
    private int writeChunkSize = 1; // default size(1 byte)
    private Handler handler;
    private static boolean verbose = false;

    /**
     * Negative codes go into the "code" field of error JSON: -1 for connect and encoding failures,
     * -2 for stream failures.
     */
    private static int ERROR_CODE_GENERAL = -1;
    private static int ERROR_CODE_IO = -2;
    private static int ERROR_CODE_RESERVED = -3;

    //type
    private static final String TYPE_BYTE = "byte";
    private static final String TYPE_SHORT = "short";
    private static final String TYPE_INT = "int";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_FLOAT = "float";
    private static final String TYPE_DOUBLE = "double";
    private static final String TYPE_BYTE_ARRAY = "byte[]";

    //byte order
    private static final String ORDER_LITTLE = "little";

    //radix
    private static final String RADIX_HEX = "hex";
    private static final String RADIX_OCTAL = "octal";
    private static final int RADIX_DECIMAL = 10;

    /**
     * socket connect
     *
     * @param ip       ip
     * @param port     port
     * @param listener callback listener
     */
    public final void connect2(String ip, int port, RequestInfo.SocketListener listener)
    {
        // The listener is stored before connecting so that the failure handlers below can report
        // to it.
        try
        {
            // set default listener
            this.listener = listener;
            // socket init
            InetSocketAddress endpoint = new InetSocketAddress(ip, port);
            socket = new Socket();
            // Blocks for at most timeoutMillis. A refused or timed-out connect throws an
            // IOException, which is reported below as code -1.
            socket.connect(endpoint, timeoutMillis);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // read sever response by seperated thread
            new Thread(new Runnable()
            {
                public final void run()
                {
                    try
                    {
                        // The loop ends when read throws, for example after close() shuts the
                        // stream, or when read returns -1 because the peer closed.
                        while (true)
                        {
                            // A new buffer is made on each pass, so a change from
                            // setReadBufferSize takes effect on the next read.
                            byte[] buffer = new byte[readBufferSize];
                            int readByteCount = inputStream.read(buffer);
                            if (readByteCount < 0)
                            {
                                break;
                            }
                            if (readByteCount > 0)
                            {
                                // Trims the data to the bytes actually read. For example, with
                                // readBufferSize 1024 and 3 bytes arriving, the listener gets a
                                // 3-byte array.
                                byte[] resBytes = new byte[readByteCount];
                                System.arraycopy(buffer, 0, resBytes, 0, readByteCount);
                                LogUtil.log(logTag, "receive data " + ByteUtils.toHex(resBytes, null));
                                // Runs on the reader thread, not on the thread that called
                                // connect2.
                                SocketManager.this.listener.onBytesReceived(resBytes);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        MXPReportHandler.getInstance().reportThrowable(e);
                        LogUtil.log(logTag, e);
                    }
                }
            }).start();

        }
        catch (IOException e)
        {
            MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(logTag, e);
            try
            {
                // The failure goes to the listener as JSON, {"code":-1,"message":...}, and is not
                // thrown.
                JSONObject info = new JSONObject();
                info.put("code", ERROR_CODE_GENERAL);
                info.put("message", "connection timeout error");
                this.listener.onJsonReceived(info);
            }
            catch (JSONException e1)
            {
				LogUtil.log(logTag, e1);
            }
        }
        catch (Exception e)
        {
            MXPReportHandler.getInstance().reportThrowable(e);
            try
            {
                JSONObject info = new JSONObject();
                info.put("code", ERROR_CODE_GENERAL);
                info.put("message", "connection timeout error");
                this.listener.onJsonReceived(info);
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            LogUtil.log(logTag, e);
        }
    }

    /**
     * set connection timeout
     *
     * @param timeoutSec timeout seconds
     */
    public final void setTimeout(int timeoutSec)
    {
        // Converts seconds to milliseconds (5 becomes 5000). It affects only later connect2 calls.
        this.timeoutMillis = timeoutSec * 1000;
    }

    /**
     * set buffer size to read
     *
     * @param byteCount the number of bytes to read(1~N byte)
     */
    public final void setReadBufferSize(int byteCount)
    {
        // Expected range is 1 or more bytes; it takes effect on the reader thread's next pass.
        this.readBufferSize = byteCount;
    }

    /**
     * set unit chunk size to write
     *
     * @param byteCount the number of bytes to write(1~N byte)
     */
    public final void setWriteChunkSize(int byteCount)
    {
        this.writeChunkSize = byteCount;
    }

    /**
     * send bytes to sever
     * byte array to send
     */
    public final void writeBytes(byte[] content)
    {
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(content);
            int totalSendBytes = 0;
            int totalByteCount = 0;
            // The stream is new, so available() equals content.length.
            totalByteCount = in.available();
            byte[] buffer = new byte[writeChunkSize];
            int sendByteCount = in.read(buffer, 0, buffer.length);
            // Sends the data chunk by chunk until read returns -1. With 10 bytes and a chunk size
            // of 4, the chunks are 4, 4 and 2 bytes.
            while (sendByteCount > 0)
            {
                totalSendBytes += sendByteCount;
                outputStream.write(buffer, 0, sendByteCount);
                byte[] reqBytes = new byte[sendByteCount];
                System.arraycopy(buffer, 0, reqBytes, 0, sendByteCount);
                LogUtil.log(logTag, "send data " + ByteUtils.toHex(reqBytes, null));
                in.available();
                sendByteCount = in.read(buffer, 0, writeChunkSize);
                // Reports the running total after each chunk: (4,10), (8,10), then (10,10) for the
                // example above.
                listener.onProgress(totalSendBytes, totalByteCount);
            }
            // Flushes once, after all chunks are written.
            outputStream.flush();
        }
        catch (IOException ioE)
        {
            MXPReportHandler.getInstance().reportThrowable(ioE);
            try
            {
                // A stream failure during a write or flush reaches the listener as code -2.
                JSONObject info = new JSONObject();
                info.put("code", ERROR_CODE_IO);
                info.put("message", "input, output stream error");
                listener.onJsonReceived(info);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            LogUtil.log(logTag, ioE);
        }
    }

    /**
     * send records to sever
     *
     * @param records socket record
     */
    public final void writeRecords(List<FieldSpec> records)
    {
        // encode returns null only on failure. An empty or null list gives an empty array, which
        // sends no bytes but still flushes.
        byte[] msg = encode(records);
        if (msg == null)
        {
            try
            {
                JSONObject info = new JSONObject();
                info.put("code", ERROR_CODE_GENERAL);
                info.put("message", "record encoding error");
                listener.onJsonReceived(info);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return;
        }
        writeBytes(msg);
    }

    /**
     * closing all resources that socket connection, i/o stream
     */
    public final void close()
    {
        // Closes the input stream, then the output stream, then the socket. An IOException in one
        // step skips the later steps and is reported as code -2.
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
            // The socket is closed here only if it managed to connect.
            if(socket != null && socket.isConnected()) {
                socket.close();
            }
            // Quits the handler's looper only when a handler is set.
            if (handler != null)
            {
                if (handler.getLooper() != null)
                    handler.getLooper().quit();
            }
        }
        catch (IOException ioE)
        {
            MXPReportHandler.getInstance().reportThrowable(ioE);
            try
            {
                JSONObject info = new JSONObject();
                info.put("code", ERROR_CODE_IO);
                info.put("message", "input, output stream error");
                listener.onJsonReceived(info);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            LogUtil.log(logTag, ioE);
        }
    }

    /**
     * return byte array to be included field information
     * @param records input filed data
     * @return encoded data
     */
    private byte[] encode(List<FieldSpec> records)
    {
        // A null or empty list gives an empty array, not null.
        ArrayList<FieldSpec> recordList = (ArrayList<FieldSpec>) records;
        if (recordList == null || recordList.size() == 0)
        {
            return new byte[0];
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outputStream);
        try
        {
            for (int i = 0; i < recordList.size(); i++)
            {
                FieldSpec record = records.get(i);
                String type = record.type;
                String value = record.value;
                // record.length is passed as the length parameter, record.name as the name
                // parameter (the type of the length prefix) and record.byteOrder as order.
                String radix = record.length;
                String byteOrder = record.name;
                String charset = record.charset;
                // "hex" maps to 16 and "octal" to 8; anything else means decimal. With radix
                // "hex", type "byte" and value "1F", one byte 0x1F is written.
                int radixIndex = record.radix
                        .equals(RADIX_HEX) ? 16 : record.radix
                        .equals(RADIX_OCTAL) ? 8 : 10;
                String order = record.byteOrder;
                out = writeValue(out, type, value, radix, byteOrder, charset,
                                 radixIndex, order);
            }
        }
        catch (Exception e)
        {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(logTag, e);
            // The caller receives null on any failure.
            return null;
        }
        // The result is every field's bytes joined in list order.
        return outputStream.toByteArray();
    }

    /**
     * write value to stream that we known
     *
     * @param out       the stream that bytes to write
     * @param type      data type info
     * @param value     data to write
     * @param length    data length
     * @param name      type used to write the length prefix
     * @param charset   character set
     * @param radixIndex radix(valid only for numeric types)
     * @param order     bytes order(little or big)
     * @return data output stream
     */
    private DataOutputStream writeValue(DataOutputStream out, String type,
                                        String value, String length, String name, String charset,
                                        int radixIndex, String order) throws IOException
    {
        // DataOutputStream writes big-endian. For order "little", each value is byte-reversed
        // first so it goes out little-endian, and any other order stays big-endian.
        if (type.equals(TYPE_BYTE))
        {
            byte b = Byte.parseByte(value, radixIndex);
            out.writeByte(b);
        }
        else if (type.equals(TYPE_SHORT))
        {
            short s = Short.parseShort(value, radixIndex);
            // Example: short 258 with order "little" is written as 02 01; with any other order it
            // is 01 02.
            out.writeShort(ORDER_LITTLE.equals(order) ? Short.reverseBytes(s) : s);
        }
        else if (type.equals(TYPE_INT))
        {
            int i = Integer.parseInt(value, radixIndex);
            out.writeInt(ORDER_LITTLE.equals(order) ? Integer.reverseBytes(i) : i);
        }
        else if (type.equals(TYPE_LONG))
        {
            long l = Long.parseLong(value, radixIndex);
            // A long is written as four bytes, from its low 32 bits only.
            out.writeInt(ORDER_LITTLE.equals(order) ? Integer.reverseBytes((int) l) : (int) l);
        }
        else if (type.equals(TYPE_FLOAT))
        {
            // Decimal text is parsed as a float and written as its four IEEE bytes in the given
            // order.
            if (radixIndex == RADIX_DECIMAL)
            {
                float f = Float.parseFloat(value);
                int ii = ORDER_LITTLE.equals(order) ? Integer.reverseBytes(Float.floatToIntBits(f)) :
                        Float.floatToIntBits(f);
                out.writeFloat(Float.intBitsToFloat(ii));
            }
            else
            {
                // Non-decimal text gives the raw bit pattern: hex "3F800000" is written as the
                // bytes of 1.0f.
                int f = Integer.parseInt(value, radixIndex);
                out.writeInt(ORDER_LITTLE.equals(order) ? Integer.reverseBytes(f) : f);
            }
        }
        else if (type.equals(TYPE_DOUBLE))
        {
            if (radixIndex == RADIX_DECIMAL)
            {
                double d = Double.parseDouble(value);
                long ii = ORDER_LITTLE.equals(order) ?
                        Long.reverseBytes(Double.doubleToLongBits(d)) : Double.doubleToLongBits(d);
                out.writeDouble(Double.longBitsToDouble(ii));
            }
            else
            {
                long d = Long.parseLong(value, radixIndex);
                // A non-decimal double is written as a raw 64-bit pattern in the given byte order.
                out.writeLong(ORDER_LITTLE.equals(order) ? Long.reverseBytes(d) : d);
            }
        }
        else if (type.equals(TYPE_BYTE_ARRAY))
        {
            // A non-empty length makes a fixed-size field. For example, length "8" with value "AB"
            // writes 41 42 and then six zero bytes.
            if (!length.equals(""))
            {
                byte[] b = new byte[Integer.parseInt(length)];
                byte[] temp = value.getBytes();
                // A value longer than the field throws here, and encode then returns null.
                System.arraycopy(temp, 0, b, 0, temp.length);
                out.write(b);
            }
            else
            {
                byte[] b;
                // An empty charset uses the platform default charset through getBytes().
                boolean isUTF8 = charset.equals("");
                if (isUTF8)
                {
                    b = value.getBytes();
                }
                else
                {
                    b = value.getBytes(charset);
                    String temp = new String(b);
                    // With a non-decimal radix the text is passed through ByteCodec.hexToBytes
                    // instead of being sent as-is.
                    b = radixIndex == 10 ? b : ByteCodec.hexToBytes(temp);
                }
                // Writes the payload length as a prefix of type name, in decimal and in the same
                // order. With name "short" and a 5-byte payload, the prefix is 00 05, or 05 00 for
                // "little". A name that matches no type writes no prefix.
                writeValue(out, name, Integer.toString(b.length), null, null,
                           null, 10, order);
                // The payload bytes follow directly after the prefix.
                out.write(b);
            }
        }
        return out;
    }
}
