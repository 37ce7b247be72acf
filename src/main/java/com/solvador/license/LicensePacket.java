/*
 * Splits a byte array into a fixed 23-byte header and a trailing payload. Three single bytes, four
 * shorts, a long and an int are taken at fixed offsets and converted through R2ClientByteUtil. If
 * parsing fails, the numeric fields and payload are reset. The tag bytes are never read from
 * input: they are set only through setters and are written out by toTagBytes and toHeaderBytes.
 */
package com.solvador.license;

import com.solvador.log.LogUtil;
import com.solvador.r2client.util.R2ClientByteUtil;

import java.nio.ByteBuffer;

public class LicensePacket
{
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private byte headerByte1;
    private byte headerByte2;
    private byte headerByte3;

    private short headerShort1;
    private short headerShort2;
    private long  headerLong;
    private short headerShort3;
    private short headerShort4;
    private int   headerInt;

    private byte[] payload;

    /**
     * The tag bytes start at zero and change only through their setters.
     */
    private byte tagByte1;
    private byte tagByte2;
    private byte tagByte3;

    public LicensePacket()
    {
    }

    /**
     * Layout: bytes 0-2 are headerByte1-3, 3-4 headerShort1, 5-6 headerShort2, 7-14 headerLong,
     * 15-16 headerShort3, 17-18 headerShort4, 19-22 headerInt, and 23 onward the payload. A
     * 30-byte input gives a 7-byte payload.
     */
    public LicensePacket(byte[] lv_Bytes)
    {
        this.headerShort1  = 0;
        this.headerShort2  = 0;
        this.headerLong    = 0;
        this.headerShort3  = 0;
        this.headerShort4  = 0;
        this.headerInt     = 0;
        this.payload       = null;
        this.tagByte1      = 0x00;
        this.tagByte2      = 0x00;
        this.tagByte3      = 0x00;

        // These reads are outside the try, so a null array or one shorter than 3 bytes throws out
        // of the constructor instead of being reset.
        this.headerByte1 = lv_Bytes[0];
        this.headerByte2 = lv_Bytes[1];
        this.headerByte3 = lv_Bytes[2];

        byte[] lv_SubBytes;
        try {
            lv_SubBytes = new byte[] {lv_Bytes[3], lv_Bytes[4]};
            this.headerShort1 = R2ClientByteUtil.a_3(lv_SubBytes);

            lv_SubBytes = new byte[] {lv_Bytes[5], lv_Bytes[6]};
            this.headerShort2 = R2ClientByteUtil.a_3(lv_SubBytes);

            lv_SubBytes = new byte[] {lv_Bytes[7], lv_Bytes[8], lv_Bytes[9], lv_Bytes[10], lv_Bytes[11], lv_Bytes[12], lv_Bytes[13], lv_Bytes[14]};
            this.headerLong = R2ClientByteUtil.a_5(lv_SubBytes);

            lv_SubBytes = new byte[] {lv_Bytes[15], lv_Bytes[16]};
            this.headerShort3 = R2ClientByteUtil.a_3(lv_SubBytes);

            lv_SubBytes = new byte[] {lv_Bytes[17], lv_Bytes[18]};
            this.headerShort4 = R2ClientByteUtil.a_3(lv_SubBytes);

            lv_SubBytes = new byte[] {lv_Bytes[19], lv_Bytes[20], lv_Bytes[21], lv_Bytes[22]};
            this.headerInt = R2ClientByteUtil.a(lv_SubBytes);

            // An input of exactly 23 bytes gives an empty payload. Inputs of 3 to 22 bytes fail on
            // an index read above and end in the catch.
            this.payload = new byte[ lv_Bytes.length - 23 ];
            System.arraycopy( lv_Bytes, 23, this.payload, 0, lv_Bytes.length - 23 );

        } 
        catch (Exception e) 
        {            
            // reset zeroes the parsed fields and payload but keeps the three header bytes that
            // were already read.
            reset();
            LogUtil.log("R2Client", ">>> R2ClientTxReflectSfileInfo rollbacked : " + e.getMessage());
        }
    }

    private void reset()
    {
        this.headerShort1  = 0;
        this.headerShort2  = 0;
        this.headerLong    = 0;
        this.headerShort3  = 0;
        this.headerShort4  = 0;
        this.headerInt     = 0;
        this.payload       = null;
    }

	public byte getHeaderByte1()
	{
		return headerByte1;
	}

	public void setHeaderByte1(byte headerByte1)
	{
		this.headerByte1 = headerByte1;
	}

	public byte getHeaderByte2()
	{
		return headerByte2;
	}

	public void setHeaderByte2(byte headerByte2)
	{
		this.headerByte2 = headerByte2;
	}

	public byte getHeaderByte3()
	{
		return headerByte3;
	}

	public void setHeaderByte3(byte headerByte3)
	{
		this.headerByte3 = headerByte3;
	}

    public short getHeaderShort1()
    {
        return headerShort1;
    }

    public void setHeaderShort1(short headerShort1)
    {
        this.headerShort1 = headerShort1;
    }

    public short getHeaderShort2()
    {
        return headerShort2;
    }

    public void setHeaderShort2(short headerShort2)
    {
        this.headerShort2 = headerShort2;
    }

    public long getHeaderLong()
    {
        return headerLong;
    }

    public void setHeaderLong(long headerLong)
    {
        this.headerLong = headerLong;
    }

    public short getHeaderShort3()
    {
        return headerShort3;
    }

    public void setHeaderShort3(short headerShort3)
    {
        this.headerShort3 = headerShort3;
    }

    public short getHeaderShort4()
    {
        return headerShort4;
    }

    public void setHeaderShort4(short headerShort4)
    {
        this.headerShort4 = headerShort4;
    }

    public int getHeaderInt()
    {
        return headerInt;
    }

    public void setHeaderInt(int headerInt)
    {
        this.headerInt = headerInt;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public byte getTagByte1()
    {
        return tagByte1;
    }

    public void setTagByte1(byte tagByte1)
    {
        this.tagByte1 = tagByte1;
    }

    public byte getTagByte2()
    {
        return tagByte2;
    }

    public void setTagByte2(byte tagByte2)
    {
        this.tagByte2 = tagByte2;
    }

    public byte getTagByte3()
    {
        return tagByte3;
    }

    public void setTagByte3(byte tagByte3)
    {
        this.tagByte3 = tagByte3;
    }
    
    public byte[] toTagBytes()
    {
        // Returns a new 3-byte array each call, so changing it does not touch the packet.
        byte[] lv_bytes = new byte[3];

        lv_bytes[0] = this.tagByte1;
        lv_bytes[1] = this.tagByte2;
        lv_bytes[2] = this.tagByte3;

        return lv_bytes;
    }
    
    public byte[] toHeaderBytes()
    {
        // Six bytes: the three tag bytes, then headerByte3, then headerShort2 in ByteBuffer's
        // default big-endian order. For example, headerShort2 = 0x0102 gives bytes 4 and 5 as 0x01
        // and 0x02.
        byte[] lv_bytes = new byte[6];
        
        lv_bytes[0] = this.tagByte1;
        lv_bytes[1] = this.tagByte2;
        lv_bytes[2] = this.tagByte3;
        
        lv_bytes[3] = this.headerByte3;
        
        ByteBuffer bb = ByteBuffer.allocate(2);
        byte[] bytes = bb.putShort(this.headerShort2).array();
        
        lv_bytes[4] = bytes[0];
        lv_bytes[5] = bytes[1];

        return lv_bytes;
    }
}
