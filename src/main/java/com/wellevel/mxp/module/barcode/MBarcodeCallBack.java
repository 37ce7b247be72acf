/*
 * Callback contract for scan and encode results, serializable so it can travel in an intent.
 */
package com.wellevel.mxp.module.barcode;

import android.app.Activity;

import java.io.Serializable;

public interface MBarcodeCallBack extends Serializable {
    void scanResult(Activity activity, String barcode);

    void encodeResult(Activity activity, String encode);
}
