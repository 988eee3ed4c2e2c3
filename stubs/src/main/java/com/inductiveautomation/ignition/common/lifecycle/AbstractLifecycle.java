/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.lifecycle;

public abstract class AbstractLifecycle {
    public void startup() {
        onStartup();
    }

    public void shutdown() {
        onShutdown();
    }

    protected abstract void onStartup();

    protected abstract void onShutdown();
}
