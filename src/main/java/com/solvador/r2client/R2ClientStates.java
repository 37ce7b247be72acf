/*
 * Holds three one-byte state codes: idle, active and done.
 */
package com.solvador.r2client;

public final class R2ClientStates {
	private static byte stateIdle = 0x01;
	private static byte stateActive = 0x02;
	private static byte stateDone = 0x03;

}
