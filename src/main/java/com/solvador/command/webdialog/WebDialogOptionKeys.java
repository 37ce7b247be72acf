/*
 * Collects the option key strings of a web dialog: its URL and callbacks, header and footer button
 * texts and alignment, auto-scroll direction, request headers, theme choice, and the colors, text,
 * image and font of header parts. The public fields are static but not final, so an assignment
 * anywhere changes the key for every reader.
 */
package com.solvador.command.webdialog;

public final class WebDialogOptionKeys {

    public static String backgroundColorKey = "backgroundColor";
    public static String visibleKey = "visible";
    public static String highlightedImageKey = "highlightedImage";
    public static String textAlignKey = "textAlign";
    public static String useCustomClickEventKey = "useCustomClickEvent";

    /**
     * The event keys and values are private, so only code in this class can reach them.
     */
    private static String eventSourceTypeKey = "eventSourceType";
    private static String eventTypeKey = "eventType";

    private static String clickedValue = "Clicked";
    private static String headerRightButtonValue = "HeaderRButton";
    private static String headerLeftButtonValue = "HeaderLButton";

    private static String reservedKey;
    public static String urlKey = "url";
    public static String closeCallbackKey = "closeCB";
    public static String isInvokeKey = "isInvoke";
    public static String webDialogCallKey = "webDialogCall";
    public static String propertiesKey = "properties";
    public static String headerTitleTextKey = "headerTitleText";
    public static String headerBackButtonTextKey = "headerBackButtonText";
    public static String headerCloseButtonTextKey = "headerCloseButtonText";
    public static String footerBackButtonTextKey = "footerBackButtonText";
    public static String footerForwardButtonTextKey = "footerForwardButtonText";
    public static String footerSystemBrowserButtonTextKey = "footerSystemBrowserButtonText";
    public static String headerTextAlignKey = "headerTextAlign";
    public static String argumentKey = "argument";
    public static String autoScrollDirectionKey = "autoScrollDirection";
    public static String useOldThemeKey = "useOldTheme";
    public static String reqHeaderValuesKey = "reqHeaderValues";
    public static String customKey = "custom";
    public static String headerTitleKey = "headerTitle";
    public static String headerLeftButtonKey = "headerLeftButton";
    public static String headerRightButtonKey = "headerRightButton";
    public static String headerColorKey = "headerColor";

    /**
     * textKey holds the same string as WebDialogKeys.textKey, and visibleKey above matches
     * WebDialogKeys.visibleKey, yet each is a separate field.
     */
    public static String textKey = "text";
    public static String imageKey = "image";
    public static String fontKey = "font";
    public static String fontSizeKey = "fontSize";
    public static String textColorKey = "textColor";
}
