/*
 * Holds one-byte command codes as private static fields, grouped as handshake, file send, info
 * request and response, cancel and finish.
 */
package com.solvador.r2client;

public class R2ClientCommands {
	
	private static byte helloCommand = (byte) (0x01); 
	private static byte ackCommand = (byte) (0x02);

	/**
	 * Codes of 0x80 and above wrap when cast to Java's signed byte, so 0xC0 is stored as -64, as
	 * the trailing comments show.
	 */
	private static byte sendFileCommand = (byte) (0xC0);  //-64
	private static byte sendDataCommand = (byte) (0xC1);	//-63
	private static byte sendEndCommand = (byte) (0xC2);		//-62

	private static byte requestInfoCommand = (byte)(0x21); //33
	private static byte responseInfoCommand = (byte)(0x22); //34
	private static byte infoCommandD = (byte)(0x31); //49
	private static byte infoCommandE = (byte)(0x32); //50
	private static byte infoCommandF = (byte)(0x33); //51
	private static byte infoCommandG = (byte)(0x34); //52
	
	private static byte cancelCommand = (byte)(0x41); //65
	private static byte finishCommand = (byte)(0x51); //81

	
}
