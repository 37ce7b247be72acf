/*
 * Reacts to load events of a multi-webview page. On a load error it either sends the page back in
 * history or redirects it to the configured error page. While tracking is on, it reports loadStart
 * and loadStop for the view's session through the MMultiWebviewManager singleton. Sessions are
 * looked up by the WebView each callback receives, so nothing is reported for a view the manager
 * does not know.
 */
package com.solvador.command.multiwebview;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.MxpWebViewClient;
import com.solvador.command.multiwebview.model.WebviewConfig;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.multiwebview.bridge.BMultiWebview;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

public final class MultiWebviewClient extends MxpWebViewClient {

    /**
     * 이벤트 전송 여부
     */
    private boolean tracking = false;
    
    private MXPBaseActivity activity2 = null;

    public MultiWebviewClient(final SystemWebViewEngine appWebViewEngine) {

        super(appWebViewEngine);
        
        // The engine must be an MXPSystemWebViewEngine, or this cast throws a ClassCastException.
        // The activity is kept to resolve the error page and to build MultiWebviewActions when a
        // load fails.
        activity2 = (MXPBaseActivity)((MXPSystemWebViewEngine)appWebViewEngine).getMxpActivity();
    }

    /**
     * Turns tracking on or off according to the argument.
     */
    public void enableTracking(boolean isAllowLifeEvent) {
        tracking = isAllowLifeEvent;
    }

    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
    	
    	// 에러시 MxpBaseProperties.errorPage로 이동한다.
        MxpBaseProperties.setErrorPage(this.activity2.getMxpBaseDelegator().checkPageExist(MxpBaseProperties.errorPage));
        
        // The stored error page has just been overwritten with the result of checkPageExist. This
        // test therefore sees the checked value, not the configured one.
        if ("".equals(MxpBaseProperties.errorPage)) { // 에러 페이지가 없으면 이전 페이지로 돌아간다.
        	view.loadDataWithBaseURL(failingUrl, "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {history.back();} </script></head><body onload='javascript:loadFinish();'></body></html>", "text/html", "utf-8", failingUrl);
        			
        	// webview 세션 종료가 되었음. webview 종료 요청 필요 함. 
    		MultiWebviewActions controller = new MultiWebviewActions(this.activity2);
    		// When no session matches the view, the page still goes back, but nothing is closed
    		// and no error reaches JavaScript.
    		AppIntentHelper aSession = MMultiWebviewManager.getInstance().findSessionByView((MXPWebView)view);
    		
    		if (aSession != null) {
    			// Closes by the session's unique id with an empty direction and a duration of -1.
    			// MALFORMED_URL then goes to the callback that the open call kept alive.
    			controller.closeWebviewOnUi(aSession.getMultiWebHolder().getUniqueId(), "", -1); // 빠르게 종료
    			aSession.getCallbackContext().error(BMultiWebview.errorJson(MMultiError.MALFORMED_URL));
    		}
			
    		return;
        }
        
        // The error page path is placed inside single quotes in the script. location.replace swaps
        // out the failed entry instead of adding one to the history.
        view.loadDataWithBaseURL(failingUrl, "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {location.replace('"+MxpBaseProperties.errorPage+"')} </script></head><body onload='javascript:loadFinish();'></body></html>", "text/html", "utf-8", failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        if (tracking) {
            MMultiWebviewManager queue = MMultiWebviewManager.getInstance();
            AppIntentHelper session = queue.findSessionByView((MXPWebView) view);
            if (session != null) {
                WebviewConfig config = session.getMultiWebHolder();
                JSONObject jsonData = MMultiWebviewManager.buildEventJson(MMultiWebviewManager.EventType.loadStart, config);
                MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.loadStart, (MXPWebView) view, jsonData);
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if (tracking) {
            MMultiWebviewManager queue = MMultiWebviewManager.getInstance();
            AppIntentHelper session = queue.findSessionByView((MXPWebView) view);
            if (session != null) {
                WebviewConfig config = session.getMultiWebHolder();
                JSONObject jsonData = MMultiWebviewManager.buildEventJson(MMultiWebviewManager.EventType.loadStop, config);
                MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.loadStop, (MXPWebView) view, jsonData);
            }
        }

        // Cleared after every finished page, even when tracking was off or no session matched.
        // Each enableTracking(true) therefore covers loads only up to the next finish.
        tracking = false;

        super.onPageFinished(view, url);
    }

}
