package com.solvador.nativeapi.webview;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePluginIF;

/**
 * This interface is only used for hybrid engine. Extended plugins for hybrid engine will be implemented based on it.
 */
public interface MXPHybridEnginePluginIF extends MXPNativePluginIF {

    /**
     * Handling for jsbridge API.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param pageUrl - currently opened page
     * @param command - command code
     * @param callbackId - callback function id
     * @param data - body data
     * @return processing result
     */
    boolean onBridgeExecute(MXPBaseActivity activity, WebView view, String pageUrl, String command, String callbackId, String data);

    /**
     * Handling for alert open request of the page.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param pageUrl - currently opened page
     * @param msg - alert content
     * @param result - dialog result
     * @return processing result
     */
    boolean onAlertExecute(MXPBaseActivity activity, WebView view, String pageUrl, String msg, JsResult result);

    /**
     * Handling for confirm open request of the page.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param pageUrl - currently opened page
     * @param msg - confirm content
     * @param result - dialog result
     * @return processing result
     */
    boolean onConfirmExecute(MXPBaseActivity activity, WebView view, String pageUrl, String msg, JsResult result);

    /**
     * Handling for prompt open request of the page.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param pageUrl - currently opened page
     * @param msg - prompt content
     * @param defaultValue - input data
     * @param result - dialog result
     * @return processing result
     */
    boolean onPromptExecute(MXPBaseActivity activity, WebView view, String pageUrl, String msg, String defaultValue, JsPromptResult result);
}
