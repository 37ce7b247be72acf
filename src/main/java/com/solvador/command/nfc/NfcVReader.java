package com.solvador.command.nfc;

import android.nfc.tech.NfcV;

import java.io.IOException;

public final class NfcVReader {
	NfcV nfcV = null;
	byte[] tagId = null;
	byte[] blockBuffer = null;

	public NfcVReader(NfcV nfcV) {
		this.nfcV = nfcV;
	}

	public final void close() throws IOException {
		if (nfcV != null && nfcV.isConnected()) {
			nfcV.close();
		}
	}
	public final void connectAndReadId() throws IOException, ArrayIndexOutOfBoundsException {
		if (!nfcV.isConnected())
			nfcV.connect();

		tagId = nfcV.getTag().getId();
		int idLength = tagId.length;
		// Two header bytes, the tag id and one trailing byte for the block number; an 8-byte id
		// gives 11 bytes.
		int totalLength = idLength + 3;
		blockBuffer = new byte[totalLength];
		blockBuffer[0] = 0x20;// set bit 5(=1) of Flags byte "RequestFlags"
		blockBuffer[1] = 0x20;
		// Tag Id follows the two header bytes; the last byte holds the block number
		System.arraycopy(tagId, 0, blockBuffer, 2, idLength);
	}
	
	public static int getBlockSize(byte[] responseData) {
		int blockSize = -1;
		if (responseData.length > 14) {
			// Block size is responseData[13] + 1
			blockSize = responseData[13] + 1;
		}
		return blockSize;
	}
	
	public static int getBlockNumber(byte[] responseData) {
		int numberOfBlocks = -1;
		if (responseData.length > 13) {
			// Number of blocks is responseData[12] + 1
			numberOfBlocks = (responseData[12] & 0xFF) + 1;
		}
		return numberOfBlocks;
	}

	public final byte[] sendExtendedCommand() throws IOException, ArrayIndexOutOfBoundsException {
		if (blockBuffer == null)
			return null;
		int tagIdLength = tagId.length;
		byte[] getSysInfoCmd = new byte[tagIdLength + 2];

		// Set getSysInfoCmd flags
		getSysInfoCmd[0] = 0x20;
		// Get System information command byte
		getSysInfoCmd[1] = 0x2B;
		// Copy Tag Id, offset in new array to allow for flags and command bytes
		System.arraycopy(tagId, 0, getSysInfoCmd, 2, tagIdLength);
		return nfcV.transceive(getSysInfoCmd);
	}
	
	public final byte[] readBlock(int blockId, int blockSize) throws IOException, ArrayIndexOutOfBoundsException {
		byte[] responseData;
		// Only the last byte changes between reads; connectAndReadId must run first or blockBuffer
		// is null.
		blockBuffer[blockBuffer.length - 1] = (byte) blockId;
		responseData = nfcV.transceive(blockBuffer);
		byte[] fullBlock = new byte[blockSize];
		// The block is taken from the end of the response, so any leading status bytes are
		// skipped.
		System.arraycopy(responseData, responseData.length - blockSize, fullBlock, 0, blockSize);
		return fullBlock;
	}
}
