/*
 * Serializable holder for one text block's text, size, colour and margin; ScanProperty keeps one
 * for its header and one for its footer.
 */
package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

public class MessageProperty implements Serializable {
    /**
     * Changing this value breaks reading of instances serialized with the old value.
     */
    private static final long serialVersionUID = 94012L;

    String text;
    int size;
    String color;
    int margin;

    public MessageProperty(String text, int size, String color, int margin) {
        this.text = text;
        this.size = size;
        this.color = color;
        this.margin = margin;
    }

    // getters
    public int getMargin() {
        return margin;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }
}
