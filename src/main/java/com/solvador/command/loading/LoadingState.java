/*
 * Holds process-wide static loading flags shared by the loading plugin and the view controller.
 * The loadingActive flag, read through isLoadingActive and written through setLoadingActive, marks
 * an overlay as in progress so that page events do not build a second one. The public
 * loadingVisible field is read directly by the plugin's foreground and background handlers.
 */
package com.solvador.command.loading;

import android.view.View;
import android.widget.PopupWindow;

public final class LoadingState {

    private static String loadingDetail;
    private static float loadingOpacity;

    private static int loadingStatus;


    private static boolean loadingActive;

    public static synchronized void markShown(boolean shown) {
        loadingVisible = true;
    }


    private static boolean flagC;
    private static boolean flagD;
    private static boolean flagE;

    public static void setLoadingActive(boolean status) {
        loadingActive = status;

    }

    /**
     * Checked before an overlay is built in onPageLink, onPageLoadingStart and the view
     * controller's constructor, so only one overlay is built while the flag is true.
     */
    public static boolean isLoadingActive() {
        return loadingActive;
    }

    /**
     * While false, MXPLoadingPlugins resets the loading properties and dismisses its popup on app
     * foreground and background events.
     */
    public static boolean loadingVisible = false;

    private static String loadingMessage;

    private static PopupWindow loadingPopup;

    private static void setPopup(PopupWindow window) {
        loadingPopup = window;
    }

    private static PopupWindow getPopup() {
        return loadingPopup;
    }

    private static PopupWindow createPopup(View payload, int width, int height) {
        loadingPopup = new PopupWindow(payload, width, height);
        return loadingPopup;
    }

}
