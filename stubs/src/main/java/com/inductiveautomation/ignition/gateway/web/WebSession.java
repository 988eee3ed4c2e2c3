/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.web;

import java.util.List;
import java.util.Optional;

/** A session of the gateway web UI: its address and, once signed in, its user. */
public class WebSession {
    private final String id;
    private final String remoteAddr;
    private final UserContext userContext;
    private final List<WebSession> owner;

    public WebSession(String id, String remoteAddr, String userName, List<WebSession> owner) {
        this.id = id;
        this.remoteAddr = remoteAddr;
        this.userContext = new UserContext(userName == null || userName.isBlank() ? null : new WebAuthUser(userName));
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void invalidate() {
        owner.remove(this);
    }

    public static class UserContext {
        private final WebAuthUser webAuthUser;

        UserContext(WebAuthUser webAuthUser) {
            this.webAuthUser = webAuthUser;
        }

        public Optional<WebAuthUser> getWebAuthUser() {
            return Optional.ofNullable(webAuthUser);
        }
    }

    public static class WebAuthUser {
        private final String userName;

        WebAuthUser(String userName) {
            this.userName = userName;
        }

        public String getUserName() {
            return userName;
        }
    }
}
