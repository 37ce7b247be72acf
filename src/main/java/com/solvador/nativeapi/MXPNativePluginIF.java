/*
 * Empty interface extended by the app, key, notification and menu plugin interfaces.
 */
package com.solvador.nativeapi;

public interface MXPNativePluginIF {

}
