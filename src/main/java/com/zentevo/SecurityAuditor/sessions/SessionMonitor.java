/*
 * Polls the gateway's client sessions on each run and records disconnected, connected and
 * project_changed events by comparing them with sessionsById, the only state kept between runs.
 * refreshSessions first sweeps out sessions that vanished, then handles new and changed ones.
 * recordChange writes each event both to the log, with details in the MDC, and to the
 * AuditRecorder.
 */
package com.zentevo.SecurityAuditor.sessions;

import com.inductiveautomation.ignition.common.model.ApplicationScope;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.SecurityAuditor.recorder.AuditRecorder;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Polls gateway sessions, detects changes, and records audit events.
 */
public class SessionMonitor implements Runnable {
  private final GatewayContext gatewayContext;
  private final AuditRecorder auditRecorder;
  private final Logger logger = LoggerFactory.getLogger("SecurityAuditor.SessionMonitor");
  /**
   * Only sessions whose userName attribute was present when first seen are stored; each record
   * reflects the state at connection or at the last project change.
   */
  private final Map<String, SessionRecord> sessionsById = new HashMap<>();

  public SessionMonitor(GatewayContext gatewayContext, AuditRecorder auditRecorder) {
    this.gatewayContext = gatewayContext;
    this.auditRecorder = auditRecorder;
  }

  @Override
  public void run() {
    refreshSessions();
  }

  private void refreshSessions() {
    try {
      List<ClientReqSession> activeSessions = gatewayContext.getGatewaySessionManager().findSessions();

      // Null ids are dropped here, so the sweep below compares known ids only against real ones.
      Set<String> activeSessionIds = activeSessions.stream()
          .map(HttpSession::getId)
          .filter(Objects::nonNull)
          .collect(Collectors.toSet());

      Iterator<Map.Entry<String, SessionRecord>> iterator = sessionsById.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, SessionRecord> entry = iterator.next();
        // The departing record is reported before removal, using the last values stored for it.
        if (!activeSessionIds.contains(entry.getKey())) {
          recordChange(entry.getValue(), "disconnected", null);
          iterator.remove();
        }
      }

      for (ClientReqSession session : activeSessions) {
        String sessionId = session.getId();
        SessionRecord previous = sessionsById.get(sessionId);
        SessionRecord current = new SessionRecord(session);

        if (previous == null) {
          // A session without a userName attribute is not stored, so it is checked again on every
          // poll and reported as connected once the attribute appears.
          if ("unknown".equals(current.userName)) {
            continue;
          }
          sessionsById.put(sessionId, current);
          recordChange(current, "connected", null);
          continue;
        }

        // Only a project change replaces the stored record; changes of user, address or memory use
        // alone are neither stored nor reported.
        if (!Objects.equals(previous.projectName, current.projectName)) {
          sessionsById.put(sessionId, current);
          recordChange(current, "project_changed", previous.projectName);
        }
      }
    } catch (Exception exception) {
      logger.error("Error occurred while updating gateway sessions.", exception);
    }
  }

  private void recordChange(SessionRecord record, String action, String previousProject) {
    // The log context gets the pseudonymized user and masked address, while recordEvent below is
    // passed the raw userName and remoteAddr.
    String actor = auditRecorder != null ? auditRecorder.pseudonymizeUser(record.userName) : record.userName;
    String maskedAddress = auditRecorder != null ? auditRecorder.maskAddress(record.remoteAddr) : record.remoteAddr;

    try {
      MDC.put("fbSession_actor", actor);
      MDC.put("fbSession_project", record.projectName);
      MDC.put("fbSession_remoteHost", record.remoteHost);
      MDC.put("fbSession_remoteAddr", maskedAddress);
      MDC.put("fbSession_scope", record.scope);
      MDC.put("fbSession_maxMem", record.memoryUsed);
      MDC.put("fbSession_action", action);

      if (previousProject != null) {
        MDC.put("fbSession_prevProject", previousProject);
      }

      // The info line is written while the MDC keys are set, so the log line carries them; other
      // action names log nothing but are still recorded.
      switch (action) {
        case "disconnected" -> logger.info("Detected stale session");
        case "connected" -> logger.info("Detected new session");
        case "project_changed" -> logger.info("Detected project switch");
        default -> {
          // no-op
        }
      }

      if (auditRecorder != null) {
        auditRecorder.recordEvent(
            record.sessionId,
            record.userName,
            record.projectName,
            record.remoteHost,
            record.remoteAddr,
            record.scope,
            action,
            record.memoryUsed,
            previousProject,
            "Gateway session " + action);
      }
    } finally {
      // Clears every MDC key on the thread, not only the fbSession ones, so values set by a caller
      // do not survive this call.
      MDC.clear();
    }
  }

  private static class SessionRecord {
    final String sessionId;
    final String userName;
    final String projectName;
    final String remoteHost;
    final String remoteAddr;
    final String scope;
    final String memoryUsed;

    public SessionRecord(ClientReqSession session) {
      this.sessionId = toStringOrUnknown(session.getId());
      this.userName = toStringOrUnknown(session.getAttribute("userName"));
      this.projectName = toStringOrUnknown(session.getAttribute("projectName"));
      this.remoteHost = toStringOrUnknown(session.getAttribute("remoteHost"));
      this.remoteAddr = toStringOrUnknown(session.getAttribute("remoteAddr"));
      this.scope = ApplicationScope.toString(session.getScope()).toLowerCase();
      this.memoryUsed = formatMemUsed(session);
    }

    private String toStringOrUnknown(Object value) {
      return value != null ? value.toString() : "unknown";
    }

    /**
     * Uses the second element of a long[] attribute with at least two entries, so {512, 1024}
     * gives 1024; any other value or a failed read gives N/A.
     */
    private String formatMemUsed(ClientReqSession session) {
      try {
        Object raw = session.getAttribute("memUsed");
        if (raw instanceof long[] values && values.length > 1) {
          return Long.toString(values[1]);
        }
      } catch (Exception ignored) {
        // Attribute not readable; fall back to N/A.
      }
      return "N/A";
    }
  }
}
