/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.model;

public class GatewayModule {
    private final String id;
    private final AbstractGatewayModuleHook hook;

    public GatewayModule(String id, AbstractGatewayModuleHook hook) {
        this.id = id;
        this.hook = hook;
    }

    public String getId() {
        return id;
    }

    public AbstractGatewayModuleHook getHook() {
        return hook;
    }
}
