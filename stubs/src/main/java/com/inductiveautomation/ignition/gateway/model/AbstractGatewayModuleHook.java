/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;

import java.util.Optional;

/** What the gateway calls on a module, in the order setup, startup, mountRouteHandlers, shutdown. */
public abstract class AbstractGatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState licenseState);

    public abstract void shutdown();

    public boolean isFreeModule() {
        return false;
    }

    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    public void mountRouteHandlers(RouteGroup routes) {
    }
}
