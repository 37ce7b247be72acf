/*
 * Holds two independent groups of code. Static helpers scroll a TextView as an endlessly repeating
 * marquee timed from its measured width, and compare that width to the screen's. The instance side
 * builds a reply packet from a received header: the constructor keeps the first three header
 * bytes, and setErrorCode fills type, flags, status and sequence. Optional setName and setValue
 * add length-prefixed fields, and toBytes writes an 8-byte header followed by whichever of name
 * and value are set.
 */
package com.solvador.command.webdialog;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.solvador.r2client.util.R2ClientByteUtil;

public class ErrorPacket {

    /**
     * Leaves every header field at 0 and the name and value arrays null.
     */
    public ErrorPacket() {}

    /**
     * Slides tv endlessly: 'left' runs from the parent's right edge until tv is fully past its own
     * start, and 'right' runs from one own width to the left to just past its place. Any other
     * direction leaves tv untouched.
     */
    public static void startMarquee(TextView tv, String direction) {
        int width = measureWidth(tv);
        Animation anim = null;

        if ("left".equals(direction)) {
            anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1f,
                    Animation.RELATIVE_TO_SELF, -1.02f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f
            );
        } else if ("right".equals(direction)) {
            anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1f,
                    Animation.RELATIVE_TO_SELF, 0.02f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f
            );
        } else {
            return;
        }
        // Duration grows at 7 ms per pixel of width: a 300 px text takes 2100 ms per pass.
        anim.setDuration(width * 7);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        tv.startAnimation(anim);
    }

    public static void attachToScrollView(TextView tv, HorizontalScrollView sv) {
        // Does nothing unless tv is animated. tv is moved into sv, replacing sv's children, so tv
        // must have no other parent, as addView throws for a child that already has one.
        if (tv != null && tv.getAnimation() != null) {
            tv.clearAnimation();
            if (sv != null) {
                sv.removeAllViews();
                sv.addView(tv);
            }
        }
    }

    private static int measureWidth(TextView tv) {
        // measure(0, 0) passes an unspecified size, so the width is what the text wants, not
        // limited by its layout.
        tv.measure(0, 0);
        return tv.getMeasuredWidth();
    }

    /**
     * Width of the default display in pixels.
     */
    private static int getScreenWidth(Context ctx) {
        WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display dis = manager.getDefaultDisplay();
        Point point = new Point();
        dis.getSize(point);
        return point.x;
    }

    public static boolean isWiderThanScreen(TextView tv, Context ctx) {
        return getScreenWidth(ctx) < measureWidth(tv);
    }

    /**
     * Header fields written by toBytes in this order as bytes 0 to 3, then the sequence as bytes 4
     * to 7.
     */
    private byte type;
    private byte flags;
    private byte status;
    private byte reserved;
    private int sequence;
    private byte[] nameLengthBytes;
    private byte[] nameBytes;
    private byte[] valueLengthBytes;
    private byte[] valueBytes;

    /**
     * The first three bytes of the header given to the constructor.
     */
    private byte headerByte0;
    private byte headerByte1;
    private byte headerByte2;

    /**
     * Reads bytes 0 to 2 of the request header, and byte 2 also becomes reserved. A null or
     * shorter array throws inside the try and all three go back to 0: with a 2-byte array, bytes 0
     * and 1 are first set and then cleared, and reserved stays 0.
     */
    public ErrorPacket(byte[] headerBytes) {
        type = 0;
        flags = 0;
        status = 0;
        reserved = 0;
        sequence = 0;
        nameLengthBytes = new byte[2];
        nameBytes = null;
        valueLengthBytes = new byte[2];
        valueBytes = null;
        try {
            this.headerByte0 = headerBytes[0];
            this.headerByte1 = headerBytes[1];
            this.headerByte2 = headerBytes[2];
            setReserved(headerByte2);
        } catch (Exception e) {
            resetHeader();
        }
    }

    /**
     * Makes this the error reply to the request it was built from: the reply type, the request's
     * second header byte, the error status and the error code in place of the sequence.
     */
    public void setErrorCode(int code) {
        setType((byte) 0x11);
        // Flags are 0 when the constructor fell back to a cleared header.
        setFlags(headerByte1);
        setStatus((byte) 0xC1);
        setSequence(code);
    }

    private void resetHeader() {
        headerByte0 = 0;
        headerByte1 = 0;
        headerByte2 = 0;
    }

    public byte getHeaderByte0() {
        return headerByte0;
    }

    public void setHeaderByte0(byte headerByte0) {
        this.headerByte0 = headerByte0;
    }

    public byte getHeaderByte1() {
        return headerByte1;
    }

    public void setHeaderByte1(byte headerByte1) {
        this.headerByte1 = headerByte1;
    }

    public byte getHeaderByte2() {
        return headerByte2;
    }

    public void setHeaderByte2(byte headerByte2) {
        this.headerByte2 = headerByte2;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte x) {
        type = x;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte x) {
        flags = x;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte x) {
        status = x;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte x) {
        reserved = x;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int x) {
        sequence = x;
    }

    /**
     * Getters return the field arrays themselves, so writing into them changes what toBytes emits.
     */
    public byte[] getNameLengthBytes() {
        return nameLengthBytes;
    }

    public byte[] getNameBytes() {
        return nameBytes;
    }

    public void setName(String x) {
        nameBytes = R2ClientByteUtil.stringToBytes(x);
        // The length prefix is the byte count cast to short and encoded by shortToBytes; setValue
        // does the same for the value.
        nameLengthBytes = R2ClientByteUtil.shortToBytes((short) nameBytes.length);
    }

    public byte[] getValueLengthBytes() {
        return valueLengthBytes;
    }

    public byte[] getValueBytes() {
        return valueBytes;
    }

    public void setValue(String x) {
        valueBytes = R2ClientByteUtil.stringToBytes(x);
        valueLengthBytes = R2ClientByteUtil.shortToBytes((short) valueBytes.length);
    }

    // Layout: 8-byte header, then length-prefixed name and value when present
    public byte[] toBytes() {
        byte[] header = new byte[8];

        header[0] = type;
        header[1] = flags;
        header[2] = status;
        header[3] = reserved;
        // The sequence fills bytes 4 to 7 in the order intToBytes returns them.
        byte[] intArray = R2ClientByteUtil.intToBytes(sequence);
        header[4] = intArray[0];
        header[5] = intArray[1];
        header[6] = intArray[2];
        header[7] = intArray[3];

        // With both set and 2-byte prefixes, a 5-byte name and a 3-byte value give 20 bytes: name
        // length at 8-9, name at 10-14, value length at 15-16 and value at 17-19.
        if (nameBytes != null && valueBytes != null) {
            byte[] whole = new byte[8 + nameLengthBytes.length + nameBytes.length + valueLengthBytes.length + valueBytes.length];
            System.arraycopy(header, 0, whole, 0, 8);
            System.arraycopy(nameLengthBytes, 0, whole, 8, nameLengthBytes.length);
            System.arraycopy(nameBytes, 0, whole, 8 + nameLengthBytes.length, nameBytes.length);
            System.arraycopy(valueLengthBytes, 0, whole, 8 + nameBytes.length + nameLengthBytes.length, valueLengthBytes.length);
            System.arraycopy(valueBytes, 0, whole, 8 + nameBytes.length + nameLengthBytes.length + valueLengthBytes.length, valueBytes.length);
            return whole;
        } else if (nameBytes != null && valueBytes == null) {
            byte[] whole = new byte[8 + nameLengthBytes.length + nameBytes.length];
            System.arraycopy(header, 0, whole, 0, 8);
            System.arraycopy(nameLengthBytes, 0, whole, 8, nameLengthBytes.length);
            System.arraycopy(nameBytes, 0, whole, 8 + nameLengthBytes.length, nameBytes.length);
            return whole;
        } else if (nameBytes == null && valueBytes != null) {
            // A value without a name follows the header directly, with no name prefix.
            byte[] whole = new byte[8 + valueLengthBytes.length + valueBytes.length];
            System.arraycopy(header, 0, whole, 0, 8);
            System.arraycopy(valueLengthBytes, 0, whole, 8, valueLengthBytes.length);
            System.arraycopy(valueBytes, 0, whole, 8 + valueLengthBytes.length, valueBytes.length);
            return whole;
        }

        // With neither set, only the 8-byte header is returned.
        return header;
    }
}
