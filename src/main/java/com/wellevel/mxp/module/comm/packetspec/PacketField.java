/*
 * Describes one non-attribute field of a packet group as PacketSpec.load fills it: its key and
 * packet type, either a fixed length or a list of length index references, an optional ByteSearch
 * built from the compression settings, and a command string.
 */
package com.wellevel.mxp.module.comm.packetspec;

import com.wellevel.mxp.module.comm.socket.search.ByteSearch;

/**
 * packet field spec
 *
 */
public final class PacketField {
	private String key;
	private String packetType;
	private int length;
	/**
	 * PacketSpec.load sets this only when the fixed length is missing or not positive, and
	 * otherwise leaves it null.
	 */
	private int[] lengthIndexRefs;
	private ByteSearch compression;					// compression
	private String command;
	
	private String getKey() {
		return key;
	}
	public final void setKey(String key) {
		this.key = key;
	}
	private int getLength() {
		return length;
	}
	public final void setLength(int length) {
		this.length = length;
	}
	private String getPacketType() {
		return packetType;
	}
	public final void setPacketType(String packetType) {
		this.packetType = packetType;
	}
	private String getCommand() {
		return command;
	}
	public final void setCommand(String command) {
		this.command = command;
	}
	private int[] getLengthIndexRefs() {
		return lengthIndexRefs;
	}
	public final void setLengthIndexRefs(int[] lengthIndexRefs) {
		this.lengthIndexRefs = lengthIndexRefs;
	}
	private ByteSearch getCompression() {
		return compression;
	}
	public final void setCompression(ByteSearch compression) {
		this.compression = compression;
	}
}
