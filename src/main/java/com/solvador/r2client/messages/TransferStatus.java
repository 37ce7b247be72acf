package com.solvador.r2client.messages;

import com.solvador.r2client.util.R2ClientByteUtil;

/**
 * Status reply. checksum starts as headerC from the parsed input.
 */
public final class TransferStatus {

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



    private byte checksum;

    private byte flagA = 0x00;
    private byte flagB = 0x00;
    private byte flagC = 0x00;
    private byte flagD = 0x00;

    private int bytesSent = 0x00000000;
    private int bytesTotal = 0x00000000;
    private int chunkCount = 0x00000000;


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

    /**
     * @return the checksum
     */
    public final byte getChecksum() {
        return checksum;
    }

    /**
     * @param checksum the checksum to set
     */
    public final void setChecksum(byte checksum) {
        this.checksum = checksum;
    }

    /**
     * @return the flagD
     */
    public final byte getFlagD() {
        return flagD;
    }

    /**
     * @param flagD the flagD to set
     */
    public final void setFlagD(byte flagD) {
        this.flagD = flagD;
    }

    /**
     * @return the bytesSent
     */
    public final int getBytesSent() {
        return bytesSent;
    }

    /**
     * @param bytesSent the bytesSent to set
     */
    public final void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    /**
     * @return the bytesTotal
     */
    public final int getBytesTotal() {
        return bytesTotal;
    }

    /**
     * @param bytesTotal the bytesTotal to set
     */
    public final void setBytesTotal(int bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    /**
     * @return the chunkCount
     */
    public final int getChunkCount() {
        return chunkCount;
    }

    /**
     * @param chunkCount the chunkCount to set
     */
    public final void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }



    /**
     * Fixed 17 bytes: flagA to flagC, checksum, flagD, then bytesSent, bytesTotal and chunkCount
     * as 4-byte values from intToBytes.
     */
    public final byte[] toBytes() {
        byte[] byteArray = new byte[17];

        byteArray[0] = flagA;
        byteArray[1] = flagB;
        byteArray[2] = flagC;
        // The checksum sits between flagC and flagD. This does not follow field declaration order,
        // so keep the offsets when adding fields.
        byteArray[3] = checksum;
        byteArray[4] = flagD;

        byte[] sentBuf = R2ClientByteUtil.intToBytes(this.bytesSent);
        byte[] totalBuf = R2ClientByteUtil.intToBytes(this.bytesTotal);
        byte[] chunkBuf = R2ClientByteUtil.intToBytes(this.chunkCount);

        byteArray[5] = sentBuf[0];
        byteArray[6] = sentBuf[1];
        byteArray[7] = sentBuf[2];
        byteArray[8] = sentBuf[3];

        byteArray[9] = totalBuf[0];
        byteArray[10] = totalBuf[1];
        byteArray[11] = totalBuf[2];
        byteArray[12] = totalBuf[3];

        byteArray[13] = chunkBuf[0];
        byteArray[14] = chunkBuf[1];
        byteArray[15] = chunkBuf[2];
        byteArray[16] = chunkBuf[3];

        return byteArray;
    }

    public TransferStatus(byte[] initialBytes)
    {
        try {
            headerA = initialBytes[0];
            headerB = initialBytes[1];
            headerC = initialBytes[2];
            // If fewer than three bytes arrive, the catch zeroes the header fields but leaves
            // checksum at its default of 0.
            checksum = headerC;

        } catch (Exception e) {
            reset();
        }
    }

    private void reset() {
        headerA = 0x00;
        headerB = 0x00;
        headerC = 0x00;
    }
}
