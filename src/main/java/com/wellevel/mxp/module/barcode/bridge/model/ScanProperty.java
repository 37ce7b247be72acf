/*
 * Serializable bundle of scan settings: an int type and a string mode, header and footer text
 * blocks, a frame content setting, and two decode flags. Every value comes in through the single
 * constructor and is read back through getters. The nested MessageProperty and ContentProperty
 * objects are stored exactly as passed, so any of them may be null.
 */
package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

public class ScanProperty implements Serializable{

    /**
     * Each model class in this package uses its own ID, and changing one breaks reading of objects
     * already serialized with it.
     */
    private static final long serialVersionUID = 94011L;

    int type;
    String mode;
    // message properties
    MessageProperty header;
    MessageProperty footer;
    // content property
    ContentProperty content;
    // decode properties
    boolean useClipboard;
    boolean useThumbnail;

    public ScanProperty(int type, String mode, MessageProperty header, MessageProperty footer,
                        ContentProperty content, boolean useClipboard, boolean useThumbnail) {
        this.type = type;
        this.mode = mode;
        this.header = header;
        this.footer = footer;
        this.content = content;
        this.useClipboard = useClipboard;
        this.useThumbnail = useThumbnail;
    }

    // getters
    public boolean isUseThumbnail() {
        return useThumbnail;
    }

    public boolean isUseClipboard() {
        return useClipboard;
    }

    public int getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public MessageProperty getHeader() {
        return header;
    }

    public MessageProperty getFooter() {
        return footer;
    }

    public ContentProperty getContent() {
        return content;
    }
}
