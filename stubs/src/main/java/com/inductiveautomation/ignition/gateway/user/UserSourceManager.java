/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.user;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The gateway's user sources, by name. */
public class UserSourceManager {
    private final Map<String, UserSourceProfile> profiles = new ConcurrentHashMap<>();
    private final UserProfileHandler handler = new UserProfileHandler();

    public Map<String, UserSourceProfile> getProfiles() {
        return profiles;
    }

    public UserSourceProfile getProfile(String name) {
        return profiles.get(name);
    }

    public UserProfileHandler getUserProfileHandler() {
        return handler;
    }

    public class UserProfileHandler {
        public List<ProfileResource> getResources() {
            return profiles.keySet().stream().sorted().map(ProfileResource::new).toList();
        }
    }

    public record ProfileResource(String name) {
    }
}
