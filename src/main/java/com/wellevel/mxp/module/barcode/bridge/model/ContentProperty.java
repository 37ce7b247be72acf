/*
 * Serializable holder for a frame colour and frame type, set through the constructor and read
 * through getters; ScanProperty carries one as its content setting.
 */
package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

public class ContentProperty implements Serializable {
    private static final long serialVersionUID = 94013L;

    String frameColor;
    String frameType;

    public ContentProperty(String frameColor, String frameType) {
        this.frameColor = frameColor;
        this.frameType = frameType;
    }

    public String getFrameColor() {
        return frameColor;
    }

    public String getFrameType() {
        return frameType;
    }
}
