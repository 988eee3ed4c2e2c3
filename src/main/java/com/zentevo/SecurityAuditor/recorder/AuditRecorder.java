/*
 * Turns monitor callbacks into stored audit rows and applies the anonymization setting to
 * usernames and addresses. Every write goes through runSafely, so a storage failure never reaches
 * the caller. Such a failure is logged as a warning at most about once a minute and at debug
 * otherwise. The anonymization flag is read from SettingsManager on every call, so a changed
 * setting takes effect immediately.
 */
package com.zentevo.SecurityAuditor.recorder;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.SecurityAuditor.audit.UserIdentityResolver;
import com.zentevo.SecurityAuditor.audit.UsernamePseudonymizer;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.model.AuditEntry;
import com.zentevo.SecurityAuditor.db.model.AuditEventRecord;
import com.zentevo.SecurityAuditor.db.model.ResourceChangeEvent;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class AuditRecorder {

    private final AuditRepository auditStorage;
    private final SettingsManager settingsStore;
    private final Logger log;
    private final UserIdentityResolver identityResolver;
    private final UsernamePseudonymizer pseudonymizer;
    /**
     * This holds the time of the last warning. It starts at 0, so the first failure always warns.
     */
    private final AtomicLong lastFailureMillis = new AtomicLong(0L);

    public AuditRecorder(AuditRepository auditStorage, SettingsManager settingsStore, GatewayContext context,
                         UsernamePseudonymizer pseudonymizer, Logger log) {
        this.auditStorage = auditStorage;
        this.settingsStore = settingsStore;
        this.log = log;
        this.pseudonymizer = pseudonymizer;
        this.identityResolver = new UserIdentityResolver(context, log);
    }

    /**
     * One timestamp is captured for both the event row and any login row. Each write is guarded
     * separately, so a failed event save still lets the login save run. identityResolver is called
     * inside the guarded lambda, so its exceptions are swallowed too.
     */
    public void recordEvent(String sessionId, String username, String project, String remoteHost,
                            String remoteAddr, String scope, String action, String maxMem, String prevProject,
                            String rawMessage) {
        Instant timestamp = Instant.now();
        runSafely(() -> auditStorage.saveSession(new AuditEventRecord(timestamp, sessionId,
                username, project, remoteHost, remoteAddr, scope, action, maxMem, prevProject, rawMessage)));

        // Only these three actions, compared trimmed and case-insensitively, count as a login;
        // null becomes "" and never counts.
        String normalizedAction = action == null ? "" : action.trim().toLowerCase();
        boolean recordsLogin = "connected".equals(normalizedAction)
                || "started".equals(normalizedAction)
                || "authenticated".equals(normalizedAction);
        if (recordsLogin) {
            runSafely(() -> auditStorage.recordLogin(timestamp, username, remoteAddr, sessionId, scope,
                    identityResolver.resolveIdentity(username)));
        }
    }

    public void recordProjectEvent(String project, String actor, String action,
                                   Integer resCreated, Integer resModified,
                                   Integer resDeleted, String rawMessage) {
        runSafely(() -> auditStorage.saveProjectEvent(new AuditEntry(Instant.now(), project, actor, action,
                resCreated, resModified, resDeleted, rawMessage)));
    }

    public void recordResourceChange(String project, String actor, String action, String resourcePath, String rawMessage) {
        runSafely(() -> auditStorage.saveResourceChange(new ResourceChangeEvent(Instant.now(), project, actor,
                action, resourcePath, rawMessage)));
    }

    /**
     * A warning needs more than 60000 ms since the last one and a successful compareAndSet.
     * Example: failures at 10:00:00, 10:00:30 and 10:01:01 log warn, debug, warn. Among threads
     * failing at the same moment, only the compareAndSet winner warns.
     */
    private void runSafely(AuditAction action) {
        try {
            action.run();
        } catch (Exception ex) {
            long now = System.currentTimeMillis();
            long lastWarn = lastFailureMillis.get();
            if (now - lastWarn > 60000 && lastFailureMillis.compareAndSet(lastWarn, now)) {
                log.warn("Audit persistence failed. Logs continue but DB writes are degraded.", ex);
            } else {
                log.debug("Audit persistence failed.", ex);
            }
        }
    }

    /**
     * Returns the input, with null turned into "", when anonymization is off, when the name is
     * blank, or when it is system, unknown or unauthenticated in any case. Otherwise it returns
     * the stored pseudonym. If the lookup fails or finds nothing, it computes one, or returns
     * "user_redacted" when there is no pseudonymizer.
     */
    public String pseudonymizeUser(String username) {
        String safeUsername = username == null ? "" : username;
        if (!isAnonymizationEnabled()) {
            return safeUsername;
        }
        if (safeUsername.isBlank()) {
            return safeUsername;
        }
        String normalized = safeUsername.trim().toLowerCase();
        if ("system".equals(normalized) || "unknown".equals(normalized) || "unauthenticated".equals(normalized)) {
            return safeUsername;
        }
        try {
            String cached = auditStorage.lookupPseudonym(safeUsername);
            if (cached != null && !cached.isBlank()) {
                return cached;
            }
        } catch (Exception ignored) {
            // fall back to computing the pseudonym
        }
        return pseudonymizer != null ? pseudonymizer.pseudonymize(safeUsername) : "user_redacted";
    }

    /**
     * Null or blank values come back unchanged. Any other value, whether IPv4, IPv6 or a hostname,
     * becomes the same fixed mask.
     */
    public String maskAddress(String value) {
        if (!isAnonymizationEnabled()) {
            return value;
        }
        if (value == null || value.isBlank()) {
            return value;
        }
        return "***.***.***.***";
    }

    public boolean isAnonymizationEnabled() {
        try {
            // Only a string setting equal to "true", ignoring case, enables anonymization; a
            // missing key means it is off, while an unreadable store means it is on.
            return "true".equalsIgnoreCase(settingsStore.getSettings().get("gdpr.anonymizePii"));
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Unlike Runnable, this interface allows checked exceptions, so repository calls that throw
     * them can be passed to runSafely as lambdas.
     */
    @FunctionalInterface
    private interface AuditAction {
        void run() throws Exception;
    }
}
