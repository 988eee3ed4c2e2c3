/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.web.systemjs;

/** A page script: its module name and the path it is served from. */
public class SystemJsModule {
    private final String name;
    private final String path;

    public SystemJsModule(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
