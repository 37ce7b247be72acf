/*
 * Callbacks a log sink implements: init, per-message write with severity, close.
 */
package com.solvador.log;

import com.solvador.nativeapi.MXPNativePluginIF;

public interface LogHandlerIF extends MXPNativePluginIF {
    boolean onLogInit();
    boolean onLogMessageWrite(String message, String severity);
    boolean onLogClose();
}
