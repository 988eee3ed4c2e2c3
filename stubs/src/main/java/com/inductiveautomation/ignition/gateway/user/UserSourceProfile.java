/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.user;

import com.inductiveautomation.ignition.common.gui.UICallback;
import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.common.user.UserSourceEditCapability;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** One user source: its users, and whether user metadata (roles) can be edited. */
public class UserSourceProfile {
    private final String name;
    private final boolean editable;
    private final List<User> users = new CopyOnWriteArrayList<>();

    public UserSourceProfile(String name, boolean editable) {
        this.name = name;
        this.editable = editable;
    }

    public String getName() {
        return name;
    }

    /**
     * includeDisabled is ignored here; the gateway leaves out disabled users when it is false.
     */
    public List<User> getUsers(boolean includeDisabled) {
        return List.copyOf(users);
    }

    public void addUser(User user) {
        users.add(user);
    }

    public Optional<User> getUser(String username) {
        return users.stream().filter(u -> username.equalsIgnoreCase(u.get(User.Username))).findFirst();
    }

    public Set<UserSourceEditCapability> getEditFlags() {
        return editable ? EnumSet.of(UserSourceEditCapability.EDIT_USER_META) : EnumSet.noneOf(UserSourceEditCapability.class);
    }

    /** Replaces the user with the same id. */
    public void alterUser(User user, UICallback callback) {
        if (!editable) {
            throw new UnsupportedOperationException("User source '" + name + "' cannot edit users.");
        }
        users.replaceAll(existing -> existing.getId().equals(user.getId()) ? user : existing);
    }
}
