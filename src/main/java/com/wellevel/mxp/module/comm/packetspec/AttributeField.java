package com.wellevel.mxp.module.comm.packetspec;

/**
 * Simple class for mapping an byte data as an attribute field. It represents a attribute's name, offset, 
 * and length.
 *
 */
public final class AttributeField {
	/**
	 * Name, byte offset and byte length of one field within a packet; none of the values are
	 * checked.
	 */
	private String name;
	private int offset;
	private int length;

	public AttributeField(String name, int offset, int length) {
		this.name = name;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Returns the name of attribute 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Sets the name of attribute field
	 * @param name
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the start position of attribute field 
	 * @return
	 */
	public final int getOffset() {
		return offset;
	}

	/**
	 * Set the start position of attribute field 
	 * @param offset
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Returns the length of attribute field
	 * @return
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * Sets the length of attribute field
	 * @param length
	 */
	public final void setLength(int length) {
		this.length = length;
	}
}
