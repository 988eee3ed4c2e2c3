/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.project;

import com.inductiveautomation.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    private final List<RuntimeResourceCollection> projects = new CopyOnWriteArrayList<>();

    public List<RuntimeResourceCollection> getProjects() {
        return projects;
    }

    public List<String> getNames() {
        return projects.stream().map(RuntimeResourceCollection::getName).toList();
    }

    public Optional<RuntimeResourceCollection> find(String name) {
        return projects.stream().filter(p -> p.getName().equals(name)).findFirst();
    }
}
