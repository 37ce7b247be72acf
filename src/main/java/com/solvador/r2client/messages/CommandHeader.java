package com.solvador.r2client.messages;

/**
 * Header parsed from the first three bytes of a message. Type, subtype and flags default to zero.
 */
public final class CommandHeader {

    private byte versionMajor;

    private byte versionMinor;

    private byte channel;

    private byte type = 0x00;
    private byte subtype = 0x00;
    private byte flags = 0x00;
    private byte checksum;


    /**
     * An array shorter than three bytes throws inside the try, and the catch resets the three
     * parsed fields to zero.
     */
    public CommandHeader(byte[] headerBytes) {
        try {
            versionMajor = headerBytes[0];
            versionMinor = headerBytes[1];
            channel = headerBytes[2];
            // The checksum starts out equal to the channel byte. A reset does not clear it, so a
            // short array can leave it already assigned.
            checksum = channel;
        } catch (Exception e) {
            reset();
        }

    }


    private void reset() {
        versionMajor = 0x00;
        versionMinor = 0x00;
        channel = 0x00;
    }



    /**
     * @return the versionMajor
     */
    public final byte getVersionMajor() {
        return versionMajor;
    }

    /**
     * @param versionMajor the versionMajor to set
     */
    public final void setVersionMajor(byte versionMajor) {
        this.versionMajor = versionMajor;
    }

    /**
     * @return the versionMinor
     */
    public final byte getVersionMinor() {
        return versionMinor;
    }

    /**
     * @param versionMinor the versionMinor to set
     */
    public final void setVersionMinor(byte versionMinor) {
        this.versionMinor = versionMinor;
    }

    /**
     * @return the channel
     */
    public final byte getChannel() {
        return channel;
    }

    /**
     * @param channel the channel to set
     */
    public final void setChannel(byte channel) {
        this.channel = channel;
    }

    /**
     * @return the type
     */
    public final byte getType() {
        return type;
    }


    /**
     * @param type the type to set
     */
    public final void setType(byte type) {
        this.type = type;
    }


    /**
     * @return the subtype
     */
    public final byte getSubtype() {
        return subtype;
    }


    /**
     * @param subtype the subtype to set
     */
    public final void setSubtype(byte subtype) {
        this.subtype = subtype;
    }


    /**
     * @return the flags
     */
    public final byte getFlags() {
        return flags;
    }


    /**
     * @param flags the flags to set
     */
    public final void setFlags(byte flags) {
        this.flags = flags;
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
     * Serializes type, subtype, flags and checksum in that order. The version and channel bytes
     * are not written.
     */
    public final byte[] toBytes() {
        return new byte[]{type, subtype, flags, checksum};
    }
}
