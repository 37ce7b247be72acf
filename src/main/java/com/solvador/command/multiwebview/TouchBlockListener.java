/*
 * Consumes ACTION_MOVE events and returns false for all other actions, so taps still reach the
 * view. Set on the fallback web view while an animated close runs.
 */
package com.solvador.command.multiwebview;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlockListener implements View.OnTouchListener {

    private MultiWebviewActions host;

    TouchBlockListener(MultiWebviewActions host) {
        this.host = host;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
