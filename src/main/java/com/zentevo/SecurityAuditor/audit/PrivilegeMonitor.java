/*
 * Scans every user source profile for users who hold a configured privileged role but are not
 * listed as eligible, then reports them and can enforce against them. Each run reads the settings
 * and builds a snapshot of each user's matching roles. A string key summarizing that snapshot and
 * both setting lists is compared with the previous run's key. In an enforcement mode,
 * PrivilegeEnforcer is called for every violating user on each run. Log warnings, dispatched
 * notifications and an audit row are produced only when the key changed. User and role names are
 * compared after lowercasing.
 */
package com.zentevo.SecurityAuditor.audit;

import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.user.UserSourceProfile;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.model.AuditEntry;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class PrivilegeMonitor implements Runnable {

    private final GatewayContext context;
    private final AuditRepository auditLog;
    private final SettingsManager settings;
    private final NotificationDispatcher notifier;
    private final PrivilegeEnforcer enforcer;
    private final Logger logger;
    /**
     * Volatile so that a run on another thread sees the last stored key. A real key always
     * contains "|eligible=", so it never equals this initial "", and the first evaluated run
     * counts as changed.
     */
    private volatile String lastSnapshotKey = "";

    public PrivilegeMonitor(GatewayContext context, AuditRepository auditLog, SettingsManager settings,
                            NotificationDispatcher notifier, PrivilegeEnforcer enforcer, Logger logger) {
        this.context = context;
        this.auditLog = auditLog;
        this.settings = settings;
        this.notifier = notifier;
        this.enforcer = enforcer;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            Map<String, String> values = settings.getSettings();
            // Both lists come back lowercased, which is what the case-insensitive checks below
            // rely on.
            Set<String> allowedUsers = parseCsvSet(values.get("privilegeEscalation.eligibleUsers"));
            Set<String> monitoredRoles = parseCsvSet(values.get("privilegeEscalation.privilegedRoles"));
            String enforcementMode = normalizeMode(values.get("privilegeEscalation.enforcementMode"));
            boolean enforcementEnabled = !PrivilegeEnforcer.NOTIFY_ONLY.equals(enforcementMode);

            // With no privileged roles configured nothing is checked, and the stored key is left
            // as it was.
            if (monitoredRoles.isEmpty()) {
                return;
            }

            Snapshot snapshot = buildSnapshot(monitoredRoles, allowedUsers);
            boolean snapshotChanged = !snapshot.key.equals(lastSnapshotKey);
            // In notify-only mode an unchanged snapshot means the same violations were already
            // reported, so nothing is repeated.
            if (!snapshotChanged && !enforcementEnabled) {
                return;
            }

            // The key is stored before violations are computed, so a state with no violations is
            // remembered too.
            lastSnapshotKey = snapshot.key;
            List<Violation> violations = violationsFrom(snapshot, allowedUsers, monitoredRoles);
            if (violations.isEmpty()) {
                return;
            }

            List<String> enforcementMessages = new ArrayList<>();
            if (enforcementEnabled) {
                // Enforcement runs on every pass; notifications only when the snapshot changed.
                enforcementMessages = enforceAndLog(enforcementMode, violations);
                // The snapshot was taken before enforcement, so roles removed here show up in the
                // key on the next run.
                if (!snapshotChanged) {
                    return;
                }
            }

            for (Violation violation : violations) {
                try {
                    // The MDC fields let log output carry the user, roles and profile. MDC.clear()
                    // in the finally block removes every MDC key on this thread, not only these
                    // three.
                    MDC.put("secAudit_userName", violation.userName);
                    MDC.put("secAudit_userRoles", violation.roles.toString());
                    MDC.put("secAudit_profile", violation.profileName);
                    logger.warn("Privilege detection violation: user '{}' in profile '{}' has privileged role(s) {} but is not in eligible users list.",
                            violation.userName, violation.profileName, violation.roles);
                } finally {
                    MDC.clear();
                }
            }

            String summary = "Unauthorized privileged-role assignments detected: " + violations.size();
            // One detail line per violation, such as "profile=default user=bob
            // roles=Administrator", followed by any enforcement messages.
            List<String> details = new ArrayList<>(violations.stream()
                    .map(v -> String.format("profile=%s user=%s roles=%s", v.profileName, v.userName, String.join(",", v.roles)))
                    .collect(Collectors.toList()));
            details.addAll(enforcementMessages);
            notifier.dispatchNotifications(values.get("privilegeEscalation.notifications"), summary, details);

            // A failed audit write is logged only at debug; the notification has already been
            // dispatched.
            try {
                auditLog.saveProjectEvent(new AuditEntry(
                        Instant.now(), "gateway", "securityauditor", "PRIVILEGE_ESCALATION_VIOLATION",
                        null, null, null, summary));
            } catch (Exception e) {
                logger.debug("Could not persist privilege detection violation summary to audit table.", e);
            }
        } catch (Exception ex) {
            logger.error("Privilege detection monitor failed.", ex);
        }
    }

    /**
     * Every user of every profile is included, even with no matching roles, so adding or removing
     * any user changes the key. A failure while listing is logged at debug, and entries added
     * before it are kept.
     */
    private Snapshot buildSnapshot(Set<String> monitoredRoles, Set<String> allowedUsers) {
        List<UserRoles> usersWithRoles = new ArrayList<>();

        try {
            var profileNames = context.getUserSourceManager().getUserProfileHandler().getResources();
            for (Object profileNameObj : profileNames) {
                // Profile names come from a reflective name() call; null or blank names are
                // skipped.
                String profileName = enumName(profileNameObj);
                if (profileName == null || profileName.isBlank()) {
                    continue;
                }
                UserSourceProfile profile = context.getUserSourceManager().getProfile(profileName);
                if (profile == null) {
                    continue;
                }
                for (User user : profile.getUsers(false)) {
                    String userName = userLabel(user);
                    // Sorting ignores case, so the order in which the source returns roles does
                    // not change the key.
                    List<String> matchingRoles = user.getRoles().stream()
                            .filter(role -> monitoredRoles.contains(role.toLowerCase(Locale.ROOT)))
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .collect(Collectors.toList());
                    usersWithRoles.add(new UserRoles(profileName, userName, matchingRoles));
                }
            }
        } catch (Exception e) {
            logger.debug("Unable to fetch user profiles via resource handler. Falling back to empty snapshot.", e);
        }

        // Users are sorted by profile and then by user name, ignoring case, and both setting sets
        // are appended in sorted form, so editing either list also changes the key. For example,
        // default/bob holding Administrator, eligible {alice} and privileged {administrator} give
        // "default|bob|Administrator|eligible=alice|privileged=administrator".
        String key = usersWithRoles.stream()
                .sorted((left, right) -> {
                    int profile = left.profileName.compareToIgnoreCase(right.profileName);
                    return profile != 0 ? profile : left.userName.compareToIgnoreCase(right.userName);
                })
                .map(u -> u.profileName + "|" + u.userName + "|" + String.join(",", u.roles))
                .collect(Collectors.joining(";"))
                + "|eligible=" + String.join(",", new TreeSet<>(allowedUsers))
                + "|privileged=" + String.join(",", new TreeSet<>(monitoredRoles));

        return new Snapshot(usersWithRoles, key);
    }

    /**
     * A user is a violation only when holding at least one matching role. Eligibility is checked
     * by lowercased user name alone, so an eligible name is exempt in every profile.
     */
    private List<Violation> violationsFrom(Snapshot snapshot, Set<String> allowedUsers, Set<String> monitoredRoles) {
        if (snapshot.users.isEmpty() || monitoredRoles.isEmpty()) {
            return Collections.emptyList();
        }

        List<Violation> violations = new ArrayList<>();
        for (UserRoles entry : snapshot.users) {
            if (entry.roles.isEmpty() || allowedUsers.contains(entry.userName.toLowerCase(Locale.ROOT))) {
                continue;
            }
            violations.add(new Violation(entry.profileName, entry.userName, entry.roles));
        }
        return violations;
    }

    /**
     * Each violation yields one summary line, such as "enforcement profile=default user=bob
     * mode=remove_roles rolesRemoved=1 sessionsTerminated=0", followed by the enforcer's messages
     * with the user prefixed. A warning is logged only when something changed, so repeated runs
     * with nothing left to do stay quiet.
     */
    private List<String> enforceAndLog(String mode, List<Violation> violations) {
        List<String> messages = new ArrayList<>();
        for (Violation violation : violations) {
            PrivilegeEnforcer.EnforcementResult result = enforcer.enforce(mode, violation.profileName, violation.userName, violation.roles);
            String summary = String.format("enforcement profile=%s user=%s mode=%s rolesRemoved=%d sessionsTerminated=%d",
                    violation.profileName, violation.userName, mode, result.removedRoles, result.terminatedSessions);
            messages.add(summary);
            messages.addAll(result.messages.stream()
                    .map(message -> "enforcementDetail user=" + violation.userName + " " + message)
                    .collect(Collectors.toList()));

            if (result.hasChanges()) {
                logger.warn(summary);
            }
        }
        return messages;
    }

    /**
     * Same rules as the enforcer's normalization: null or unknown gives notify-only, which turns
     * enforcement off.
     */
    private String normalizeMode(String mode) {
        if (mode == null) {
            return PrivilegeEnforcer.NOTIFY_ONLY;
        }

        String normalized = mode.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case PrivilegeEnforcer.TERMINATE_SESSIONS:
            case PrivilegeEnforcer.REMOVE_ROLES:
            case PrivilegeEnforcer.REMOVE_ROLES_AND_TERMINATE:
                return normalized;
            default:
                return PrivilegeEnforcer.NOTIFY_ONLY;
        }
    }

    /**
     * For example, "Admin, ,Ops" gives {"admin","ops"}. Blank or null input gives an empty
     * immutable set.
     */
    private Set<String> parseCsvSet(String value) {
        if (value == null || value.isBlank()) {
            return Collections.emptySet();
        }
        Set<String> entries = new HashSet<>();
        for (String entry : value.split(",")) {
            String trimmed = entry.trim();
            if (!trimmed.isEmpty()) {
                entries.add(trimmed.toLowerCase(Locale.ROOT));
            }
        }
        return entries;
    }

    /**
     * The Username property is used first, then the id, then "unknown-user". Eligibility checks
     * and enforcement lookups both use this label, so a user without a username is matched by id.
     */
    private String userLabel(User user) {
        String username = user.get(User.Username);
        if (username != null && !username.isBlank()) {
            return username;
        }
        if (user.getId() != null && !user.getId().isBlank()) {
            return user.getId();
        }
        return "unknown-user";
    }

    /**
     * Works for any value with a public name() method; anything else gives null, and that profile
     * is skipped.
     */
    private String enumName(Object value) {
        try {
            Object name = value.getClass().getMethod("name").invoke(value);
            return name == null ? null : String.valueOf(name);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static class Snapshot {
        final List<UserRoles> users;
        final String key;

        Snapshot(List<UserRoles> users, String key) {
            this.users = users;
            this.key = key;
        }
    }

    /**
     * A null role list becomes an empty list, so the key building and the emptiness checks never
     * see null.
     */
    private static class UserRoles {
        final String profileName;
        final String userName;
        final List<String> roles;

        UserRoles(String profileName, String userName, List<String> roles) {
            this.profileName = profileName;
            this.userName = userName;
            this.roles = roles == null ? new ArrayList<>() : roles;
        }
    }

    private static class Violation {
        final String profileName;
        final String userName;
        final List<String> roles;

        Violation(String profileName, String userName, List<String> roles) {
            this.profileName = profileName;
            this.userName = userName;
            // Duplicates are removed and the roles sorted in case-sensitive natural order, so
            // ["admin","Admin"] keeps both as ["Admin","admin"].
            this.roles = new ArrayList<>(new TreeSet<>(roles));
        }
    }
}
