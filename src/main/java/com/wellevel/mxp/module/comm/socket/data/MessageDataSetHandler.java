/*
 * Keeps a process-wide map from string keys to MessageValue objects or lists of them, reached
 * through getInstance. It also turns a MessageValue's bytes into a Java value according to its
 * type string. The map methods act directly on one shared HashMap. decode stands alone and reads
 * the fields of MessageValue directly.
 */
package com.wellevel.mxp.module.comm.socket.data;

import com.wellevel.mxp.module.comm.packetspec.ByteUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public final class MessageDataSetHandler
{
    private String name;
    private HashMap<String, Object> dataSet = null;
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one map.
     */
    private static MessageDataSetHandler instance = new MessageDataSetHandler();

    private MessageDataSetHandler()
    {
        dataSet = new HashMap<String, Object>();
    }

    public static MessageDataSetHandler getInstance()
    {
        return instance;
    }

    public final void put(String key, MessageValue value)
    {
        dataSet.put(key, value);
    }

    public final void putList(String key, ArrayList<MessageValue> value)
    {
        dataSet.put(key, value);
    }

    public final void remove(String key)
    {
        dataSet.remove(key);
    }

    public final void clear()
    {
        dataSet.clear();
    }

    public final Object get(String key)
    {
        return dataSet.get(key);
    }

    /**
     * Returns the live map, so changes made through it change the shared data set.
     */
    public final HashMap<String, Object> getAll()
    {
        return dataSet;
    }

    public static Object decode(MessageValue values)
    {
        // Stays null for an unknown type, for an "int" of the wrong length and for any caught
        // failure.
        Object obj = null;
        try
        {
            // byte_order
            String byteOrder = values.byteOrder;
            String charset = values.charset;
            String type = values.type;
            byte[] value = values.bytes;
            if ("int".equals(type))
            {
                // Only 2-byte or 4-byte values are converted; any other length gives null.
                if (value != null && (value.length == 4 || value.length == 2))
                {
                    obj = ByteUtils.bytesToInt(value, byteOrder);
                }
            }
            else if ("byte[]".equals(type))
            {
                // An unsupported charset name is caught below, and the result is null.
                obj = new String(value, charset);
            }
            else if ("hexString".equals(type))
            {
                obj = ByteUtils.toHex(value, charset);
            }
            else if ("data[]".equals(type))
            {
                // Ignores the bytes and returns a new empty JSONArray.
                obj = new JSONArray();
            }
            else if ("float".equals(type))
            {
                // After reordering with byteOrder, readFloat takes the first four bytes as
                // big-endian. Fewer than four bytes throw EOFException, which leads to a null
                // result.
                byte[] value2 = ByteUtils.reorderBytes(value, byteOrder);
                DataInputStream in = null;
                try
                {
                    in = new DataInputStream(new ByteArrayInputStream(value2));
                    obj = in.readFloat();
                }
                catch (IOException e)
                {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("MessageDataSetHandler", e);
                    // The rethrow reaches the outer IOException handler, so decode returns null
                    // and does not throw.
                    throw e;
                }
                finally
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
            }
            else if ("double".equals(type))
            {
                byte[] value2 = ByteUtils.reorderBytes(value, byteOrder);
                DataInputStream in = null;
                try
                {
                    in = new DataInputStream(new ByteArrayInputStream(value2));
                    // Reads eight bytes as a big-endian double after the reorder.
                    obj = in.readDouble();
                }
                catch (IOException e)
                {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    throw e;
                }
                finally
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
            }
        }

        catch (UnsupportedEncodingException e)
        {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("MessageDataSetHandler", e);
        }
        catch (IOException e)
        {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("MessageDataSetHandler", e);
        }

        return obj;
    }
}
