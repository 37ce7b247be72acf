/*
 * Shows a loading overlay over a web view while pages load, driven by web view and app lifecycle
 * callbacks. On a page link or page start event, if loading is configured visible and no overlay
 * is active, it dims the window, blocks touches and builds a popup. The popup holds an animated
 * image made from comma-separated drawable names and optional text, and is shown centered over the
 * web view through a posted UI-thread runnable. onPageLoadingFinish restores window alpha,
 * dismisses the popup and clears the shared LoadingState flag and local loadingShown flag.
 * Lifecycle and web view creation events reset configuration and drop any popup.
 */
package com.solvador.command.loading;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.MXPNativePlugin;
import com.solvador.nativeapi.app.MXPAppContextPluginIF;
import com.solvador.nativeapi.webview.MXPWebViewPluginIF;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.DrawableColorUtil;

import java.util.ArrayList;

public class MXPLoadingPlugins extends MXPNativePlugin implements MXPAppContextPluginIF, MXPWebViewPluginIF {

    private static boolean shouldSkipPage(WebView webView, String url) {
        if (webView.getVisibility() != View.VISIBLE) {
            return true;
        }
        if ("finish".equals(MxpBaseProperties.splashEndpoint) && url.contains(MxpBaseProperties.startPage)) {
            return true;
        }
        return false;
    }
    private String loadingTitle;
    private String loadingUrl;
    /**
     * Web view from the most recent page event; the posted show runnable reads this field when it
     * runs, so it targets whichever web view was stored last.
     */
    WebView webView;

    /**
     * Set by dimWindow and cleared by onPageLoadingFinish; it lets the finish handler restore the
     * window even after a failed build cleared the active flag.
     */
    private boolean loadingShown;

    /**
     * Fraction the window is dimmed by: dimWindow sets window alpha to 1 minus this, so 0.6 gives
     * 0.4; configured opacity replaces it unless it is -1.
     */
    private float loadingAlpha = 0.6f;
    /**
     * Null means no popup is pending or shown; the posted show runnable reads this field at run
     * time, not at post time.
     */
    PopupWindow loadingPopup = null;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private TextView loadingTextView;

    @Override
    public boolean onAppCreate(MXPBaseActivity activity, Bundle bundle) {
        return true;
    }

    @Override
    public boolean onPageLoadingError(MXPBaseActivity context, WebView webView, int errorCode, String description, String url) {
        return true;
    }

    @Override
    public boolean onPageLink(MXPBaseActivity context, WebView webView, String url) {
        // The skip test comes first, so a hidden web view or the start page in "finish" mode
        // neither dims the window nor touches the active flag.
        if (shouldSkipPage(webView, url)) {
            return true;
        }
        // Another event already built an overlay for this load, so whichever of onPageLink and
        // onPageLoadingStart fires first builds it and the other returns here.
        if (LoadingState.isLoadingActive()) {
            return true;

        } else {
            if (MxpBaseProperties.loadingVisible) {
                // Cleared before rebuilding so that, if anything below throws before the new popup
                // is assigned, an earlier posted show runnable finds null and shows nothing.
                loadingPopup = null;
                this.webView = webView;
                try {
                    // -1 means no configured opacity, so the alpha from a previous configuration
                    // or the 0.6 default is kept.
                    if (MxpBaseProperties.loadingOpacity != -1) {
                        this.loadingAlpha = MxpBaseProperties.loadingOpacity;
                    }

                    // Dimming happens before the views are built and sets loadingShown, so if
                    // building throws, onPageLoadingFinish still restores alpha and touchability.
                    dimWindow(context);

                    loadingImage = new ImageView(context);
                    ArrayList<Drawable> frames = new ArrayList<>();
                    frames.clear();

                    // An empty image list leaves the animation with no frames; the image view is
                    // still added and the popup still shown.
                    if (!MxpBaseProperties.loadingImages.isEmpty()) {
                        // Entries are trimmed on this path as in onPageLoadingStart, so "a, b" and
                        // "a,b" resolve to the same resources.
                        String[] imageList = MxpBaseProperties.loadingImages.split(",");
                        Drawable startDrawable;
                        for (String image : imageList) {
                            image = image.trim();

                            // A resource lookup failure thrown here goes to the outer catch, which
                            // clears the active flag; drawables that come back null are only
                            // skipped.
                            startDrawable = webView.getResources().getDrawable(DrawableColorUtil.getDrawableResourceId(image, context), null);
                            if (startDrawable != null) {
                                frames.add(startDrawable);
                            }
                        }
                    }
                    // -1 keeps the previous per-frame duration in milliseconds, 1 by default; with
                    // 100 and eight frames one cycle lasts 800 ms.
                    if (MxpBaseProperties.loadingAnimationInterval != -1)
                        animationInterval = MxpBaseProperties.loadingAnimationInterval;
                    // Stored in a package-visible field so the animation starter runnables can
                    // start the current drawable; each build replaces it.
                    loadingAnimation = new AnimationDrawable();
                    for (int i = 0; i < frames.size(); i++)
                        loadingAnimation.addFrame(frames.get(i), animationInterval);
                    // Loops rather than stopping on the last frame, and setVisible with restart
                    // true rewinds it to the first frame.
                    loadingAnimation.setOneShot(false);
                    loadingAnimation.setVisible(true, true);
                    loadingImage.setBackground(loadingAnimation);
                    loadingImage.setScaleType(ImageView.ScaleType.CENTER);
                    // Starting is deferred to the image view's message queue; the runnable reads
                    // the drawable back from the view's background, so it starts whatever
                    // background the view holds when it runs.
                    loadingImage.post(new Runnable() {
                        public final void run() {
                            AnimationDrawable drawable = (AnimationDrawable) loadingImage.getBackground();
                            drawable.setOneShot(false);
                            drawable.setVisible(true, true);
                            drawable.start();
                        }
                    });
                    loadingLayout = new LinearLayout(context);
                    // The outer layout fills its parent and stacks the image above the optional
                    // text, both centered.
                    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    loadingLayout.setGravity(Gravity.CENTER);
                    loadingLayout.setOrientation(LinearLayout.VERTICAL);

                    loadingLayout.setLayoutParams(llparams);

                    llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Leaves a 10-pixel gap between the animation and the text below it.
                    llparams.bottomMargin = 10;
                    loadingImage.setLayoutParams(llparams);

                    loadingLayout.addView(loadingImage);

                    // The text view is created only when loadingText is non-empty, so an empty
                    // text gives an image-only overlay.
                    if (!MxpBaseProperties.loadingText.isEmpty()) {
                        llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        loadingTextView = new TextView(context);
                        loadingTextView.setText(MxpBaseProperties.loadingText);
                        loadingTextView.setGravity(Gravity.CENTER);
                        loadingTextView.setLayoutParams(llparams);
                        loadingLayout.addView(loadingTextView);
                    }

                    // The popup wraps its content and is anchored later; building it here does not
                    // display anything.
                    loadingPopup = new PopupWindow(loadingLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The show is posted to the web view from the UI thread and happens only if
                    // the web view is still shown then; a failure to show is reported and logged,
                    // and the active flag stays set.
                    context.runOnUiThread(new Runnable() {
                        public final void run() {
                            MXPLoadingPlugins.this.webView.post(new Runnable() {
                                public final void run() {
                                    if (loadingPopup != null) {
                                        try {
                                            if (MXPLoadingPlugins.this.webView.isShown()) {
                                                loadingPopup.showAtLocation(MXPLoadingPlugins.this.webView, Gravity.CENTER, 0, 0);

                                            }
                                        } catch (Exception e) {
                                            MXPReportHandler.getInstance().reportThrowable(e);
                                            LogUtil.log("MXPLoadingPlugins", e);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // Set synchronously, before the posted show runs, so further page events in
                    // the same load return early instead of stacking popups.
                    LoadingState.setLoadingActive(true);
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("MXPLoadingPlugins", e);
                    LoadingState.setLoadingActive(false);
                    loadingPopup = null;
                }
            }
        }

        return true;
    }

    @Override
    public boolean onPageLoadingStart(MXPBaseActivity context, WebView webView, String url, Bitmap favicon) {
        if (shouldSkipPage(webView, url)) {
            return true;
        }
        if (!LoadingState.isLoadingActive()) {
            if (MxpBaseProperties.loadingVisible) {
                // Dropping the old reference first means a failure before the new popup exists
                // leaves nothing for a pending show runnable to display.
                loadingPopup = null;
                this.webView = webView;
                try {
                    if (MxpBaseProperties.loadingOpacity != -1) {
                        this.loadingAlpha = MxpBaseProperties.loadingOpacity;
                    }

                    // Blocks touches and marks loadingShown before any view work, so a later
                    // failure still leaves onPageLoadingFinish something to undo.
                    dimWindow(context);

                    loadingImage = new ImageView(context);
                    ArrayList<Drawable> frames = new ArrayList<>();
                    if (!MxpBaseProperties.loadingImages.isEmpty()) {
                        String[] imageList = MxpBaseProperties.loadingImages.split(",");
                        Drawable startDrawable;
                        for (String image : imageList) {
                            image = image.trim();
                            startDrawable = webView.getResources().getDrawable(DrawableColorUtil.getDrawableResourceId(image, context), null);
                            if (startDrawable != null) {
                                frames.add(startDrawable);
                            }
                        }
                    }
                    // Same per-frame rule as onPageLink: -1 keeps the stored duration, 1 ms unless
                    // configured earlier.
                    if (MxpBaseProperties.loadingAnimationInterval != -1)
                        animationInterval = MxpBaseProperties.loadingAnimationInterval;

                    loadingAnimation = new AnimationDrawable();

                    for (int i = 0; i < frames.size(); i++)
                        loadingAnimation.addFrame(frames.get(i), animationInterval);
                    loadingAnimation.setOneShot(false);
                    loadingAnimation.setVisible(true, true);

                    loadingImage.setBackground(loadingAnimation);

                    loadingImage.setScaleType(ImageView.ScaleType.CENTER);

                    // The drawable is started from the image view's queue by reading it back from
                    // the view's background.
                    loadingImage.post(new Runnable() {
                        public final void run() {
                            AnimationDrawable drawable = (AnimationDrawable) loadingImage.getBackground();
                            drawable.setOneShot(false);
                            drawable.setVisible(true, true);
                            drawable.start();
                        }
                    });

                    loadingLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    loadingLayout.setGravity(Gravity.CENTER);
                    loadingLayout.setOrientation(LinearLayout.VERTICAL);

                    loadingLayout.setLayoutParams(llparams);

                    // This repeats the enclosing loadingVisible check, so on this path the image
                    // view is always added.
                    if (MxpBaseProperties.loadingVisible) {

                        llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llparams.bottomMargin = 10;
                        loadingImage.setLayoutParams(llparams);

                        loadingLayout.addView(loadingImage);

                    }

                    // Text is added below the image only when loadingText is non-empty.
                    if (!MxpBaseProperties.loadingText.isEmpty()) {
                        llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        loadingTextView = new TextView(context);
                        loadingTextView.setText(MxpBaseProperties.loadingText);
                        loadingTextView.setGravity(Gravity.CENTER);
                        loadingTextView.setLayoutParams(llparams);
                        loadingLayout.addView(loadingTextView);
                    }

                    loadingPopup = new PopupWindow(loadingLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The popup is shown over the web view from a post on the UI thread, only
                    // while that web view is still shown.
                    context.runOnUiThread(new Runnable() {
                        public final void run() {
                            MXPLoadingPlugins.this.webView.post(new Runnable() {
                                public final void run() {
                                    if (loadingPopup != null) {
                                        try {
                                            if (MXPLoadingPlugins.this.webView.isShown()) {
                                                loadingPopup.showAtLocation(MXPLoadingPlugins.this.webView, Gravity.CENTER, 0, 0);
                                            }
                                        } catch (Exception e) {
                                            MXPReportHandler.getInstance().reportThrowable(e);
                                            LogUtil.log("MXPLoadingPlugins", e);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // Marks the overlay active right away, so onPageLink and repeated start events
                    // for this load skip building.
                    LoadingState.setLoadingActive(true);
                } catch (Exception e) {
                    // On failure the active flag is cleared and the popup dropped, while the
                    // dimmed, untouchable window waits for onPageLoadingFinish.
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("MXPLoadingPlugins", e);
                    LoadingState.setLoadingActive(false);
                    loadingPopup = null;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPageLoadingFinish(MXPBaseActivity context, WebView webView, String url) {
        // Cleanup is skipped only when nothing is active, nothing was dimmed and the page would be
        // skipped anyway; otherwise it runs even for a hidden web view, so state is not left set.
        if (!LoadingState.isLoadingActive() && !loadingShown && shouldSkipPage(webView, url)) {
            return true;
        }
        // Window alpha goes back to fully opaque only when an overlay was marked active or the
        // window was dimmed, and loading is configured visible.
        if (LoadingState.isLoadingActive() || loadingShown) {
            if (MxpBaseProperties.loadingVisible) {
                WindowManager.LayoutParams params = context.getWindow().getAttributes();
                params.alpha = 1.0f;
                context.getWindow().setAttributes(params);
            }
        }
        // Dismissing and nulling the field also makes any still-pending show runnable do nothing.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        // Both flags are cleared and touches are re-enabled on every path that gets here, even
        // when loading is not configured visible.
        LoadingState.setLoadingActive(false);
        loadingShown = false;
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        return true;
    }

    @Override
    public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent data) {
        return true;
    }

    @Override
    public boolean onAppForeground(MXPBaseActivity context) {
        // The reset and dismissal run only while the shared loadingVisible flag is false; once it
        // is true, the overlay survives the app coming to the foreground.
        if (!LoadingState.loadingVisible) {
            MxpBaseProperties.resetLoadingTextProperty();
            MxpBaseProperties.resetLoadingProperties();
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
        return true;
    }

    @Override
    public boolean onAppBackground(MXPBaseActivity context) {
        // Same rule as for foreground: properties reset and the popup is dismissed only while the
        // shared flag is false.
        if (!LoadingState.loadingVisible) {
            MxpBaseProperties.resetLoadingTextProperty();
            MxpBaseProperties.resetLoadingProperties();
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
        return true;
    }

    @Override
    public boolean onAppDestroy(MXPBaseActivity context) {
        // On destroy the reset and dismissal happen regardless of the shared flag.
        MxpBaseProperties.resetLoadingTextProperty();
        MxpBaseProperties.resetLoadingProperties();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        return true;
    }

    @Override
    public boolean onAppIntent(MXPBaseActivity activity, Intent intent) {
        return true;
    }

    @Override
    public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] webView, WebViewClient[] webViewClient, WebChromeClient[] webChromeClient) {
        String imagestring = MxpBaseProperties.loadingImages;
        int interval = MxpBaseProperties.loadingAnimationInterval;
        String text = MxpBaseProperties.loadingText;
        boolean visible = MxpBaseProperties.loadingVisible;
        boolean handler = MxpBaseProperties.loadingEnableKeyHandler;
        // Picks up a configured opacity for later dimming; -1 keeps the current alpha.
        if (MxpBaseProperties.loadingOpacity != -1) {
            this.loadingAlpha = MxpBaseProperties.loadingOpacity;
        }
        // A popup left from an earlier web view is dismissed so it does not stay over the new one.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        return true;
    }

    @Override
    public boolean onWebViewClose(MXPBaseActivity activity, WebView webView, String closeUrl) {
        return true;
    }

    /**
     * Package-visible so FirstAnimationStarter and SecondAnimationStarter can start it; it holds
     * the drawable from the most recent overlay build.
     */
    AnimationDrawable loadingAnimation;

    // Blocks touches on the window and fades it according to the loading opacity.
    private void dimWindow(MXPBaseActivity context) {
        // FLAG_NOT_TOUCHABLE stops the window from receiving touch events until
        // onPageLoadingFinish clears it.
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Records that the window was altered so the finish handler restores it.
        loadingShown = true;
        WindowManager.LayoutParams window = context.getWindow().getAttributes();
        // Alpha above 1 makes the window fully transparent; otherwise it is 1 minus alpha, so 0.6
        // gives 0.4 and 0 leaves it fully opaque.
        if (loadingAlpha > 1) {
            window.alpha = 0.0f;
        } else {
            window.alpha = (1.0f - loadingAlpha);
        }
        context.getWindow().setAttributes(window);

    }

    @Override
    public boolean onAppOrientationChange(MXPBaseActivity context, Configuration configuration) {
        return true;
    }

    @Override
    public boolean onApplicationCreate(Application application) {
        return true;
    }

    @Override
    public boolean onConfigurationChange(Application application, Configuration newConfig) {
        return true;
    }

    @Override
    public boolean onMemoryLow(Application application) {
        return true;
    }

    /**
     * Per-frame duration in milliseconds used when the configured interval is -1; once a
     * configured value is copied in, it persists across overlays.
     */
    private int animationInterval = 1;
}
