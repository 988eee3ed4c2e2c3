/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.user;

import com.inductiveautomation.ignition.common.config.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BasicUser implements User {
    private final String profileName;
    private final String id;
    private final List<String> roles;
    private final List<?> contactInfo;
    private List<?> scheduleAdjustments = List.of();
    private final Map<Property<?>, Object> properties = new LinkedHashMap<>();

    public BasicUser(String profileName, String id, Collection<String> roles, List<?> contactInfo) {
        this.profileName = profileName;
        this.id = id;
        this.roles = new ArrayList<>(roles);
        this.contactInfo = contactInfo;
    }

    public BasicUser setScheduleAdjustments(List<?> scheduleAdjustments) {
        this.scheduleAdjustments = scheduleAdjustments;
        return this;
    }

    public <T> void setDirect(Property<T> property, T value) {
        properties.put(property, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Property<T> property) {
        return (T) properties.get(property);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public Collection<String> getRoles() {
        return roles;
    }

    @Override
    public List<?> getContactInfo() {
        return contactInfo;
    }

    @Override
    public List<?> getScheduleAdjustments() {
        return scheduleAdjustments;
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return properties.keySet();
    }
}
