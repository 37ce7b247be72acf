package com.solvador.nativeapi.push;

/**
 * <p>
 * This class is bridge interface with web client.
 * </p>
 * @see MXPPushPluginIF
 */
public interface MXPPushPluginForBridgeCallbackIF {

    /**
     * Transfer integrated execution result to web client.
     * @param result - execution result
     * @param callbackId - callback function id
     */
    void sendResult(boolean result, String callbackId);
    
}
