/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.user;

import com.inductiveautomation.ignition.common.config.Property;

import java.util.Collection;
import java.util.List;

public interface User {
    Property<String> Username = new Property<>("Username");

    <T> T get(Property<T> property);

    String getId();

    String getProfileName();

    Collection<String> getRoles();

    List<?> getContactInfo();

    List<?> getScheduleAdjustments();

    Collection<Property<?>> getProperties();
}
