package com.solvador.r2client.messages;

import com.solvador.log.LogUtil;
import com.solvador.r2client.util.R2ClientByteUtil;

import java.nio.ByteBuffer;

/**
 * Fixed 23-byte transfer header followed by a payload. The layout is three header bytes,
 * protocolVersion(2), sessionId(2), fileSize(8), fileCount(2), chunkSize(2) and checksum(4).
 */
public final class TransferFileInfo {

    private byte headerA;
    private byte headerB;
    private byte headerC;
    private short protocolVersion = 0x0000;
    private short sessionId = 0x0000;
    private long fileSize = 0x0000000000000000;
    private short fileCount = 0x0000;
    private short chunkSize = 0x0000;
    private int checksum = 0x00000000;
    private byte[] payload = null;

    /**
     * @return the headerA
     */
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
     * @return the protocolVersion
     */
    public final short getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @param protocolVersion the protocolVersion to set
     */
    public final void setProtocolVersion(short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * @return the sessionId
     */
    public final short getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the sessionId to set
     */
    public final void setSessionId(short sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the fileSize
     */
    public final long getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public final void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the fileCount
     */
    public final short getFileCount() {
        return fileCount;
    }

    /**
     * @param fileCount the fileCount to set
     */
    public final void setFileCount(short fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * @return the chunkSize
     */
    public final short getChunkSize() {
        return chunkSize;
    }

    /**
     * @param chunkSize the chunkSize to set
     */
    public final void setChunkSize(short chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * @return the checksum
     */
    public final int getChecksum() {
        return checksum;
    }

    /**
     * @param checksum the checksum to set
     */
    public final void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    /**
     * @return the payload
     */
    public final byte[] getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    private byte flagA = 0x00;
    private byte flagB = 0x00;
    private byte flagC = 0x00;


    /**
     * @return the flagA
     */
    public final byte getFlagA() {
        return flagA;
    }

    /**
     * @param flagA the flagA to set
     */
    public final void setFlagA(byte flagA) {
        this.flagA = flagA;
    }

    /**
     * @return the flagB
     */
    public final byte getFlagB() {
        return flagB;
    }

    /**
     * @param flagB the flagB to set
     */
    public final void setFlagB(byte flagB) {
        this.flagB = flagB;
    }

    /**
     * @return the flagC
     */
    public final byte getFlagC() {
        return flagC;
    }

    /**
     * @param flagC the flagC to set
     */
    public final void setFlagC(byte flagC) {
        this.flagC = flagC;
    }


    public final byte[] toFlagBytes() {
        return new byte[]{this.flagA, this.flagB, this.flagC};
    }

    public TransferFileInfo(byte[] initialBytes) {
        // These reads are outside the try, so fewer than three bytes throws to the caller.
        headerA = initialBytes[0];
        headerB = initialBytes[1];
        headerC = initialBytes[2];
        try {

            protocolVersion = R2ClientByteUtil.bytesToShort(new byte[]{initialBytes[3], initialBytes[4]});
            sessionId = R2ClientByteUtil.bytesToShort(new byte[]{initialBytes[5], initialBytes[6]});
            fileSize = R2ClientByteUtil.bytesToLong(new byte[]{
                    initialBytes[7], initialBytes[8], initialBytes[9], initialBytes[10],
                    initialBytes[11], initialBytes[12], initialBytes[13], initialBytes[14]});
            fileCount = R2ClientByteUtil.bytesToShort(new byte[]{initialBytes[15], initialBytes[16]});
            chunkSize = R2ClientByteUtil.bytesToShort(new byte[]{initialBytes[17], initialBytes[18]});
            checksum = R2ClientByteUtil.bytesToInt(new byte[]{
                    initialBytes[19], initialBytes[20], initialBytes[21], initialBytes[22]});
            // Everything from index 23 on becomes the payload. Exactly 23 bytes gives an empty
            // payload. Fewer than 23 fails earlier at a field read, rolls back and leaves payload
            // null.
            payload = new byte[initialBytes.length - 23];
            System.arraycopy(initialBytes, 23, payload, 0, initialBytes.length - 23);

        } catch (Exception e) {
            protocolVersion = 0x0000;
            sessionId = 0x0000;
            fileSize = 0x0000000000000000;
            fileCount = 0x0000;
            chunkSize = 0x0000;
            checksum = 0x00000000;
            payload = null;
            LogUtil.log("R2Client", ">>> R2ClientTxReflectSfileInfo rollbacked : " + e.getMessage());

        }


    }

    private void reset() {
        protocolVersion = 0x0000;
        sessionId = 0x0000;
        fileSize = 0x0000000000000000;
        fileCount = 0x0000;
        chunkSize = 0x0000;
        checksum = 0x00000000;
        payload = null;
    }

    /**
     * Six-byte reply: flagA to flagC, headerC, then sessionId in big-endian order, since
     * ByteBuffer defaults to that order. Example: sessionId 0x0102 gives bytes 4 and 5 as 0x01 and
     * 0x02.
     */
    public final byte[] toBytes() {
        byte[] byteArray = new byte[6];
        byteArray[0] = flagA;
        byteArray[1] = flagB;
        byteArray[2] = flagC;
        byteArray[3] = headerC;
        byte[] sIdBuf = ByteBuffer.allocate(2).putShort(this.sessionId).array();
        byteArray[4] = sIdBuf[0];
        byteArray[5] = sIdBuf[1];

        return byteArray;
    }
}
