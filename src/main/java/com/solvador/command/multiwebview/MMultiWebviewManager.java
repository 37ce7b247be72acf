/*
 * Keeps one shared, ordered list of webview sessions and routes multi-webview events between them.
 * Each session pairs a WebviewConfig, which holds the unique id, URL and custom data, with its
 * MXPWebView. Sessions are looked up by that unique id or by the Android view id. List order
 * matters: moveToFront appends to the end, and findFallbackSession scans from the start. Events
 * are built as JSON by buildEventJson and delivered by calling Mxp.fireMessageEvent in the target
 * webviews through runJavascript.
 */
package com.solvador.command.multiwebview;

import android.view.View;

import com.solvador.command.MXPWebView;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.multiwebview.model.WebviewConfig;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MMultiWebviewManager {
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static MMultiWebviewManager instance = new MMultiWebviewManager();
    /**
     * Index 0 is the oldest or first-inserted session and the last element is the most recently
     * brought forward; duplicates are not prevented by addSession.
     */
    private ArrayList<AppIntentHelper> sessions = new ArrayList<>();
    private String lastWebviewId;

    public enum EventType {loadStart, loadStop, loadError, exit, recvData}

    public enum EventKey {type, strUrl, uniqueId, code, message, data, from, to, customData}

    private MMultiWebviewManager() {
    }
     
    public static MMultiWebviewManager getInstance() {
        return instance;
    }

    public void clearSessions() {
        sessions.clear();
    }

    public void addSession(AppIntentHelper session) {
        sessions.add(session);
    }

    public void insertSession(int i, AppIntentHelper session) {
        sessions.add(0, session);
    }

    /**
     * Linear search for the first session with a matching unique id; if none matches, the list is
     * left unchanged. Example: [A, B, C] with moveToFront("A") becomes [B, C, A].
     */
    public void moveToFront(String id) {
        AppIntentHelper result = null;
        // get instance
        for (AppIntentHelper session : sessions) {
            if (session.getMultiWebHolder().getUniqueId().equals(id)) {
                result = session;
                break;
            }
        }

        // Removing before re-adding keeps a single copy of the session in the list.
        if (result != null) {
            // remove instance
            sessions.remove(result);

            // add to the end
            sessions.add(result);
        }
    }

    public boolean containsSession(String id) {
        for (AppIntentHelper session : sessions) {
            if (session.getMultiWebHolder().getUniqueId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when no id matches; only the first match is removed, since findSession stops
     * at the first hit.
     */
    public boolean removeSession(String webviewId) {
        AppIntentHelper result = findSession(webviewId);
        if (result == null) return false;
        // remove instance
        return sessions.remove(result);
    }

    /**
     * Calls equals on each stored unique id, so a match needs the config's id to be non-null.
     */
    public AppIntentHelper findSession(String webviewId) {
        for (AppIntentHelper session : sessions) {
            if (session.getMultiWebHolder().getUniqueId().equals(webviewId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * find instance by MXPWebView id
     *
     * @param webView MXPWebView
     * @return instance
     */
    public AppIntentHelper findSessionByView(MXPWebView webView) {
        if (webView == null) return null;
        // match by view id
        for (AppIntentHelper session : sessions) {
            // Compares Android view ids with ==, so views whose ids were never set both report
            // View.NO_ID and match each other.
            if (session.getWebView().getId() == webView.getId()) {
                return session;
            }
        }
        return null;
    }

    /**
     * get the last visible instance before the given webview, or the first instance
     *
     * @param mxpWebView system webview
     * @return instance
     */public AppIntentHelper findFallbackSession(MXPWebView mxpWebView) {
        AppIntentHelper result = null;
        // Keeps the last visible session before the given webview. Example: [A visible, B gone, C
        // visible, D given] stops at D and returns C. If none before it is visible, index 0 is
        // returned, which may be the given webview itself.
        for (int i = 0; i < sessions.size(); i++) {
            // stop at the current instance
            if (mxpWebView != null && sessions.get(i).getWebView().getId() == mxpWebView.getId()) {
                break;
            }
            // MXPWebView need visible
            if (sessions.get(i).getWebView().getVisibility() == View.VISIBLE) {
                result = sessions.get(i);
            }
        }

        // get the first one;
        if (result == null && !sessions.isEmpty()) {
            result = sessions.get(0);
        }

        return result;
    }

    /**
     * dispatch event with eventData
     *
     * @param type      type of event
     * @param mxpWebView MXPWebView system webview
     * @param eventData data
     */
    public void dispatchEvent(EventType type, MXPWebView mxpWebView, JSONObject eventData) {
        // Load start and stop go to both the source webview and the fallback session's webview;
        // every other type goes only to the source.
        if (type == EventType.loadStart || type == EventType.loadStop) {
            // For an empty list, lastSession is null and no fallback view gets the event.
            AppIntentHelper lastSession = findFallbackSession(mxpWebView);
            MXPWebView targetView = lastSession != null ? lastSession.getWebView() : null;
            if (mxpWebView != null) {
                // The JSON text is inlined as the second argument of the JavaScript call, with
                // false as the third.
                String js = "Mxp.fireMessageEvent(\'multiWebview\', " + eventData.toString() + ", false);";
                mxpWebView.runJavascript(js);
            }
            // fire event to the last instance
            if (targetView != null) {
                String js = "Mxp.fireMessageEvent(\'multiWebview\', " + eventData.toString() + ", false);";
                targetView.runJavascript(js);
            }
        } else {
            if (mxpWebView != null) {
                String js = "Mxp.fireMessageEvent(\'multiWebview\', " + eventData.toString() + ", false);";
                mxpWebView.runJavascript(js);
            }
        }
    }

    /**
     * build json data for event
     * @param type event type
     * @param multiWebHolder instance
     * @return json data
     */
    public static JSONObject buildEventJson(EventType type, WebviewConfig multiWebHolder) {
        JSONObject eventData = new JSONObject();
        // A null config yields an empty object with no type key.
        if (multiWebHolder == null) {
            return eventData;
        }
        try {
            eventData.put(EventKey.type.name(), type.name());
            // For loadError, code and message both carry the event type name, and the uniqueId and
            // URL are left out.
            if (type == EventType.loadError) {
                eventData.put(MMultiWebviewManager.EventKey.code.name(), type.name());
                eventData.put(MMultiWebviewManager.EventKey.message.name(), type.name());
            } else {
                eventData.put(EventKey.uniqueId.name(), multiWebHolder.getUniqueId());
                eventData.put(EventKey.strUrl.name(), multiWebHolder.getUrl());
                // Custom data is added only for load start or stop and only when it is non-empty.
                if ((type == EventType.loadStart || type == EventType.loadStop) && multiWebHolder.getCustomData() != null && multiWebHolder.getCustomData().length() > 0) {
                    eventData.put(EventKey.customData.name(), multiWebHolder.getCustomData());
                }
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("MMultiWebviewManager", e);
            // After a failure the type is overwritten with loadError; any keys already put stay in
            // the object.
            try {
                eventData.put(EventKey.type.name(), EventType.loadError.name());
            } catch (JSONException e1) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("MMultiWebviewManager", e1);
            }
        }
        return eventData;
    }

    private int sessionCount() {
        return sessions.size();
    }

    /**
     * Builds a new list on each call, in session order; getWebviewIds below does the same with
     * unique ids.
     */
    public ArrayList<MXPWebView> getWebviews() {
        ArrayList<MXPWebView> results = new ArrayList<>();
        for (AppIntentHelper session : sessions) {
            results.add(session.getWebView());
        }
        return results;
    }

    public ArrayList<String> getWebviewIds() {
        ArrayList<String> results = new ArrayList<>();
        for (AppIntentHelper session : sessions) {
            results.add(session.getMultiWebHolder().getUniqueId());
        }
        return results;
    }
}
