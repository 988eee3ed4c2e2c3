/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.perspective.gateway.api;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.perspective.gateway.session.InternalSession;
import com.inductiveautomation.perspective.gateway.session.PerspectiveSessionInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Perspective module of one gateway and its open sessions. */
public class PerspectiveContext {
    private static final Map<GatewayContext, PerspectiveContext> BY_GATEWAY = new WeakHashMap<>();
    private final SessionMonitor sessionMonitor = new SessionMonitor();

    /**
     * Here any gateway context gets an empty Perspective context on its first call, even with no
     * Perspective module installed, which the real lookup needs.
     */
    public static synchronized PerspectiveContext get(GatewayContext context) {
        return BY_GATEWAY.computeIfAbsent(context, c -> new PerspectiveContext());
    }

    public SessionMonitor getSessionMonitor() {
        return sessionMonitor;
    }

    public static class SessionMonitor {
        private final List<InternalSession> sessions = new CopyOnWriteArrayList<>();

        public List<InternalSession> getSessions() {
            return sessions;
        }

        public List<PerspectiveSessionInfo> getSessionInfos() {
            return sessions.stream().map(InternalSession::getInfo).toList();
        }

        public Optional<InternalSession> findSession(UUID id) {
            return sessions.stream().filter(s -> s.getInfo().getId().equals(id.toString())).findFirst();
        }
    }
}
