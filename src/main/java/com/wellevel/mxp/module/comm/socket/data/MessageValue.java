/*
 * Carries raw bytes with the charset, byte order and type strings that
 * MessageDataSetHandler.decode uses to rebuild a value. It also carries an optional list of
 * strings, all reached through getters and setters.
 */
package com.wellevel.mxp.module.comm.socket.data;

import java.util.ArrayList;

public final class MessageValue
{
	/**
	 * These fields are package-private because decode reads them directly.
	 */
	byte[] bytes = null;
	String charset = null;
	String byteOrder = null;
	String type = null;
	/**
	 * Starts as an empty list, not null; setStrings replaces the reference with the caller's list.
	 */
	private ArrayList<String> strings = new ArrayList<String>();
	private Object extra = null;


	private MessageValue(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public MessageValue()
	{

	}

	public MessageValue(byte[] bytes, String charset, String byteOrder,
			String type)
	{
		this.bytes = bytes;
		this.charset = charset;
		this.byteOrder = byteOrder;
		this.type = type;
	}

	public final ArrayList<String> getStrings()
	{
		return strings;
	}

	public final void setStrings(ArrayList<String> strings)
	{
		this.strings = strings;
	}

	public final String getByteOrder()
	{
		return byteOrder;
	}

	public final void setByteOrder(String byteOrder)
	{
		this.byteOrder = byteOrder;
	}

	public final byte[] getBytes()
	{
		return bytes;
	}

	public final void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public final String getCharset()
	{
		return charset;
	}

	public final void setCharset(String charset)
	{
		this.charset = charset;
	}

	public final String getType()
	{
		return type;
	}

	public final void setType(String type)
	{
		this.type = type;
	}

	private Object getExtra()
	{
		return extra;
	}

}
