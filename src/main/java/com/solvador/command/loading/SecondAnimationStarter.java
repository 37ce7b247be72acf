/*
 * Runnable that, when run, starts the loading animation drawable stored in the given
 * MXPLoadingPlugins instance.
 */
package com.solvador.command.loading;

final class SecondAnimationStarter implements Runnable {

    @Override
    public final void run() {
        plugins.loadingAnimation.start();
    }

    SecondAnimationStarter(MXPLoadingPlugins plugins) {
        this.plugins = plugins;
    }

    private MXPLoadingPlugins plugins;

}
