/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {
    private final Map<String, GatewayModule> modules = new ConcurrentHashMap<>();

    public void register(GatewayModule module) {
        modules.put(module.getId(), module);
    }

    public GatewayModule getModule(String id) {
        return modules.get(id);
    }
}
