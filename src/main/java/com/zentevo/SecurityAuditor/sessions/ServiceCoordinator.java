/*
 * Tracks Perspective sessions by comparing snapshots. start registers pollSessions with the
 * gateway execution manager at a one-second rate, and stop unregisters every task under this
 * class's name. Each poll maps the current sessions that have an id and a non-blank user. It
 * records connected for ids missing from the previous map and disconnected for previous ids
 * missing from the new one, then swaps the new map in. A session whose user name becomes blank is
 * dropped from the map and so is reported as disconnected.
 */
package com.zentevo.SecurityAuditor.sessions;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.session.PerspectiveSessionInfo;
import com.zentevo.SecurityAuditor.recorder.AuditRecorder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls Perspective sessions every second and records a "connected" row for each new session that
 * has a user and a "disconnected" row for each one that is gone.
 */
public class ServiceCoordinator {

    private final Logger logger = LoggerFactory.getLogger("SecurityAuditor.ServiceCoordinator");
    private final GatewayContext gatewayContext;
    private final AuditRecorder auditRecorder;
    private final PerspectiveContext perspectiveContext;
    /** Sessions seen on the last poll, by session id. */
    private Map<String, PerspectiveSessionInfo> knownSessions = new HashMap<>();

    public ServiceCoordinator(GatewayContext gatewayContext, AuditRecorder auditRecorder) {
        this.gatewayContext = gatewayContext;
        this.auditRecorder = auditRecorder;
        this.perspectiveContext = PerspectiveContext.get(gatewayContext);
    }

    public void start() {
        gatewayContext.getExecutionManager().registerAtFixedRate(getClass().getName(), "Perspective session checker",
                this::pollSessions, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        gatewayContext.getExecutionManager().unRegisterAll(getClass().getName());
    }

    private synchronized void pollSessions() {
        try {
            Map<String, PerspectiveSessionInfo> current = new HashMap<>();
            for (PerspectiveSessionInfo info : perspectiveContext.getSessionMonitor().getSessionInfos()) {
                // Sessions without an id or user are skipped. An anonymous session is first
                // recorded as connected on the poll after it gains a user.
                if (info.getId() == null || info.getUsername() == null || info.getUsername().isBlank()) {
                    continue;
                }
                current.put(info.getId(), info);
                if (!knownSessions.containsKey(info.getId())) {
                    record(info, "connected");
                }
            }
            for (PerspectiveSessionInfo gone : knownSessions.values()) {
                if (!current.containsKey(gone.getId())) {
                    record(gone, "disconnected");
                }
            }
            // Only reached when both loops finish. If an exception is thrown, the old map stays,
            // and differences already recorded in that poll are found and recorded again on the
            // next one.
            knownSessions = current;
        } catch (Exception e) {
            logger.warn("Perspective session poll failed.", e);
        }
    }

    private void record(PerspectiveSessionInfo info, String action) {
        auditRecorder.recordEvent(info.getId(), info.getUsername(), info.getProjectName(), null,
                info.getRemoteAddress(), "perspective", action, null, null, "Perspective session " + action);
    }
}
