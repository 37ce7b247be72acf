/*
 * Manages extra Cordova web views stacked in the activity's root layout. Each view is tracked as a
 * session in the MMultiWebviewManager singleton, keyed by a unique id or tag. The public entry
 * points move their work onto the UI thread and then do one of four things: create a view
 * (visible, or hidden at the back), reopen an existing one, or show, hide or close one. Each time
 * they build an MMultiWebviewControler, which finishes the change either at once or as the
 * listener of a slide animation. Before a change, a snapshot of the root layout is stored on a
 * related session and reused as the root background, so the screen behind a moving view stays
 * painted. Data events can also be sent to one session or broadcast to all of them.
 */
package com.solvador.command.multiwebview;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.MxpChromeClient;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.multiwebview.model.WebviewConfig;
import com.solvador.command.plugin.JsDialogPlugin;
import com.solvador.command.plugin.WebViewPagePlugin;
import com.solvador.log.LogUtil;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.util.ArrayList;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound to one activity. Every view change must run on that activity's UI thread. The ...OnUi
 * methods, openOrShowWebview and the data methods post themselves there. closeWebview, showWebview
 * and hideWebview touch views directly, so their callers must already be on that thread.
 */
public final class MultiWebviewActions {

    private String pendingTag;

    /**
     * Package-private so that WebViewCloseRunnable can reach the activity through its host
     * reference.
     */
    MXPBaseActivity activity;

    public MultiWebviewActions (MXPBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Webviewを開く、または既存のWebviewを開き直す
     */
    public final void openOrShowWebview(final WebviewConfig config, CallbackContext callbackContext) {

        // The session lookup runs inside the posted runnable, so the choice between reopening and
        // creating is made when the runnable runs, not when this method is called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // A session already registered under the config's unique id is reused instead of
                // duplicated, and the new callback context is moved onto it.
                if (MMultiWebviewManager.getInstance().containsSession(config.getUniqueId())) {
                    // 同じコンテキストのWebViewが開かれている場合
                    openExistingWebview(config, callbackContext);
                } else {
                    // The hidden path takes no callback context, so callbackContext is not stored
                    // for a hidden creation.
                    if (config.isHide()) {
                        // 非表示で作成する
                        createHiddenWebview(config);
                    } else {
                        // 表示して作成する
                        createWebview(config, callbackContext);
                    }
                }
            }
        });
    }

    /**
     * nativeコンテキストからのwebviewクローズ
     */
    public final void closeWebviewOnUi(final String tag, final String animationType, final int duration) {
        // Runs the same steps as closeWebview, wrapped in a UI-thread runnable; a change to one of
        // the two should be made in the other as well.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (MMultiWebviewManager.getInstance().containsSession(tag)) {

                    MXPWebView base = MMultiWebviewManager.getInstance().findSession(tag).getWebView();
                    // A null animation selects the immediate-close branch below. The true flag
                    // matches hideWebview, while the create, open and show paths pass false.
                    Animation animation = AndroidXmlParser.loadSlideAnimation(activity, animationType, duration, true);
                    // The snapshot and the scroll offset come from this fallback session's view,
                    // not from the view being closed.
                    AppIntentHelper contextHelper =  MMultiWebviewManager.getInstance().findFallbackSession(base);
                    final MXPWebView appView = contextHelper.getWebView();
                    // アニメーションタイプの指定
                    MMultiWebviewControler multiWebviewControler = new MMultiWebviewControler(activity);
                    multiWebviewControler.setAnimationType(MMultiWebviewControler.AnimationType.close);
                    multiWebviewControler.setAnimatedView(base);
                    multiWebviewControler.setWebviewId(tag);

                    // Queued on the closing view, not run inline, so native plugins hear of the
                    // close only after this runnable returns.
                    base.post(new WebViewCloseRunnable(MultiWebviewActions.this, base));

                    // There are three outcomes. With no animation, the close finishes at once, and
                    // the fallback view is set only when the closing view is the activity's app
                    // view. With an animation and an app view, a snapshot layer slides out instead
                    // of the web view. With an animation but another view, the close finishes at
                    // once with no animation.
                    if (animation == null) {
                        // アニメーションない場合
                        if (isAppView(base)) {
                            // 親ウインドウが存在する場合
                            multiWebviewControler.setAppWebView(appView);
                        }
                        multiWebviewControler.handleClose();
                    } else if (isAppView(base)) {
                        multiWebviewControler.setAppWebView(appView);

                        // Taken before the view is removed, so the image still shows the page
                        // being closed. It becomes both the fallback session's icon and the
                        // background of the sliding layer.
                        Drawable drawable = AndroidXmlParser.createRootSnapshot(activity);
                        activity.getRootLayout().removeView(base);
                        activity.getRootLayout().invalidate();
                        contextHelper.setIcon(drawable);

                        // アニメーション用のレイヤー
                        final FrameLayout frameLayout = new FrameLayout(activity);
                        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        // 親画面のスクロール位置に合わせる
                        final float defaultY = appView.getScrollY();

                        // 背景はアプリ画面の取得
                        frameLayout.setTranslationY(defaultY);
                        // The layer is added at index 0 of the fallback web view and shifted down
                        // by its vertical scroll. The snapshot then lines up with the visible area
                        // rather than the top of the page; for example, a scrollY of 300 moves the
                        // layer down 300 pixels.
                        frameLayout.setLayoutParams(layoutParams);
                        frameLayout.setBackground(drawable);
                        appView.addView(frameLayout, 0);
                        // From here on, the controller animates the snapshot layer; the real web
                        // view is already out of the root layout.
                        multiWebviewControler.setAnimatedView(frameLayout);
                        animation.setAnimationListener(multiWebviewControler);
                        // While the layer animates, drag moves on the fallback view are consumed;
                        // taps and other actions still reach it.
                        appView.setOnTouchListener(new TouchBlockListener(MultiWebviewActions.this));
                        // The animation is started 50 ms later, on the fallback view's queue,
                        // after the layer has been added above.
                        appView.postDelayed(new StartAnimationRunnable(MultiWebviewActions.this, frameLayout, animation), 50);
                    } else {
                        multiWebviewControler.handleClose();
                    }
                }
            }
        });

    }

    /**
     * UIスレッドでWebviewを表示する
     */
    public final void showWebviewOnUi(final String tag, final String animationType, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                showWebview(tag, animationType, duration);
            }
        });
    }

    /**
     * UIスレッドでWebviewを非表示にする
     */
    public final void hideWebviewOnUi(final String tag, final String animationType, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                hideWebview(tag, animationType, duration);
            }
        });
    }


    /**
     * Webviewを新規作成します。
     * 既にWebviewが存在しているので、同じレイヤー上に重ねるのみの実装です。
     *
     * @param config
     */
    private void createWebview(final WebviewConfig config, CallbackContext callbackContext) {
        // Each call builds a fresh Cordova web view through the activity. Initialisation runs only
        // when the new view reports it is not initialised yet.
        CordovaWebView cordovaWebView = activity.makeWebView();
        activity.createViews(cordovaWebView);

        if (!cordovaWebView.isInitialized()) {
            activity.cordovaWebviewInit(cordovaWebView);
        }

        // New dialog and page plugin instances are created and registered with the application's
        // native plugin handler on every creation.
        JsDialogPlugin jsDialogPlugin = new JsDialogPlugin();
        jsDialogPlugin.setContext(activity);
        WebViewPagePlugin webViewPagePlugin = new WebViewPagePlugin();
        webViewPagePlugin.setContext(activity);

        // プラグインを登録する
        MXPApplication.getNativePluginHandler(activity).addJsPlugin(jsDialogPlugin);
        MXPApplication.getNativePluginHandler(activity).addWebviewPlugin(webViewPagePlugin);

        // Single-element arrays, because onWebViewCreate below takes parallel arrays of views,
        // view clients and chrome clients; index 0 of each array belongs together.
        WebView[] subWebs = new WebView[]{(MXPWebView) cordovaWebView.getView()};
        WebViewClient[] webViewClients = new WebViewClient[]{new MultiWebviewClient((MXPSystemWebViewEngine) cordovaWebView.getEngine())};
        WebChromeClient[] webChromeClients = new WebChromeClient[]{new MxpChromeClient((MXPSystemWebViewEngine) cordovaWebView.getEngine())};

        subWebs[0].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A unique id lets isAppView and isTopView tell views apart by id alone.
        subWebs[0].setId(findFreeViewId());
        subWebs[0].setWebViewClient(webViewClients[0]);
        subWebs[0].setWebChromeClient(webChromeClients[0]);
        // Plugins are notified only after the view's clients and layout are set, so they receive
        // the clients the view actually uses.
        MXPApplication.getNativePluginHandler(activity).onWebViewCreate(activity, subWebs, webViewClients, webChromeClients);

        // セッションを追加
        AppIntentHelper webSession = new AppIntentHelper(config, (MXPWebView) subWebs[0]);
        // The session keeps the caller's callback context, so later events for this view can
        // answer that same caller.
        webSession.setCallbackContext(callbackContext);
        MMultiWebviewManager.getInstance().addSession(webSession);

        // The session found as this view's fallback gets a snapshot of the screen as it is now;
        // that image becomes the root background below while the new view covers the screen.
        final AppIntentHelper contextHelper = MMultiWebviewManager.getInstance().findFallbackSession((MXPWebView) subWebs[0]);
        contextHelper.setIcon(AndroidXmlParser.createRootSnapshot(activity));

        // The configured URL is passed through changePagePath before loading, here and in every
        // other load path.
        String url = MxpBaseProperties.changePagePath(config.getUrl());

        MultiWebviewClient multiWebviewClient = (MultiWebviewClient) webViewClients[0];
        multiWebviewClient.enableTracking(true);

        // Extra request headers are sent only when parsing yields a non-empty map. A null or empty
        // result falls back to a plain load.
        Map<String, String> parsedHeaders = HttpUtil.parseHeaderValue("MMultiWebview", config.getReqHeaderValues());
        if (parsedHeaders != null && parsedHeaders.size() > 0) {
            subWebs[0].loadUrl(url, parsedHeaders);
        }  else {
            subWebs[0].loadUrl(url);
        }

        // ルートビュー背景のセット
        setRootBackground(contextHelper.getIcon());

        // レイヤーの一番上に立ち上げる
        activity.getRootLayout().addView(subWebs[0], 0);

        // Uses the false flag, the same one the open and show paths pass.
        Animation animation = AndroidXmlParser.loadSlideAnimation(activity, config.getTransitionDirection(), config.getTransitionDuration(), false);

        MMultiWebviewControler multiWebviewControler = new MMultiWebviewControler(activity);
        multiWebviewControler.setAnimationType(MMultiWebviewControler.AnimationType.createWebview);
        multiWebviewControler.setAppWebView(activity.getAppView());
        // With no animation, the controller finishes creation at once; otherwise it finishes when
        // the animation calls it back as listener.
        if (animation == null) {
            // アニメーションなしの場合
            multiWebviewControler.handleCreate();
        } else {
            animation.setAnimationListener(multiWebviewControler);
            subWebs[0].startAnimation(animation);
        }
    }

    /**
     * Webviewを新規作成します。
     * 上位レイヤーに作成しますが、非表示で作成します。
     *
     * @param config
     */
    private void createHiddenWebview(final WebviewConfig config) {
        CordovaWebView cordovaWebView = activity.makeWebView();
        // The current app view is read before createViews and set back with setCurrentAppView
        // below, so building the hidden view leaves the activity's current app view unchanged.
        MXPWebView appView = activity.getAppView();
        activity.createViews(cordovaWebView);

        if (!cordovaWebView.isInitialized()) {
            activity.cordovaWebviewInit(cordovaWebView);
        }

        JsDialogPlugin jsDialogPlugin = new JsDialogPlugin();
        jsDialogPlugin.setContext(activity);
        WebViewPagePlugin webViewPagePlugin = new WebViewPagePlugin();
        webViewPagePlugin.setContext(activity);

        // プラグインを登録する
        MXPApplication.getNativePluginHandler(activity).addJsPlugin(jsDialogPlugin);
        MXPApplication.getNativePluginHandler(activity).addWebviewPlugin(webViewPagePlugin);

        WebView[] subWebs = new WebView[]{(MXPWebView) cordovaWebView.getView()};
        WebViewClient[] webViewClients = new WebViewClient[]{new MultiWebviewClient((MXPSystemWebViewEngine) cordovaWebView.getEngine())};
        WebChromeClient[] webChromeClients = new WebChromeClient[]{new MxpChromeClient((MXPSystemWebViewEngine) cordovaWebView.getEngine())};

        subWebs[0].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subWebs[0].setId(findFreeViewId());
        subWebs[0].setWebViewClient(webViewClients[0]);
        subWebs[0].setWebChromeClient(webChromeClients[0]);
        // GONE, so the view takes no space and is not drawn until showWebview, or a reopen through
        // openOrShowWebview, makes it visible.
        subWebs[0].setVisibility(View.GONE);
        MXPApplication.getNativePluginHandler(activity).onWebViewCreate(activity, subWebs, webViewClients, webChromeClients);

        // Restores the app view read above, after the plugin handler has seen the new view.
        activity.setCurrentAppView(appView);

        // セッションを追加
        AppIntentHelper webSession = new AppIntentHelper(config, (MXPWebView) subWebs[0]);
        // 一番奥に入れる
        MMultiWebviewManager.getInstance().insertSession(0, webSession);

        String url = MxpBaseProperties.changePagePath(config.getUrl());

        // Unlike createWebview, no snapshot, root background, controller or animation is set up
        // here; the page only starts loading while the view stays hidden.
        MultiWebviewClient multiWebviewClient = (MultiWebviewClient) webViewClients[0];
        multiWebviewClient.enableTracking(true);

        Map<String, String> parsedHeaders = HttpUtil.parseHeaderValue("MMultiWebview", config.getReqHeaderValues());
        if (parsedHeaders != null && parsedHeaders.size() > 0) {
            subWebs[0].loadUrl(url, parsedHeaders);
        }  else {
            subWebs[0].loadUrl(url);
        }

        // ルートレイアウトに追加する
        activity.getRootLayout().addView(subWebs[0]);
    }

    /**
     * 指定したidのWeb要素を開き直す
     *
     * @param config
     */
    private void openExistingWebview(WebviewConfig config, CallbackContext callbackContext) {
        // The caller has already checked containsSession for this id, so the lookup is expected to
        // find the session. The new callback context replaces any earlier one.
        AppIntentHelper contextHelper = MMultiWebviewManager.getInstance().findSession(config.getUniqueId());
        contextHelper.setCallbackContext(callbackContext);

        MXPWebView webView = contextHelper.getWebView();

        // The debug touch listener is attached only when the debuggable flag is set and a client
        // manager exists.
        if (R2DeviceEngineStatus.isDebuggable && R2DeviceEngineStatus.getR2ClientManager() != null) {
            R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(webView);
        }

        // 親画面チェック用
        final AppIntentHelper fallbackHelper = MMultiWebviewManager.getInstance().findFallbackSession(webView);
        // Refreshes the fallback session's snapshot before this view moves in front; the animated
        // branch below uses it as the root background.
        fallbackHelper.setIcon(AndroidXmlParser.createRootSnapshot(activity));

        // view要素を表示する
        webView.setVisibility(View.VISIBLE);

        Animation animation = AndroidXmlParser.loadSlideAnimation(activity, config.getTransitionDirection(), config.getTransitionDuration(), false);

        // Removing the view from its current parent and re-adding it at index 0 of the root layout
        // puts it at the position that isTopView checks.
        ViewGroup currentScreen = ((ViewGroup) webView.getParent());

        // Viewの親を剥がす
        currentScreen.removeView(webView);

        // Moves input focus to the reopened view before it is placed again.
        webView.requestFocusFromTouch();

        // Viewの親を再度ルート画面にセットする
        activity.getRootLayout().addView(webView, 0);

        // The reopened view itself is the controller's app web view, whereas close and hide pass
        // the fallback view.
        MMultiWebviewControler multiWebviewControler = new MMultiWebviewControler(activity);
        multiWebviewControler.setAppWebView(webView);
        multiWebviewControler.setAnimationType(MMultiWebviewControler.AnimationType.openWebview);
        multiWebviewControler.setWebviewId(config.getUniqueId());

        String url = "";

        // 設定に応じてキャッシュのクリアやリロードを行う
        if (config != null) {

            // cacheをクリアする（ディスクのファイルは除く）
            if (config.isClearCache()) {
                // false clears only the in-memory cache and keeps cache files on disk.
                webView.clearCache(false);
            }

            // cacheをクリアする（ディスクのファイルも含む）
            if (config.isClearSessionCache()) {
                // true also deletes the disk cache files. When both flags are set, both calls run,
                // and this second one covers the first.
                webView.clearCache(true);
            }

            // リロードする
            if (config.isRefresh()) {
                // A reload happens only when refresh is set and the URL is non-empty; an empty URL
                // keeps the current page and leaves tracking as it was.
                if (!"".equals(config.getUrl())) {
                    url = MxpBaseProperties.changePagePath(config.getUrl());
                    Map<String, String> parsedHeaders = HttpUtil.parseHeaderValue("MMultiWebview", config.getReqHeaderValues());

                    if (parsedHeaders != null && parsedHeaders.size() > 0) {
                        webView.loadUrl(url, parsedHeaders);
                    }  else {
                        webView.loadUrl(url);
                    }

                    // Tracking is turned on again only after a reload, and only if the view has a
                    // multi-web client.
                    if (webView.getMultiClient() != null) {
                        webView.getMultiClient().enableTracking(true);
                    }
                }
            }

            // カスタムデータをセットする
            if (config.getCustomData().length() > 0 && webView != null) {
                AppIntentHelper currentContextHelper = MMultiWebviewManager.getInstance().findSessionByView(webView);
                if (currentContextHelper != null && currentContextHelper.getMultiWebHolder() != null) {
                    currentContextHelper.getMultiWebHolder().setCustomData(config.getCustomData());
                }
            }
        }

        // With no animation, the open finishes at once and the root background stays unchanged.
        // The animated branch first paints the fallback snapshot behind the view.
        if (animation == null) {
            // アニメーションなしの場合
            multiWebviewControler.handleOpen();
        } else {
            setRootBackground(fallbackHelper.getIcon());
            animation.setAnimationListener(multiWebviewControler);
            webView.startAnimation(animation);
        }
    }
    /**
     * nativeコンテキストからのwebviewクローズ
     */
    public final void closeWebview(final String tag, final String animationType, final int duration) {

        // An unknown tag does nothing: no plugin notice, no controller.
        if (MMultiWebviewManager.getInstance().containsSession(tag)) {
            // Must run on the UI thread, because the branches below remove views, add views and
            // start animations directly.
            MXPWebView webView = MMultiWebviewManager.getInstance().findSession(tag).getWebView();
            Animation animation = AndroidXmlParser.loadSlideAnimation(activity, animationType, duration, true);
            // The fallback session supplies the view that is revealed and that hosts the snapshot
            // layer during the slide.
            AppIntentHelper contextHelper =  MMultiWebviewManager.getInstance().findFallbackSession(webView);
            final MXPWebView appView = contextHelper.getWebView();
            // アニメーションタイプの指定
            MMultiWebviewControler multiWebviewControler = new MMultiWebviewControler(activity);
            multiWebviewControler.setAnimationType(MMultiWebviewControler.AnimationType.close);
            multiWebviewControler.setAnimatedView(webView);
            multiWebviewControler.setWebviewId(tag);

            // Posted on the closing view for the same reason as in closeWebviewOnUi: plugins hear
            // of the close after this method returns.
            webView.post(new WebViewCloseRunnable(this, webView));

            // Same three outcomes as in closeWebviewOnUi: an immediate close, a slide of a
            // snapshot layer when the view is the app view, or an immediate close for any other
            // view.
            if (animation == null) {
                // アニメーションない場合
                if (isAppView(webView)) {
                    // 親ウインドウが存在する場合
                    multiWebviewControler.setAppWebView(appView);
                }
                multiWebviewControler.handleClose();
            } else if (isAppView(webView)) {
                multiWebviewControler.setAppWebView(appView);

                // Snapshot first, then removal, so the image still shows the closing page when the
                // layer slides out.
                Drawable drawable = AndroidXmlParser.createRootSnapshot(activity);
                activity.getRootLayout().removeView(webView);
                activity.getRootLayout().invalidate();
                contextHelper.setIcon(drawable);

                // アニメーション用のレイヤー
                final FrameLayout frameLayout = new FrameLayout(activity);
                ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // 親画面のスクロール位置に合わせる
                final float defaultY = appView.getScrollY();

                // 背景はアプリ画面の取得
                frameLayout.setTranslationY(defaultY);
                frameLayout.setLayoutParams(layoutParams);
                frameLayout.setBackground(drawable);
                appView.addView(frameLayout, 0);
                multiWebviewControler.setAnimatedView(frameLayout);
                animation.setAnimationListener(multiWebviewControler);
                appView.setOnTouchListener(new TouchBlockListener(this));
                // The 50 ms delay runs on the fallback view's queue; the layer is already attached
                // when the animation starts.
                appView.postDelayed(new StartAnimationRunnable(this, frameLayout, animation), 50);
            } else {
                multiWebviewControler.handleClose();
            }
        }
    }

    /**
     * 指定したWebviewを表示する
     *
     * @param tag
     * @param animationTypeStr
     * @param duration
     */
    public final void showWebview(final String tag, final String animationTypeStr, final int duration) {

        // An unknown tag does nothing.
        if (MMultiWebviewManager.getInstance().containsSession(tag)) {
            AppIntentHelper currentContextHelper = MMultiWebviewManager.getInstance().findSession(tag);
            // The snapshot goes to the session of the activity's current app view, not to a
            // fallback session as in the other paths.
            AppIntentHelper contextHelper = MMultiWebviewManager.getInstance().findSessionByView(activity.getAppView());
            contextHelper.setIcon(AndroidXmlParser.createRootSnapshot(activity));

            MXPWebView currentWebiew = currentContextHelper.getWebView();
            Animation animation = AndroidXmlParser.loadSlideAnimation(activity, animationTypeStr, duration, false);

            MMultiWebviewControler multiWebviewControler = new MMultiWebviewControler(activity);
            multiWebviewControler.setAnimationType(MMultiWebviewControler.AnimationType.show);
            // The view being shown starts as the controller's app web view. The branches below
            // clear it when the view is not at index 0.
            multiWebviewControler.setAppWebView(currentWebiew);
            multiWebviewControler.setWebviewId(tag);

            // Made visible before any branch, so the view becomes visible in every case, even when
            // it is not on top.
            currentWebiew.setVisibility(View.VISIBLE);

            // Only a view at index 0 of the root layout gets the snapshot background, and the
            // animation when one exists. Any other view is shown at once, and the controller gets
            // a null app web view.
            if (animation == null) {
                // アニメーションなしの場合
                if (isTopView(currentWebiew)) {
                    setRootBackground(contextHelper.getIcon());
                } else {
                    multiWebviewControler.setAppWebView(null);
                }
                multiWebviewControler.handleShow();
            } else {
                // 一番上の場合のみアニメーションを実行する
                if (isTopView(currentWebiew)) {
                    setRootBackground(contextHelper.getIcon());
                    if (currentWebiew != null) {
                        animation.setAnimationListener(multiWebviewControler);
                        currentWebiew.startAnimation(animation);
                    }
                } else {
                    multiWebviewControler.setAppWebView(null);
                    multiWebviewControler.handleShow();
                }
            }
        }
    }


    /**
     * Compares only view ids, which works because each created view gets a distinct id from
     * findFreeViewId.
     */
    public final boolean isAppView(MXPWebView mxpWebView) {
        return activity.getAppView().getId() == mxpWebView.getId();
    }

    /**
     * Treats child index 0 of the root layout as the topmost view, the index where createWebview
     * and openExistingWebview insert views.
     */
    private boolean isTopView(MXPWebView mxpWebView) {
        // 最前面にあるwebViewの取得
        View topView = activity.getRootLayout().getChildAt(0);
        int topId = topView.getId();
        return topId == mxpWebView.getId();
    }

    /**
     * 指定したWebviewを非表示にする
     */
    public final void hideWebview(final String tag, final String animationTypeStr, final int duration) {

        // An unknown tag does nothing.
        if (MMultiWebviewManager.getInstance().containsSession(tag)) {
            MXPWebView currentWebiew = MMultiWebviewManager.getInstance().findSession(tag).getWebView();
            // true selects the same kind of slide as the close paths; a null result means an
            // immediate hide.
            Animation animation = AndroidXmlParser.loadSlideAnimation(activity, animationTypeStr, duration, true);
                // アニメーションタイプの指定
            AppIntentHelper contextHelper = MMultiWebviewManager.getInstance().findFallbackSession(currentWebiew);
            final MXPWebView appView = contextHelper.getWebView();
            MMultiWebviewControler multiWebviewControler = new MMultiWebviewControler(activity);
            multiWebviewControler.setAnimationType(MMultiWebviewControler.AnimationType.hide);
            multiWebviewControler.setAnimatedView(currentWebiew);
            multiWebviewControler.setWebviewId(tag);

            // Three outcomes, as in closeWebview. With no animation, the app view's own session
            // gets a fresh snapshot and the root background becomes the fallback icon. With an
            // animation and the app view, a snapshot layer slides instead. With an animation but
            // any other view, the hide finishes at once.
            if (animation == null) {
                // アニメーションない場合

                if (isAppView(currentWebiew)) {
                    AppIntentHelper contextHelper2 = MMultiWebviewManager.getInstance().findSessionByView(currentWebiew);
                    if (contextHelper2 != null) {
                        contextHelper2.setIcon(AndroidXmlParser.createRootSnapshot(activity));
                        // 親ウインドウが存在する場合
                        multiWebviewControler.setAppWebView(appView);
                        setRootBackground(contextHelper.getIcon());
                    }
                }
                multiWebviewControler.handleHide();
            } else if(isAppView(currentWebiew)) {
                AppIntentHelper contextHelper2 = MMultiWebviewManager.getInstance().findSessionByView(currentWebiew);

                // Taken while the view is still visible, so the layer shows the page being hidden.
                Drawable drawable = AndroidXmlParser.createRootSnapshot(activity);
                contextHelper2.setIcon(drawable);

                // アニメーション用のレイヤー
                final FrameLayout frameLayout = new FrameLayout(activity);
                ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // 親画面のスクロール位置に合わせる
                final float defaultY = appView.getScrollY();
                // 背景はアプリ画面の取得
                frameLayout.setTranslationY(defaultY);
                frameLayout.setLayoutParams(layoutParams);
                frameLayout.setBackground(drawable);
                // The real view is hidden at once and the snapshot layer animates in its place;
                // unlike close, the view stays in the root layout.
                currentWebiew.setVisibility(View.GONE);
                appView.addView(frameLayout, 0);
                // Same rule as TouchBlockListener, written inline: drag moves are consumed during
                // the slide, all other actions pass through.
                appView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        return event.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
                multiWebviewControler.setAnimatedView(frameLayout);
                multiWebviewControler.setAppWebView(appView);
                animation.setAnimationListener(multiWebviewControler);
                // Started at once, not after the 50 ms delay used by the close paths.
                frameLayout.startAnimation(animation);
            } else {
                multiWebviewControler.handleHide();
            }
        }
    }


    /**
     * 指定したWebviewにデータを送信します。
     *
     * @param from
     * @param to
     * @param jsonData
     */
    public final void dispatchDataToWebview(final String from, final String to, final JSONObject jsonData) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The event object carries four keys: the recvData event type, the sender, the
                    // target id and the payload.
                    JSONObject recvJson = new JSONObject();
                    recvJson.put(MMultiWebviewManager.EventKey.type.name(), MMultiWebviewManager.EventType.recvData.name());
                    recvJson.put(MMultiWebviewManager.EventKey.from.name(), from);
                    recvJson.put(MMultiWebviewManager.EventKey.to.name(), to);
                    recvJson.put(MMultiWebviewManager.EventKey.data.name(), jsonData);
                    // Nothing is sent if no session matches the target id. Only JSONException is
                    // caught here.
                    AppIntentHelper targetSession = MMultiWebviewManager.getInstance().findSession(to);
                    if (targetSession == null) {
                        return;
                    }
                    // The lookup and the send run on the UI thread; only a JSONException is
                    // caught, and it is reported and logged.
                    MXPWebView targetWebView = targetSession.getWebView();
                    // Only the session registered under the target id receives the event.
                    MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.recvData, targetWebView, recvJson);
                } catch (JSONException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("MMultiWebview", e);
                }
            }
        });
    }

    /**
     * 全てのWebviewにデータを送信します。
     *
     * @param from 送信元
     * @param jsonData 送信したいデータ
     */
    public final void broadcastData(final String from, final JSONObject jsonData) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Same shape as the targeted event, but with no "to" key.
                    JSONObject recvJson = new JSONObject();
                    recvJson.put(MMultiWebviewManager.EventKey.type.name(), MMultiWebviewManager.EventType.recvData.name());
                    recvJson.put(MMultiWebviewManager.EventKey.from.name(), from);
                    recvJson.put(MMultiWebviewManager.EventKey.data.name(), jsonData);
                    // Every view returned by the manager gets the same JSONObject instance, in
                    // list order; an empty list sends nothing.
                    ArrayList<MXPWebView> webViews = MMultiWebviewManager.getInstance().getWebviews();
                    for(MXPWebView webView : webViews) {
                        MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.recvData, webView, recvJson);
                    }
                } catch (JSONException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("MMultiWebview", e);
                }
            }
        });
    }

    /**
     * webviewIDの一覧リストを取得する
     *
     * @return
     */
    public static JSONArray getWebviewList() {
        // Static, so it needs no activity; the manager's current id list is wrapped in a
        // JSONArray.
        ArrayList<String> list = MMultiWebviewManager.getInstance().getWebviewIds();
        return new JSONArray(list);
    }


    /**
     * 未使用のView IDを探す
     *
     * @return
     */
    public final int findFreeViewId() {
        // Searches upward one id at a time. result is incremented before the first check, so 601
        // is the first candidate. The first id with no matching view in the activity's hierarchy
        // is returned; for example, if 601 and 602 are taken, it returns 603. Hidden views still
        // hold their ids, while removed views free theirs.
        int result = 600;
        do {
            result++;
        } while (activity.findViewById(result) != null);
        return result;
    }

    private void setRootBackground(Drawable drawable) {
        // A null drawable leaves the current root background unchanged.
        if (drawable == null) return;
        activity.getRootLayout().setBackground(drawable);
    }
}
