/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.web;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The gateway web UI's sessions. */
public class WebSessionManager {
    private final List<WebSession> sessions = new CopyOnWriteArrayList<>();

    public List<WebSession> getSessions() {
        return sessions;
    }
}
