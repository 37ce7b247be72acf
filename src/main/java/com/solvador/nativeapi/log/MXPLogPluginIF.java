/*
 * Adds nothing to LogHandlerIF; it names the log plugin type.
 */
package com.solvador.nativeapi.log;

import com.solvador.log.LogHandlerIF;

public interface MXPLogPluginIF extends LogHandlerIF {

}
