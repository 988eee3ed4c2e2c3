/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.config;

public class Property<T> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
