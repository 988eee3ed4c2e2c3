/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.web.systemjs;

/** A page script, served from its path. */
public class SystemJsModule {
    private final String path;

    public SystemJsModule(String name, String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
