package com.wellevel.mxp.module.comm.socket;

/**
 * One field of a packet that SocketManager.writeRecords encodes: the value as text, its type
 * (byte, short, int, long, float, double or a byte array), the fixed length of a byte array, the
 * type of a byte array's length prefix, the charset, the radix the value is written in, and the
 * byte order.
 */
public final class FieldSpec {

    /**
     * All parts are kept as text, including length and radix. Nothing is parsed or checked when
     * the field is built.
     */
    public final String value;
    public final String type;
    public final String length;
    public final String name;
    public final String charset;
    public final String radix;
    public final String byteOrder;

    public FieldSpec(String value, String type, String length, String name, String charset, String radix,
            String byteOrder) {
        this.value = value;
        this.type = type;
        this.length = length;
        this.name = name;
        this.charset = charset;
        this.radix = radix;
        this.byteOrder = byteOrder;
    }
}
