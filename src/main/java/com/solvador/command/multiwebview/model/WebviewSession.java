/*
 * Pairs one webview's config with its MXPWebView and carries an optional icon and JavaScript
 * callback, both null until their setters run. Config and webview have no setters and stay as
 * constructed.
 */
package com.solvador.command.multiwebview.model;

import android.graphics.drawable.Drawable;

import com.solvador.command.MXPWebView;

import org.apache.cordova.CallbackContext;

/**
 * 멀티웹뷰 sub webview를 관리하기 위한 객체 프록시
 */
public final class WebviewSession {

    /**
     * 웹뷰 설정정보
     */
    private WebviewConfig config;

    /**
     * 웹뷰 객체
     */
    private MXPWebView webView;

    /**
     * 웹뷰 아이콘
     */
    private Drawable icon;

    /**
     * 콜백
     */
    private CallbackContext callbackContext;

    /**
     * Neither argument is checked; a null config or webview is stored as given.
     */
    public WebviewSession(WebviewConfig config, MXPWebView webView) {
        this.icon = null;
        this.callbackContext = null;
        this.config = config;
        this.webView = webView;
    }

    public WebviewConfig getConfig() {
        return config;
    }

    public MXPWebView getWebView() {
        return webView;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public CallbackContext getCallbackContext() {
        return this.callbackContext;
    }
}
