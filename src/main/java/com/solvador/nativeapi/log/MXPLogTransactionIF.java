/*
 * Contract to start and end a transaction log, and return it as text.
 */
package com.solvador.nativeapi.log;

public interface MXPLogTransactionIF {

	boolean endTransactionLog();
	boolean startTransactionLog();
	
	String getTrasactionLog();
	
}
