package com.solvador.nativeapi.webview;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePlugin;

/**
 * This class is the base class for hybrid engine plugin implemented by user.
 * Extended plugin for hybrid engine should inherit this class.
 * @see MXPHybridEnginePluginIF
 */
public class MXPHybridEnginePlugin extends MXPNativePlugin implements MXPHybridEnginePluginIF {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onBridgeExecute(MXPBaseActivity activity, WebView webView, String targetPattern, String command, String callbackId, String data) {
        // Default does nothing with the command and never answers callbackId; a subclass must
        // reply through its own bridge if the page waits for a result.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onAlertExecute(MXPBaseActivity activity, WebView webView, String pageUrl, String params, JsResult result) {
        // The JsResult is neither confirmed nor cancelled here, so a subclass handling the dialog
        // must complete it.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onConfirmExecute(MXPBaseActivity activity, WebView webView, String pageUrl, String params, JsResult result) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPromptExecute(MXPBaseActivity activity, WebView webView, String pageUrl, String params, String defaultValue, JsPromptResult result) {
        // Default leaves the JsPromptResult unanswered and ignores defaultValue.
        return true;
    }
}
