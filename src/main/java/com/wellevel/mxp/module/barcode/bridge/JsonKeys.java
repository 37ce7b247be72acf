/*
 * Collects the key strings that the runScanner parameter object uses, together with the strings
 * cross, none and lshape, and also acts as a plain pair of two strings. The constants are private,
 * and BBarcode spells the same literals itself.
 */
package com.wellevel.mxp.module.barcode.bridge;

public class JsonKeys {

    private static String KEY_TYPE = "type";
    private static String KEY_MODE = "mode";
    private static String KEY_HEADER = "header";
    private static String KEY_FOOTER="footer";
    private static String KEY_CONTENT="content";
    private static String KEY_USE_CLIPBOARD="useClipboard";
    private static String KEY_USE_THUMBNAIL="useThumbnail";
    private static String KEY_TEXT="text";
    private static String KEY_SIZE="size";
    private static String KEY_MARGIN="margin";
    private static String KEY_COLOR="color";
    private static String KEY_SCAN_PROPERTY = "scanProperty";
    private static String KEY_PORTRAIT = "portrait";
    private static String KEY_FRAME_TYPE = "frameType";
    private static String KEY_FRAME_COLOR = "frameColor";
    private static String KEY_CROSS = "cross";
    private static String KEY_NONE = "none";
    private static String KEY_LSHAPE = "lshape";

    private String first;
    private String second;

    /**
     * With the no-argument constructor, both getters return null.
     */
    public JsonKeys() {
    }

    /**
     * Nothing can change the pair after construction, because no setters exist.
     */
    public JsonKeys(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

}
