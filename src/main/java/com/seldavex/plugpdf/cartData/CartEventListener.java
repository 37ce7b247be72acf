/*
 * Callback for a row's button click, receiving that row's adapter position.
 */
package com.seldavex.plugpdf.cartData;

public interface CartEventListener {
    public void onTransferClicked(int position);
}
