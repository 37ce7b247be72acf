/*
 * Cordova system web view that sends key events through the native plugin handler, can swallow
 * keys while a loading indicator is shown, adds the javascript: prefix to scripts, and answers URL
 * checks from a per-thread override flag or the whitelist. MxpWebViewClient sets that flag around
 * its base URL decision so the check passes every URL during that call.
 */
package com.solvador.command;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.solvador.MXPApplication;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.command.loading.LoadingState;
import com.solvador.command.multiwebview.MultiWebviewClient;
import com.solvador.command.policy.WhiteListManager;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;

public class MXPWebView extends SystemWebView {
    private boolean active;
    private String pendingScript;
    private ZoomButtonsController zoomController;

    /**
     * Kept per thread, so a value set on one thread is invisible on another; the constructor sets
     * false only for the constructing thread.
     */
    private ThreadLocal<Boolean> interceptFlag = new ThreadLocal<Boolean>();

    public MXPWebView(Context context) {
        super(context);
        interceptFlag.set(false);
        this.getSettings().setDisplayZoomControls(false);

        this.getSettings().setAllowFileAccess(true);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean uiEnable = super.onTouchEvent(event);

        // A zoom controller, when attached, is hidden after each touch, after the base view has
        // handled the event.
        if (zoomController != null) {
            zoomController.setVisible(false);
            zoomController.getZoomControls().setVisibility(View.GONE);
        }

        return uiEnable;
    }

    public final void runJavascript(final String script) {
        // A script already carrying the javascript: scheme is sent as is, otherwise prefixed, e.g.
        // "alert(1)" becomes "javascript:alert(1)".
        if (script.startsWith("javascript:")) {
            getCordovaWebView().sendJavascript(script);
        } else {
            getCordovaWebView().sendJavascript("javascript:" + script);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While loading is active and key handling during loading is off, every key is consumed
        // before the handler or base view sees it.
        if (MxpBaseProperties.loadingEnable && !MxpBaseProperties.loadingEnableKeyHandler
                && LoadingState.isLoadingActive()) {
            return true;
        }

        MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(super.getContext());
        // The handler decides first: true lets default key handling run, false consumes the event.
        // The context must be an MXPBaseActivity for the cast.
        if (handler.onKeyDown((MXPBaseActivity) super.getContext(), keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    public final void setIntercepting(boolean intercept) {
        this.interceptFlag.set(intercept);
    }

    public final boolean isAllowedUrl(String url) {
        // Interception on this thread passes any URL; otherwise the whitelist decides.
        return this.interceptFlag.get() || WhiteListManager.getInstance().isAllowed(url);
    }

    public final MultiWebviewClient getMultiClient() {
        // Null unless the installed client is a MultiWebviewClient.
        if (viewClient instanceof MultiWebviewClient) {
            return (MultiWebviewClient) viewClient;
        }

        return null;
    }

    @Override
    public void setNetworkAvailable(boolean networkAvailable) {
        super.setNetworkAvailable(networkAvailable);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
    }

    public final SystemWebViewClient getClient() {
        return viewClient;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(super.getContext());
        if (handler.dispatchKeyEvent((MXPBaseActivity) super.getContext(), event)) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return this.viewClient;
    }
}
