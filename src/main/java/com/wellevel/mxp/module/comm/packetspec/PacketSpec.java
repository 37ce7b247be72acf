/*
 * Parses a packet spec given as a JSON array of groups, where each group is an array of field
 * objects, into PacketField arrays kept in group order. Entries whose packetType is "attributes"
 * go to a shared AttributeMapper instead of becoming fields, so such an entry must carry the
 * "spec" array that AttributeMapper.load reads. hasPackets reports whether a load produced at
 * least one group.
 */
package com.wellevel.mxp.module.comm.packetspec;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wellevel.mxp.module.comm.socket.search.ByteSearch;

/**
 * packet spec
 *
 */
public final class PacketSpec {
	private ArrayList<PacketField[]> packetGroups = null;
	private AttributeMapper attributeSpec = null;
	private static String keyName = "key";
	private static String lengthName = "length";
	private static String lengthIndexRefName = "length-index-ref";
	private static String packetTypeName = "packetType";
	private static String commandName = "command";
	private static String compressedName = "compressed";
	private static String indexRefName = "index-ref";
	private static String typeName = "type";
	private static String maskName = "mask";
	// field data types
	private static String intName = "int";
	private static String charName = "char";
	private static String byteArrayName = "byte[]";
	// packet types
	private static String attributesName = "attributes";
	
	public PacketSpec() {
	}
	
	/**
	 * Loads a packet spec
	 * @param packetsFieldSpec
	 * @throws JSONException
	 */
	public final void load(JSONArray packetsFieldSpec) throws JSONException {
		// Each call starts a fresh mapper and group list, dropping whatever an earlier load built;
		// if a later entry throws, the groups finished before it stay in packetGroups.
		attributeSpec = new AttributeMapper();
		packetGroups = new ArrayList<PacketField[]>();
		int numberOfGroups = packetsFieldSpec.length();
		for (int i=0; i<numberOfGroups; i++) {
			JSONArray packetsHeader = packetsFieldSpec.getJSONArray(i);
			int packetGroupLen = packetsHeader.length();
			ArrayList<PacketField> fields = new ArrayList<PacketField>();
			for (int j=0; j<packetGroupLen; j++) {
				JSONObject field = packetsHeader.getJSONObject(j);
				String packetType = field.getString(packetTypeName);
				if (attributesName.equals(packetType)) {
					attributeSpec.load(field);
				} else {
					PacketField fName = new PacketField();
					fName.setKey( field.getString(keyName) );
					fName.setPacketType( packetType );
					// optInt yields 0 when the length is missing or not a number, so a length of 0
					// or below falls through to the length-index-ref list, and having neither is
					// an error.
					int intLen = field.optInt(lengthName);
					if (intLen > 0) {
						fName.setLength( intLen );
					} else {
						JSONArray lens = field.optJSONArray(lengthIndexRefName);
						if (lens != null) {
							int lenIndexRefsLen = lens.length();
							int[] lenRefs = new int[lenIndexRefsLen];
							for (int k=0; k<lenIndexRefsLen; k++) {
								lenRefs[k] = lens.getInt(k);
							}
							fName.setLengthIndexRefs( lenRefs );
						} else {
							// The index reported is the field's position inside its group, not the
							// group number.
							throw new JSONException("Invalid data spec [index = "+ j +"] : invalid length");
						}
					}
					JSONObject com = field.optJSONObject(compressedName);
					if (com != null) {
						// A missing index-ref or mask becomes 0 and a missing type becomes an
						// empty string; a missing command below likewise becomes empty.
						int index = com.optInt(indexRefName);
						String type = com.optString(typeName);
						int mask = com.optInt(maskName);
						fName.setCompression( new ByteSearch(index, type, mask) );
					}
					fName.setCommand( field.optString(commandName) );
					fields.add(fName);
				}
			}
			// A group made only of attributes entries still adds an empty array, and that array
			// counts toward hasPackets.
			packetGroups.add(fields.toArray(new PacketField[fields.size()]));
		}
	}
	
	/**
	 * 스펙이 만들어졌는지 여부를 반환한다.
	 * @return
	 */
	public final boolean hasPackets() { return packetGroups != null && packetGroups.size() > 0; }
}
