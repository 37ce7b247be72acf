package com.solvador.r2client.messages;

import com.solvador.r2client.util.R2ClientByteUtil;

/**
 * Variable-length file record. The layout is three header bytes, entryCount(2), blockSize(2),
 * kind(1), then name, title and summary, each with a 2-byte length prefix, then an 8-byte
 * timestamp.
 */
public class FileInfo {
    private byte headerA;
    private byte headerB;
    private byte headerC;
    private short entryCount = 0x0000;
    private short blockSize = 0x0000;
    private byte kind = 0x00;
    private short dataLength = 0x0000;
    private String name = "";
    private short titleLength = 0x0000;
    private String title = null;
    private short summaryLength = 0x0000;
    private String summary = null;
    private long timestamp = 0x00000000;
    /**
     * Index of the first byte after the timestamp. It stays 0 when parsing fails.
     */
    private int endOffset = 0;

    /**
     * @return the headerA
     */
    public final byte getHeaderA() {
        return headerA;
    }

    /**
     * @param headerA the headerA to set
     */
    private void setHeaderA(byte headerA) {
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
    private void setHeaderB(byte headerB) {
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
    private void setHeaderC(byte headerC) {
        this.headerC = headerC;
    }

    /**
     * @return the entryCount
     */
    public final short getEntryCount() {
        return entryCount;
    }

    /**
     * @param entryCount the entryCount to set
     */
    private void setEntryCount(short entryCount) {
        this.entryCount = entryCount;
    }

    /**
     * @return the blockSize
     */
    public final short getBlockSize() {
        return blockSize;
    }

    /**
     * @param blockSize the blockSize to set
     */
    private void setBlockSize(short blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * @return the kind
     */
    public final byte getKind() {
        return kind;
    }

    /**
     * @param kind the kind to set
     */
    private void setKind(byte kind) {
        this.kind = kind;
    }

    /**
     * @return the dataLength
     */
    private short getDataLength() {
        return dataLength;
    }

    /**
     * @param dataLength the dataLength to set
     */
    private void setDataLength(short dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    private void setName(String name) {
        this.name = name;
    }

    /**
     * @return the titleLength
     */
    public final short getTitleLength() {
        return titleLength;
    }

    /**
     * @param titleLength the titleLength to set
     */
    private void setTitleLength(short titleLength) {
        this.titleLength = titleLength;
    }

    /**
     * @return the title
     */
    public final String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the summaryLength
     */
    private short getSummaryLength() {
        return summaryLength;
    }

    /**
     * @param summaryLength the summaryLength to set
     */
    private void setSummaryLength(short summaryLength) {
        this.summaryLength = summaryLength;
    }

    /**
     * @return the summary
     */
    public final String getSummary() {
        return summary;
    }

    /**
     * @param summary the summary to set
     */
    private void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * @return the timestamp
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    private void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }


    private byte tagA = 0x00;
    private byte tagB = 0x00;
    private byte tagC = 0x00;
    private byte headerD;
    private byte tagD = 0x00;


    /**
     * @return the tagA
     */
    private byte getTagA() {
        return tagA;
    }

    /**
     * @param tagA the tagA to set
     */
    public final void setTagA(byte tagA) {
        this.tagA = tagA;
    }

    /**
     * @return the tagB
     */
    private byte getTagB() {
        return tagB;
    }

    /**
     * @param tagB the tagB to set
     */
    public final void setTagB(byte tagB) {
        this.tagB = tagB;
    }

    /**
     * @return the tagC
     */
    private byte getTagC() {
        return tagC;
    }

    /**
     * @param tagC the tagC to set
     */
    public final void setTagC(byte tagC) {
        this.tagC = tagC;
    }

    /**
     * @return the headerD
     */
    private byte getHeaderD() {
        return headerD;
    }

    /**
     * @param headerD the headerD to set
     */
    public final void setHeaderD(byte headerD) {
        this.headerD = headerD;
    }

    /**
     * @return the tagD
     */
    private byte getTagD() {
        return tagD;
    }

    /**
     * @param tagD the tagD to set
     */
    public final void setTagD(byte tagD) {
        this.tagD = tagD;
    }


    /**
     * Five-byte tag block. headerD starts as a copy of headerC.
     */
    public final byte[] toTagBytes() {
        return new byte[]{this.tagA, this.tagB, this.tagC, this.headerD, this.tagD};
    }

    /**
     * Parses the header, the length-prefixed name, title and summary and the 8-byte timestamp.
     *
     * @param initialBytes
     */
    public FileInfo(byte[] initialBytes) {
        headerA = initialBytes[0];
        headerB = initialBytes[1];
        headerC = initialBytes[2];
        // Bytes 0 to 2 are read outside the try, so an array shorter than three bytes throws from
        // the constructor.
        headerD = headerC;
        try {
            entryCount = R2ClientByteUtil.bytesToShort(new byte[]{initialBytes[3], initialBytes[4]});
            blockSize = R2ClientByteUtil.bytesToShort(new byte[]{initialBytes[5], initialBytes[6]});
            kind = initialBytes[7];
            dataLength = R2ClientByteUtil.bytesToShort(new byte[]{initialBytes[8], initialBytes[9]});
            int tempIndex = 10;

            // A length prefix with the high bit set becomes a negative short. The array allocation
            // then throws and the fields are cleared.
            byte[] tempBytes = new byte[dataLength];

            for (int i = 0; i < dataLength; i++) {
                tempBytes[i] = initialBytes[tempIndex++];
            }

            name = R2ClientByteUtil.bytesToString(tempBytes);

            // Each postfix ++ is evaluated left to right, so the two length bytes are read in
            // order.
            titleLength = R2ClientByteUtil.bytesToShort(new byte[]{ initialBytes[tempIndex++], initialBytes[tempIndex++] });
            tempBytes = new byte[titleLength];

            for (int i = 0; i < titleLength; i++) {
                tempBytes[i] = initialBytes[tempIndex++];
            }

            title = R2ClientByteUtil.bytesToString(tempBytes);

            // Example: a 4-byte name and a 3-byte title put the summary length at index 10+4+2+3 =
            // 19.
            summaryLength = R2ClientByteUtil.bytesToShort(new byte[]{ initialBytes[tempIndex++], initialBytes[tempIndex++] });
            tempBytes = new byte[summaryLength];

            for (int i = 0; i < summaryLength; i++) {
                tempBytes[i] = initialBytes[tempIndex++];
            }

            summary = R2ClientByteUtil.bytesToString(tempBytes);

            tempBytes = new byte[]{
                    initialBytes[tempIndex++], initialBytes[tempIndex++], initialBytes[tempIndex++], initialBytes[tempIndex++],
                    initialBytes[tempIndex++], initialBytes[tempIndex++], initialBytes[tempIndex++], initialBytes[tempIndex++]};

            timestamp = R2ClientByteUtil.bytesToLong(tempBytes);

            // After a full parse this equals 10 + name + 2 + title + 2 + summary + 8. Callers can
            // use it to find trailing data.
            endOffset = tempIndex;

        } catch (Exception e) {
            entryCount = 0x0000;
            blockSize = 0x0000;
            kind = 0x00;
            dataLength = 0x0000;
            name = null;
            titleLength = 0x0000;
            title = null;
            summaryLength = 0x0000;
            summary = null;
            timestamp = 0x00000000;
        }


    }


    /**
     * Same clearing as the catch block in the constructor.
     */
    private void reset() {
        entryCount = 0x0000;
        blockSize = 0x0000;
        kind = 0x00;
        dataLength = 0x0000;
        name = null;
        titleLength = 0x0000;
        title = null;
        summaryLength = 0x0000;
        summary = null;
        timestamp = 0x00000000;
    }

    /**
     * @return the endOffset
     */
    public final int getEndOffset() {
        return endOffset;
    }
}
