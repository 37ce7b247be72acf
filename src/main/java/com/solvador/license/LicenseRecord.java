/*
 * Holds three header bytes, five flag bytes and three ints. The byte-array constructor reads only
 * the first three bytes and copies the third into flag4, leaving every other flag and int at zero.
 * toBytes writes the flags and ints, but not the header bytes, into a 17-byte array, converting
 * each int through R2ClientByteUtil.
 */
package com.solvador.license;

import com.solvador.r2client.util.R2ClientByteUtil;

public class LicenseRecord
{
    private static String runtimeLicensePackage = "com.wellevel.mxp.runtime.license";
    private static String licensePackage        = "com.wellevel.mxp.license";
    private static String licensePath           = "/license";

    private byte headerByte1;
    private byte headerByte2;
    private byte headerByte3;

    private byte flag1;
    private byte flag2;
    private byte flag3;
    private byte flag4;
    private byte flag5;
    private int intValue1;
    private int intValue2;
    private int intValue3;
    
    public LicenseRecord()
    {
    }

    public LicenseRecord(byte[] lv_Bytes)
    {
    	// The header is always read from offset 0.
    	int firstByteIndex = 0;
    	this.flag1 = 0x00;
    	this.flag2 = 0x00;
    	this.flag3 = 0x00;
        this.flag4 = 0x00;
    	this.flag5 = 0x00;
    	this.intValue1 = 0;
    	this.intValue2 = 0;
    	this.intValue3 = 0;
    	
        try 
        {
            headerByte1  = lv_Bytes[firstByteIndex    ];
            headerByte2  = lv_Bytes[firstByteIndex + 1];
            headerByte3  = lv_Bytes[firstByteIndex + 2];

            // flag4 takes the same value as headerByte3; the other flags and the ints keep the
            // zeros set above.
            setFlag4(headerByte3);
        } 
        catch (Exception e) 
        {            
        	// Reached for a null array or one shorter than 3 bytes. Any header byte read before
        	// the failure is overwritten with zero, and flag4 stays zero.
        	clearHeader();
        }
    }

    private void clearHeader()
    {
        headerByte1 = 0x00;
        headerByte2 = 0x00;
        headerByte3 = 0x00;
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

	public byte getFlag1() 
	{
		return flag1;
	}

	public void setFlag1(byte flag1) 
	{
		this.flag1 = flag1;
	}

	public byte getFlag2() 
	{
		return flag2;
	}

	public void setFlag2(byte flag2) 
	{
		this.flag2 = flag2;
	}

	public byte getFlag3() 
	{
		return flag3;
	}

	public void setFlag3(byte flag3) 
	{
		this.flag3 = flag3;
	}

	public byte getFlag4() 
	{
		return flag4;
	}

	public void setFlag4(byte flag4) 
	{
		this.flag4 = flag4;
	}

	public byte getFlag5()
	{
		return flag5;
	}

	public void setFlag5(byte flag5)
	{
		this.flag5 = flag5;
	}

	public int getIntValue1()
	{
		return intValue1;
	}

	public void setIntValue1(int intValue1)
	{
		this.intValue1 = intValue1;
	}

	public int getIntValue2() 
	{
		return intValue2;
	}

	public void setIntValue2(int intValue2) 
	{
		this.intValue2 = intValue2;
	}

	public int getIntValue3() 
	{
		return intValue3;
	}

	public void setIntValue3(int intValue3)
	{
		this.intValue3 = intValue3;
	}
	
	// 5 flag bytes followed by the three int values, 4 bytes each
	public byte[] toBytes()
	{
		// Size 17 is 5 flag bytes plus 3 × 4 int bytes.
		byte[] bytes = new byte[17];
		int index = 0;
		
		bytes[index++] = flag1;
		bytes[index++] = flag2;
		bytes[index++] = flag3;
		bytes[index++] = flag4;
		bytes[index++] = flag5;
		
		// Only the first four bytes of each converted int are copied, at indexes 5-8, 9-12 and
		// 13-16, leaving index at 17.
		byte[] intValue1Bytes = R2ClientByteUtil.a(intValue1);		
		
        bytes[index++] = intValue1Bytes[0];
        bytes[index++] = intValue1Bytes[1];
        bytes[index++] = intValue1Bytes[2];
        bytes[index++] = intValue1Bytes[3];
        
		byte[] intValue2Bytes = R2ClientByteUtil.a(intValue2);		
		
		bytes[index++] = intValue2Bytes[0];
        bytes[index++] = intValue2Bytes[1];
        bytes[index++] = intValue2Bytes[2];
        bytes[index++] = intValue2Bytes[3];
        
		byte[] intValue3Bytes = R2ClientByteUtil.a(intValue3);		

		bytes[index++] = intValue3Bytes[0];
        bytes[index++] = intValue3Bytes[1];
        bytes[index++] = intValue3Bytes[2];
        bytes[index++] = intValue3Bytes[3];

        return bytes;
	}
}
