/*
 * A checked exception with no added members; Bnfc maps it to READERROR.
 */
package com.solvador.command.nfc;

/**
 * 	NFCVのタグ読み取りの失敗検知用例外。
 *
 */
public class NFCVException extends Exception {
	private static final long serialVersionUID = 82738491L;
}
