/*
 * Starts a given animation on a given frame layout when run. The close paths post it, after a 50
 * ms delay, onto the fallback web view that holds the snapshot layer.
 */
package com.solvador.command.multiwebview;

import android.view.animation.Animation;
import android.widget.FrameLayout;

final class StartAnimationRunnable implements Runnable {

    private MultiWebviewActions host;
    private Animation animation;
    private FrameLayout frameLayout;

    StartAnimationRunnable(MultiWebviewActions host, FrameLayout frameLayout, Animation animation) {

        this.host = host;
        this.frameLayout = frameLayout;
        this.animation = animation;
    }

    @Override
    public final void run() {
        frameLayout.startAnimation(animation);
    }
}
