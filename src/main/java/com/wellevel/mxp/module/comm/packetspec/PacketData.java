/*
 * Groups one packet's number, its JSON form, its raw payload bytes and a list of converted values
 * as mutable fields. The only constructor is private, so only code inside this class can create
 * instances, and the getters return the stored objects themselves, so changes made through them
 * reach this instance.
 */
package com.wellevel.mxp.module.comm.packetspec;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * packet data: json, byte array, and converted data array
 *
 */
public final class PacketData {
	private int number;
	private JSONObject json;
	private byte[] payload;
	private ArrayList<Object> values;
	
	private PacketData(int number, JSONObject json, byte[] payload, ArrayList<Object> values) {
		this.number = number;
		this.json = json;
		this.payload = payload;
		this.values = values;
	}
	
	public final int getNumber() {
		return number;
	}
	public final void setNumber(int number) {
		this.number = number;
	}
	public final JSONObject getJson() {
		return json;
	}
	public final void setJson(JSONObject json) {
		this.json = json;
	}
	public final byte[] getPayload() {
		return payload;
	}
	public final void setPayload(byte[] payload) {
		this.payload = payload;
	}
	public final ArrayList<Object> getValues() {
		return values;
	}
	public final void setValues(ArrayList<Object> values) {
		this.values = values;
	}
	
	
}
