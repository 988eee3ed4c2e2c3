/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.clientcomm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewaySessionManager {
    private final List<ClientReqSession> sessions = new CopyOnWriteArrayList<>();

    public List<ClientReqSession> findSessions() {
        return List.copyOf(sessions);
    }

    public void add(ClientReqSession session) {
        session.attach(this);
        sessions.add(session);
    }

    public void remove(ClientReqSession session) {
        sessions.remove(session);
    }

    public void clear() {
        sessions.clear();
    }
}
