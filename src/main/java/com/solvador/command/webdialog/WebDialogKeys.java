/*
 * Names the string keys for a web dialog's images, animation interval, text, visibility, opacity
 * and key-handler switch, as public static fields that are not final.
 */
package com.solvador.command.webdialog;

public final class WebDialogKeys {

    private static String unusedKey;

    public static String imagesKey = "images";
    public static String animationIntervalKey = "animationInterval";
    public static String textKey = "text";
    public static String visibleKey = "visible";
    public static String opacityKey = "opacity";

    public static String enableKeyHandlerKey = "enableKeyHandler";
}
