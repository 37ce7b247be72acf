/*
 * Builds an outgoing request message. The constructor copies the first three bytes of a received
 * header and mirrors the third into headerD. Callers then fill in the mode bytes, file size, name
 * and title through setters. toBytes serializes an 8-byte header followed by a length-prefixed
 * name and a length-prefixed title, each included only when set. Name and title should go through
 * setName and setTitle, which keep each length prefix in step with its bytes.
 */
package com.solvador.r2client.messages;

import com.solvador.r2client.util.R2ClientByteUtil;

public final class TransferRequest {

    private byte headerA;
    private byte headerB;
    private byte headerC;

    public final byte getHeaderA() {
        return headerA;
    }

    /**
     * @param headerA the headerA to set
     */
    public final void setHeaderA(byte headerA) {
        this.headerA = headerA;
    }

    /**
     * @return the headerB
     */
    public final byte getHeaderB() {
        return headerB;
    }

    /**
     * @param headerB the headerB to set
     */
    public final void setHeaderB(byte headerB) {
        this.headerB = headerB;
    }

    /**
     * @return the headerC
     */
    public final byte getHeaderC() {
        return headerC;
    }

    /**
     * @param headerC the headerC to set
     */
    public final void setHeaderC(byte headerC) {
        this.headerC = headerC;
    }



    /**
     * Written as four bytes at offsets 4 to 7 of the serialized header.
     */
    private int fileSize = 0x00000000;
    /**
     * The default two-byte array is written out only once setName has replaced it, because toBytes
     * checks nameBytes rather than this prefix.
     */
    private byte[] nameLengthBytes = new byte[2];

    /**
     * Null means toBytes leaves out both the name and its length prefix.
     */
    private byte[] nameBytes = null;
    private byte[] titleLengthBytes = new byte[2];
    private byte[] titleBytes = null;

    /**
     * Starts as a copy of headerC and is sent back at offset 3 of the serialized header.
     */
    private byte headerD;


    /**
     * These three bytes open the serialized header at offsets 0 to 2.
     */
    private byte modeA = 0x00;
    private byte modeB = 0x00;
    private byte modeC = 0x00;

    /**
     * @return the fileSize
     */
    public final int getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public final void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the nameLengthBytes
     */
    public final byte[] getNameLengthBytes() {
        return nameLengthBytes;
    }

    /**
     * @return the nameBytes
     */
    public final byte[] getNameBytes() {
        return nameBytes;
    }

    /**
     * @param name the name to set
     */
    public final void setName(String name) {
        // The prefix is taken from the encoded byte count, not the string's character count. The
        // (short) cast keeps only the low 16 bits, so a 40000-byte name would be prefixed as
        // -25536.
        nameBytes = R2ClientByteUtil.stringToBytes(name);
        nameLengthBytes = R2ClientByteUtil.shortToBytes((short) nameBytes.length);
    }

    /**
     * @return the titleLengthBytes
     */
    public final byte[] getTitleLengthBytes() {
        return titleLengthBytes;
    }

    /**
     * @return the titleBytes
     */
    public final byte[] getTitleBytes() {
        return titleBytes;
    }

    /**
     * @param title the title to set
     */
    public final void setTitle(String title) {
        // Same rule as setName: the prefix comes from the encoded byte count and is truncated to a
        // short.
        titleBytes = R2ClientByteUtil.stringToBytes(title);
        titleLengthBytes = R2ClientByteUtil.shortToBytes((short) titleBytes.length);
    }

    /**
     * @return the headerD
     */
    public final byte getHeaderD() {
        return headerD;
    }

    /**
     * @param headerD the headerD to set
     */
    public final void setHeaderD(byte headerD) {
        this.headerD = headerD;
    }


    /**
     * @return the modeA
     */
    public final byte getModeA() {
        return modeA;
    }

    /**
     * @param modeA the modeA to set
     */
    public final void setModeA(byte modeA) {
        this.modeA = modeA;
    }

    /**
     * @return the modeB
     */
    public final byte getModeB() {
        return modeB;
    }

    /**
     * @param modeB the modeB to set
     */
    public final void setModeB(byte modeB) {
        this.modeB = modeB;
    }

    /**
     * @return the modeC
     */
    public final byte getModeC() {
        return modeC;
    }

    /**
     * @param modeC the modeC to set
     */
    public final void setModeC(byte modeC) {
        this.modeC = modeC;
    }



    /**
     * Builds a fixed 8-byte header (mode bytes, headerD, file size) and then appends the optional
     * parts. For example, if shortToBytes gives 2 bytes, a 3-byte name and a 5-byte title yield
     * 8+2+3+2+5 = 20 bytes.
     */
    public final byte[] toBytes() {
        byte headerArray[] = new byte[8];
        headerArray[0] = modeA;
        headerArray[1] = modeB;
        headerArray[2] = modeC;
        headerArray[3] = headerD;
        // Byte order follows intToBytes; only its first four entries are copied.
        byte[] fsBuf = R2ClientByteUtil.intToBytes(this.fileSize);
        headerArray[4] = fsBuf[0];
        headerArray[5] = fsBuf[1];
        headerArray[6] = fsBuf[2];
        headerArray[7] = fsBuf[3];

        // Each of the four branches covers one null/non-null combination of name and title. When
        // both are present, the title always follows the name.
        if (nameBytes != null && titleBytes != null) {

            byte[] initialBytes = new byte[8 + nameLengthBytes.length + nameBytes.length + titleLengthBytes.length + titleBytes.length];
            System.arraycopy(headerArray, 0, initialBytes, 0, 8);
            System.arraycopy(nameLengthBytes, 0, initialBytes, 8, nameLengthBytes.length);
            System.arraycopy(nameBytes, 0, initialBytes, 8 + nameLengthBytes.length, nameBytes.length);
            System.arraycopy(titleLengthBytes, 0, initialBytes, 8 + nameLengthBytes.length + nameBytes.length, titleLengthBytes.length);
            System.arraycopy(titleBytes, 0, initialBytes, 8 + nameLengthBytes.length + nameBytes.length + titleLengthBytes.length, titleBytes.length);

            return initialBytes;
        } else if (nameBytes != null && titleBytes == null) {

            byte[] initialBytes = new byte[8 + nameLengthBytes.length + nameBytes.length];
            System.arraycopy(headerArray, 0, initialBytes, 0, 8);
            System.arraycopy(nameLengthBytes, 0, initialBytes, 8, nameLengthBytes.length);
            System.arraycopy(nameBytes, 0, initialBytes, 8 + nameLengthBytes.length, nameBytes.length);

            return initialBytes;

        } else if (nameBytes == null && titleBytes != null) {

            // With no name, the title prefix starts directly at offset 8.
            byte[] initialBytes = new byte[8  + titleLengthBytes.length + titleBytes.length];
            System.arraycopy(headerArray, 0, initialBytes, 0, 8);
            System.arraycopy(titleLengthBytes, 0, initialBytes, 8, titleLengthBytes.length);
            System.arraycopy(titleBytes, 0, initialBytes, 8  + titleLengthBytes.length, titleBytes.length);

            return initialBytes;

        } else {
            // Returns the 8-byte header array itself, with no optional parts.
            return headerArray;
        }
    }

    /**
     * If headerBytes is null or shorter than three bytes, the resulting exception is caught and
     * reset zeroes headerA to headerC. In that case headerD keeps its default 0, because its
     * assignment is never reached.
     */
    public TransferRequest(byte[] headerBytes)
    {
        try {
            headerA = headerBytes[0];
            headerB = headerBytes[1];
            headerC = headerBytes[2];
            headerD = headerC;

        } catch (Exception e) {
            reset();
        }
    }

    /**
     * Clears only the three header bytes; every other field is still at its default during
     * construction.
     */
    private void reset() {
        headerA = 0x00;
        headerB = 0x00;
        headerC = 0x00;
    }

}
