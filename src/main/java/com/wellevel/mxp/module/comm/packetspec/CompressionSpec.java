/*
 * Holds the byte index, type name and bit mask of one compressed field as plain mutable values;
 * the constructor and setters store whatever they get, with no range or null checks.
 */
package com.wellevel.mxp.module.comm.packetspec;

/**
 * Compression 속성에 대한 스펙.
 *
 */
public final class CompressionSpec {
	private int indexRef;		// byte index
	private String type;			// byte type
	private int mask;			// bit masking values
	
	public CompressionSpec(int indexRef, String type, int mask) {
		this.indexRef = indexRef;
		this.type = type;
		this.mask = mask;
	}
	
	public final int getIndexRef() {
		return indexRef;
	}
	public final void setIndexRef(int indexRef) {
		this.indexRef = indexRef;
	}
	public final String getType() {
		return type;
	}
	public final void setType(String type) {
		this.type = type;
	}
	public final int getMask() {
		return mask;
	}
	public final void setMask(int mask) {
		this.mask = mask;
	}
}
