/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.resourcecollection;

import java.util.List;

/** One project: its name and its resources. */
public class RuntimeResourceCollection {
    private final String name;
    private final List<Resource> resources;

    public RuntimeResourceCollection(String name, List<Resource> resources) {
        this.name = name;
        this.resources = resources;
    }

    public String getName() {
        return name;
    }

    public List<Resource> getResources() {
        return resources;
    }
}
