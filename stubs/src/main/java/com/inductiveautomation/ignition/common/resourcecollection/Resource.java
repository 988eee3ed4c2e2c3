/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.resourcecollection;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Optional;

public class Resource {
    private final ResourceId resourceId;
    private final Map<String, JsonElement> attributes;

    public Resource(ResourceId resourceId, Map<String, JsonElement> attributes) {
        this.resourceId = resourceId;
        this.attributes = attributes;
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    public Optional<JsonElement> getAttribute(String name) {
        return Optional.ofNullable(attributes.get(name));
    }
}
