/*
 * Runnable that starts the loading animation drawable held by the given MXPLoadingPlugins instance
 * when run.
 */
package com.solvador.command.loading;

final class FirstAnimationStarter implements Runnable {

    @Override
    public final void run() {
        plugins.loadingAnimation.start();
    }

    FirstAnimationStarter(MXPLoadingPlugins plugins) {
        this.plugins = plugins;
    }

    private MXPLoadingPlugins plugins;

}
