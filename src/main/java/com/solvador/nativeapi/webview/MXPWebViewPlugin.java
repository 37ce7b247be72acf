/*
 * Supplies a default implementation of every MXPWebViewPluginIF callback, each returning true and
 * ignoring its arguments. A plugin for webview events extends this class and overrides only the
 * callbacks it needs; the rest keep this behaviour.
 */
package com.solvador.nativeapi.webview;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePlugin;

/**
 * This class is the base class for webview plugin implemented by user.
 * Extended plugin for webview should inherit this class.
 * @see MXPWebViewPluginIF
 */
public class MXPWebViewPlugin extends MXPNativePlugin implements MXPWebViewPluginIF {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPageLoadingStart(MXPBaseActivity activity, WebView view, String url, Bitmap favicon) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView view, String url) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPageLink(MXPBaseActivity activity, WebView view, String url) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPageLoadingError(MXPBaseActivity activity, WebView view, int errorCode, String description, String failingUrl) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] popupView, WebViewClient[] viewClient, WebChromeClient[] chromeClient) {
        // The arrays are neither read nor filled here, so their contents stay exactly as the
        // caller passed them in.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onWebViewClose(MXPBaseActivity activity, WebView view, String msg) {
        return true;
    }
}
