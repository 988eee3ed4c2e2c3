/*
 * Polls the gateway's web sessions through reflection and turns differences between successive
 * polls into audit events. Each run reads the current sessions and compares them with
 * knownSessions from the previous run. It records connected, authenticated, logged_out or
 * disconnected through recordSessionEvent, and keeps activeUsers in step for getActiveUsers. The
 * two maps are the only state carried between runs, and a session is reported only while its user
 * is not anonymous by isAnonymous.
 */
package com.zentevo.SecurityAuditor.sessions;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.SecurityAuditor.recorder.AuditRecorder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks web sessions on the gateway and records audit events when users connect,
 * authenticate, log out or disconnect.
 */
public class GatewayWebSessionMonitor implements Runnable {

    private final Logger logger = LoggerFactory.getLogger("SecurityAuditor.GatewayWebSessionMonitor");
    private final GatewayContext gatewayContext;
    private final AuditRecorder auditRecorder;
    /**
     * Every session seen on the last poll with a usable id, anonymous ones included, so a later
     * login on the same id is reported as authenticated rather than connected.
     */
    private final Map<String, SessionInfo> knownSessions = new HashMap<>();
    /**
     * Session id to user name, holding only sessions whose current user is not anonymous.
     */
    private final Map<String, String> activeUsers = new HashMap<>();

    public GatewayWebSessionMonitor(GatewayContext gatewayContext, AuditRecorder auditRecorder) {
        this.gatewayContext = gatewayContext;
        this.auditRecorder = auditRecorder;
    }

    @Override
    public void run() {
        try {
            Object webResourceManager = gatewayContext.getWebResourceManager();
            // A missing method or null result ends this run before the stale sweep, so known
            // sessions are kept as they were.
            Object webSessionManager = invokeGetter(webResourceManager, "getWebSessionManager");
            if (webSessionManager == null) {
                return;
            }

            Object sessionsObject = invokeGetter(webSessionManager, "getSessions");
            // A result that is not a Collection becomes an empty list, so the sweep below treats
            // every known session as gone and records disconnected for each authenticated one.
            Collection<?> sessions = asCollection(sessionsObject);

            Map<String, SessionInfo> currentSessions = new HashMap<>();
            for (Object sessionObject : sessions) {
                SessionInfo current = buildSessionInfo(sessionObject);
                if (current == null || current.sessionId.isBlank()) {
                    continue;
                }
                currentSessions.put(current.sessionId, current);

                SessionInfo known = knownSessions.get(current.sessionId);
                if (known == null) {
                    knownSessions.put(current.sessionId, current);
                    // A new anonymous session is remembered but produces no event and no active
                    // user entry.
                    if (!isAnonymous(current.userName)) {
                        activeUsers.put(current.sessionId, current.userName);
                        recordSessionEvent(current, "connected", null);
                    }
                    continue;
                }

                // Only a change of user name counts; a new remote address alone is neither stored
                // nor reported.
                if (!Objects.equals(known.userName, current.userName)) {
                    knownSessions.put(current.sessionId, current);
                    boolean knownAuthenticated = !isAnonymous(known.userName);
                    boolean currentAuthenticated = !isAnonymous(current.userName);

                    // Anonymous to anonymous, such as unknown to Unauthenticated, updates the
                    // stored record but records nothing; a switch between two named users takes
                    // the authenticated branch with the old name as previousUser.
                    if (knownAuthenticated && !currentAuthenticated) {
                        activeUsers.remove(current.sessionId);
                        recordSessionEvent(known, "logged_out", null);
                    } else if (currentAuthenticated) {
                        activeUsers.put(current.sessionId, current.userName);
                        recordSessionEvent(current, "authenticated", known.userName);
                    }
                }
            }

            // Stale ids are collected first and removed in a second loop, because removing from
            // knownSessions while iterating its entry set would throw
            // ConcurrentModificationException.
            List<String> staleSessions = new ArrayList<>();
            for (Map.Entry<String, SessionInfo> knownEntry : knownSessions.entrySet()) {
                if (!currentSessions.containsKey(knownEntry.getKey())) {
                    staleSessions.add(knownEntry.getKey());
                }
            }
            for (String staleId : staleSessions) {
                SessionInfo stale = knownSessions.remove(staleId);
                activeUsers.remove(staleId);
                if (stale != null && !isAnonymous(stale.userName)) {
                    recordSessionEvent(stale, "disconnected", null);
                }
            }

        } catch (Exception e) {
            // A failure is logged only at debug level and can leave the maps partly updated for
            // this run.
            logger.debug("Gateway web session monitor failed.", e);
        }
    }

    public Set<String> getActiveUsers() {
        return activeUsers.values().stream()
                .filter(value -> !isAnonymous(value))
                .collect(Collectors.toSet());
    }

    /**
     * Without a recorder, events are dropped while the maps are still maintained; the message
     * becomes, for example, Gateway web session authenticated from unknown.
     */
    private void recordSessionEvent(SessionInfo session, String action, String previousUser) {
        if (auditRecorder == null) {
            return;
        }

        auditRecorder.recordEvent(
                session.sessionId,
                session.userName,
                "Gateway",
                null,
                session.remoteAddress,
                "Gateway",
                action,
                null,
                null,
                "Gateway web session " + action + (previousUser != null ? " from " + previousUser : ""));
    }

    /**
     * Null, blank, and unknown or unauthenticated in any case with surrounding spaces, such as "
     * Unknown ", count as anonymous, which covers the unknown default set by buildSessionInfo.
     */
    private boolean isAnonymous(String user) {
        if (user == null || user.isBlank()) {
            return true;
        }
        String normalized = user.trim().toLowerCase();
        return "unknown".equals(normalized) || "unauthenticated".equals(normalized);
    }

    /**
     * The user name stays unknown when there is no user context, no web auth user, or the first
     * non-null name getter yields a blank string.
     */
    private SessionInfo buildSessionInfo(Object sessionObject) {
        String sessionId = toStringOrEmpty(invokeFirstGetter(sessionObject, "getId", "getSessionId"));
        String remoteAddress = toStringOrEmpty(invokeFirstGetter(sessionObject, "getRemoteAddr", "getClientAddress", "getHost"));

        Object userContext = invokeGetter(sessionObject, "getUserContext");
        Object webAuthUser = null;
        if (userContext != null) {
            webAuthUser = unwrapOptional(invokeGetter(userContext, "getWebAuthUser"));
        }

        String userName = "unknown";
        if (webAuthUser != null) {
            Object userNameObject = invokeFirstGetter(webAuthUser, "getUserName", "getUsername", "getId", "getName");
            String candidate = toStringOrEmpty(userNameObject);
            if (!candidate.isBlank()) {
                userName = candidate;
            }
        }

        return new SessionInfo(sessionId, userName, remoteAddress);
    }

    /**
     * An object whose isPresent returns true yields get(); false or a non-Boolean yields null; an
     * object lacking either method is returned unchanged, so a plain user object passes through.
     */
    private Object unwrapOptional(Object optionalObject) {
        if (optionalObject == null) {
            return null;
        }
        try {
            Object isPresent = optionalObject.getClass().getMethod("isPresent").invoke(optionalObject);
            if (!(isPresent instanceof Boolean) || !((Boolean) isPresent)) {
                return null;
            }
            return optionalObject.getClass().getMethod("get").invoke(optionalObject);
        } catch (Exception ignored) {
            return optionalObject;
        }
    }

    private Collection<?> asCollection(Object sessionsObject) {
        if (sessionsObject instanceof Collection<?>) {
            return (Collection<?>) sessionsObject;
        }
        return Collections.emptyList();
    }

    private Object invokeGetter(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first non-null result in the given order; names the target lacks are skipped
     * because invokeGetter returns null for them, so a session with no getId but a getSessionId
     * uses the latter.
     */
    private Object invokeFirstGetter(Object target, String... methodNames) {
        if (target == null || methodNames == null) {
            return null;
        }
        for (String methodName : methodNames) {
            Object value = invokeGetter(target, methodName);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private String toStringOrEmpty(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    private static class SessionInfo {
        final String sessionId;
        final String userName;
        final String remoteAddress;

        SessionInfo(String sessionId, String userName, String remoteAddress) {
            // Null fields are replaced so later isBlank and equals calls never see null; an empty
            // session id is then skipped by run.
            this.sessionId = sessionId != null ? sessionId : "";
            this.userName = userName != null ? userName : "unknown";
            this.remoteAddress = remoteAddress != null ? remoteAddress : "";
        }
    }
}
