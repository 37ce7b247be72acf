/*
 * Tells the application's native plugin handler that a web view closed. It passes the host's
 * activity, the view and the URL the view holds when the runnable runs. Both close paths post it
 * on the closing view.
 */
package com.solvador.command.multiwebview;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.nativeapi.MXPNativePluginHandler;

final class WebViewCloseRunnable implements Runnable {

    private MultiWebviewActions host;
    private MXPWebView webView;

    WebViewCloseRunnable(MultiWebviewActions host, MXPWebView webView) {

        this.host = host;
        this.webView = webView;
    }

    @Override
    public final void run() {

        final MXPNativePluginHandler nativePluginHandler = MXPApplication.getNativePluginHandler(host.activity);
        MXPBaseActivity activity = host.activity;
        nativePluginHandler.onWebViewClose(activity, webView, webView.getUrl());
    }
}
