package com.solvador.nativeapi.webview;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePluginIF;

/**
 * This interface is only used for webview. Extended plugins for webview will be implemented based on it.
 */
public interface MXPWebViewPluginIF extends MXPNativePluginIF {

    /**
     * Processing for start of page loading.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param pageUrl - currently opened page
     * @param favicon - favicon image
     * @return processing result
     */
    boolean onPageLoadingStart(MXPBaseActivity activity, WebView view, String pageUrl, Bitmap favicon);

    /**
     * Processing for finish of page loading.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param pageUrl - currently opened page
     * @return processing result
     */
    boolean onPageLoadingFinish(MXPBaseActivity activity, WebView view, String pageUrl);

    /**
     * Processing for when an arbitrary page link is clicked.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param pageUrl - currently opened page
     * @return processing result
     */
    boolean onPageLink(MXPBaseActivity activity, WebView view, String pageUrl);

    /**
     * Processing for when an arbitrary page error occurs.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param view - webview instance
     * @param errCode - error code
     * @param description - error description
     * @param failingUrl - currently loading url
     * @return processing result
     */
    boolean onPageLoadingError(MXPBaseActivity activity, WebView view, int errCode, String description, String failingUrl);

    /**
     * Processing for popup event occurs.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param popupView - generated webview instance
     * @param viewClient - webview client for webview
     * @param chromeClient - webview chrome client for webview
     * @return processing result
     */
    boolean onWebViewCreate(MXPBaseActivity activity, WebView[] popupView, WebViewClient[] viewClient, WebChromeClient[] chromeClient);

    /**
     * Processing for specific popup is closed and destroy message.
     *
     * @param activity - {@code MXPBaseActivity} instance
     * @param popupView - webview instance to be destroyed
     * @param popupUrl - last loaded url
     * @return processing result
     */
    boolean onWebViewClose(MXPBaseActivity activity, WebView popupView, String popupUrl);
}
