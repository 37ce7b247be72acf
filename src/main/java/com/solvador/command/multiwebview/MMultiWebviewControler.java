package com.solvador.command.multiwebview;

import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.multiwebview.model.WebviewConfig;
import com.solvador.r2client.engine.R2DeviceEngineStatus;

import org.json.JSONObject;

/**
 * Listens for the end of a webview animation and then runs the step cached in its fields. One step
 * is pending at a time, and each handler clears the fields afterwards, so the fields must be set
 * before the animation starts.
 */
public final class MMultiWebviewControler implements Animation.AnimationListener {
    private MXPBaseActivity activity;
    private MXPWebView appWebView;
    private View animatedView;
    private String webviewId;
    private AnimationType pendingAnimation;

    public enum AnimationType {createWebview, openWebview, close, show, hide}

    public MMultiWebviewControler(MXPBaseActivity activity) {
        this.activity = activity;
    }

    // cache the information for handling after animation
    
    public void setAnimationType(AnimationType type) {
        // Picks the handler onAnimationEnd runs. With null, the end of the animation does nothing.
        pendingAnimation = type;
    }
    
    public void setAppWebView(MXPWebView appView) {
        appWebView = appView;
    }
    
    public void setAnimatedView(View view) {
        animatedView = view;
    }
    
    public void setWebviewId(String id) {
        webviewId = id;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // type of the pending animation
        if(pendingAnimation == AnimationType.createWebview) {
            handleCreate();
        } else if(pendingAnimation == AnimationType.close) {
            handleClose();
        } else if(pendingAnimation == AnimationType.openWebview) {
            handleOpen();
        } else if(pendingAnimation == AnimationType.show) {
            handleShow();
        } else if(pendingAnimation == AnimationType.hide) {
            handleHide();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Focus the current app view
     */
    private void focusAppView() {
        // if there is no other webview, set background to black
        if(MMultiWebviewManager.getInstance().getWebviewIds().isEmpty()) {
            // The black background is set only when no sessions are left. Nothing here restores
            // another colour once a session exists.
            activity.getRootLayout().setBackgroundColor(Color.BLACK);
        }
        // invalidate layout for refresh
        activity.getRootLayout().invalidate();
        // disable the default focus highlight of app's webview
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setDefaultFocusHighlightEnabled exists only from API 26 (O), so older devices skip
            // this call.
            if (appWebView != null) {
                appWebView.setDefaultFocusHighlightEnabled(false);
            }
        }
        // focus on app's webview
        if (appWebView != null) {
            appWebView.requestFocusFromTouch();
            // attach the debug touch listener
            if (R2DeviceEngineStatus.getR2ClientManager() != null && R2DeviceEngineStatus.isDebuggable)
                R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(appWebView);
        }
    }

    public static void initialize() {
    }
    
    /**
     * handle create
     */
    public void handleCreate() {
        // Posting defers the work until after the current animation callback, so layout changes do
        // not happen inside it.
        activity.getRootLayout().post(() -> {
            // focus on app view
            focusAppView();
            // after animation reset state
            resetState();
        });
    }

    /**
     * handle close
     */public void handleClose() {
        activity.getRootLayout().post(() -> {
            // When no view or session is cached, the close is dropped and the state is not reset,
            // so the old fields stay set until the next handler runs.
            if (animatedView == null) return;
            // find the instance in sessions
            AppIntentHelper session = MMultiWebviewManager.getInstance().findSession(webviewId);
            if (session == null) return;
            // multiwebHolder
            WebviewConfig multiWebHolder = session.getMultiWebHolder();
            // remove the instance
            MMultiWebviewManager.getInstance().removeSession(webviewId);
            // active the app view
            activity.setCurrentAppView(appWebView);
            // if is a layout inside the app's webview
            if (animatedView instanceof FrameLayout) {
                // A FrameLayout overlay is a child of the app webview, while an MXPWebView is a
                // child of the root layout, so each is removed from its own parent.
                if (appWebView != null)
                    appWebView.removeView(animatedView);
            }
            // if is by MXPWebview
            else if (animatedView instanceof MXPWebView) {
                activity.getRootLayout().removeView(animatedView);
                // clear
                MXPWebView subWebview = (MXPWebView) animatedView;
                subWebview.clearAnimation();
                subWebview.clearFocus();
                subWebview.clearFormData();
                subWebview.clearDisappearingChildren();
                subWebview.clearHistory();
                // destroy comes last, after removal from the root layout. The webview must not be
                // used after this point.
                subWebview.destroy();
            }
            if (appWebView != null) {
                // replace app's webview touch listener with a no-op one
                appWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            }
            // event data
            JSONObject eventData = MMultiWebviewManager.getInstance().buildEventJson(MMultiWebviewManager.EventType.exit, multiWebHolder);
            // fire exit event to the app view
            MMultiWebviewManager.getInstance().dispatchEvent(MMultiWebviewManager.EventType.exit, activity.getAppView(), eventData);
            // focus on app view
            focusAppView();
            // after animation reset state
            resetState();
        });
    }

    /**
     * handle open
     */public void handleOpen() {
        activity.getRootLayout().post(() -> {
            if (appWebView != null) {
                // set app's webview to current view
                activity.setCurrentAppView(appWebView);
            }
            // move the webview to the end of the instance list
            MMultiWebviewManager.getInstance().moveToFront(webviewId);
            // focus on app view
            focusAppView();
            // after animation reset state
            resetState();
        });
    }

    /**
     * handle show
     */public void handleShow() {
        activity.getRootLayout().post(() -> {
            if (appWebView != null) {
                // set app's webview to current view
                activity.setCurrentAppView(appWebView);
            }
            // focus on app view
            focusAppView();
            // after animation reset state
            resetState();
        });
    }

    /**
     * handle hide
     */
    public void handleHide() {
        activity.getRootLayout().post(() -> {
            if (appWebView != null) {
                // set app's webview to current view
                activity.setCurrentAppView(appWebView);
                if(animatedView != null) {
                    // A hidden MXPWebView is only set to GONE, so it can be shown again. A
                    // FrameLayout overlay is removed outright.
                    if(animatedView instanceof MXPWebView) {
                        // set animated layout invisible
                        animatedView.setVisibility(View.GONE);
                    } else if(animatedView instanceof FrameLayout) {
                        appWebView.removeView(animatedView);
                    }
                }
                // set a dumb touch listener for app's webview
                appWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            }
            // focus on app view
            focusAppView();
            // after animation reset state
            resetState();
        });
    }

    /**
     * reset animation state
     */
    private void resetState() {
        // Clearing the fields drops references to views that may have been destroyed, and it stops
        // a later animation end from replaying this step.
        appWebView = null;
        animatedView = null;
        webviewId = null;
        pendingAnimation = null;
    }
}
