/*
 * Carries out one enforcement action against a single user once a privileged-role violation is
 * found. A mode string decides the action: strip the configured privileged roles from the user's
 * record in a user source profile, close the user's Gateway client, Gateway web and Perspective
 * sessions, or do both. An unrecognized mode does nothing. Each step writes counts and readable
 * messages into one shared EnforcementResult and catches its own exceptions, so a failure in one
 * step does not stop the later steps. Web and Perspective session details are read through
 * reflective getter helpers, which yield null or empty strings instead of throwing.
 */
package com.zentevo.SecurityAuditor.audit;

import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.gui.UICallback;
import com.inductiveautomation.ignition.common.user.BasicUser;
import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.common.user.UserSourceEditCapability;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.user.UserSourceProfile;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.session.InternalSession;
import com.inductiveautomation.perspective.gateway.session.PerspectiveSessionInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class PrivilegeEnforcer {

    /**
     * Mode values are lowercase so that they match the trimmed, lowercased input from
     * normalizeMode; PrivilegeMonitor uses the same constants.
     */
    public static final String NOTIFY_ONLY = "notify_only";
    public static final String TERMINATE_SESSIONS = "terminate_sessions";
    public static final String REMOVE_ROLES = "remove_roles";
    public static final String REMOVE_ROLES_AND_TERMINATE = "remove_roles_and_terminate";

    private final GatewayContext gatewayContext;
    private final PerspectiveContext perspectiveContext;
    private final Logger logger;

    public PrivilegeEnforcer(GatewayContext gatewayContext, Logger logger) {
        this.gatewayContext = gatewayContext;
        // Resolved once at construction; every Perspective session lookup goes through this
        // context.
        this.perspectiveContext = PerspectiveContext.get(gatewayContext);
        this.logger = logger;
    }

    /**
     * Role removal runs before any session is closed. For example, " Remove_Roles_And_Terminate"
     * normalizes to the combined mode, which runs all four steps in order into the same result.
     */
    public EnforcementResult enforce(String mode, String profileName, String userName, Collection<String> privilegedRoles) {
        String normalizedMode = normalizeMode(mode);
        if (NOTIFY_ONLY.equals(normalizedMode)) {
            // The result has zero counts and no messages, so hasChanges() is false.
            return EnforcementResult.create();
        }

        EnforcementResult result = new EnforcementResult();

        if (REMOVE_ROLES.equals(normalizedMode) || REMOVE_ROLES_AND_TERMINATE.equals(normalizedMode)) {
            removeRoles(profileName, userName, privilegedRoles, result);
        }
        if (TERMINATE_SESSIONS.equals(normalizedMode) || REMOVE_ROLES_AND_TERMINATE.equals(normalizedMode)) {
            terminateGatewaySessions(userName, result);
            terminateWebSessions(userName, result);
            terminatePerspectiveSessions(userName, result);
        }

        return result;
    }

    /**
     * A null, misspelled or unknown mode falls back to notify-only, so bad input disables
     * enforcement instead of failing. For example, "TERMINATE_SESSIONS " becomes
     * "terminate_sessions".
     */
    private String normalizeMode(String mode) {
        if (mode == null) {
            return NOTIFY_ONLY;
        }

        String normalized = mode.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case TERMINATE_SESSIONS:
            case REMOVE_ROLES:
            case REMOVE_ROLES_AND_TERMINATE:
                return normalized;
            default:
                return NOTIFY_ONLY;
        }
    }

    private void removeRoles(String profileName, String userName, Collection<String> privilegedRoles,
                             EnforcementResult result) {
        try {
            UserSourceProfile profile = gatewayContext.getUserSourceManager().getProfile(profileName);
            if (profile == null) {
                result.messages.add("role removal skipped: user source profile not found: " + profileName);
                return;
            }

            // The profile must advertise the user-metadata edit capability before any role is
            // touched; null flags are treated as not editable.
            Set<?> editFlags = profile.getEditFlags();
            if (editFlags == null
                    || !editFlags.contains(UserSourceEditCapability.EDIT_USER_META)) {
                result.messages.add("role removal skipped: user source is not editable for user metadata: " + profileName);
                return;
            }

            Optional<User> maybeUser = profile.getUser(userName);
            if (maybeUser.isEmpty()) {
                result.messages.add("role removal skipped: user not found in profile: " + profileName + "/" + userName);
                return;
            }

            User user = maybeUser.get();
            // Matching ignores case. Privileged {"Administrator"} becomes {"administrator"}, so
            // user roles ["ADMINISTRATOR","Operator"] leave ["Operator"]. Null roles are kept.
            Set<String> lowerCasePrivilegedRoles = toLowerCaseSet(privilegedRoles);
            List<String> remainingRoles = user.getRoles().stream()
                    .filter(role -> role == null || !lowerCasePrivilegedRoles.contains(role.toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());

            // An equal count means no role was filtered out, so alterUser is never called when
            // there is nothing to change.
            if (remainingRoles.size() == user.getRoles().size()) {
                result.messages.add("role removal skipped: no configured privileged roles remained on user: " + userName);
                return;
            }

            // The replacement user keeps the original id, contact info and schedule adjustments
            // but holds only the remaining roles. The profile name falls back to the argument when
            // the user has none.
            BasicUser updatedUser = new BasicUser(
                    user.getProfileName() != null ? user.getProfileName() : profileName,
                    user.getId(),
                    remainingRoles,
                    user.getContactInfo()
            ).setScheduleAdjustments(user.getScheduleAdjustments());

            // Carries over the source user's properties, which the constructor does not take.
            copyUserProperties(user, updatedUser);

            // removedRoles is set only after alterUser returns. If alterUser throws, the count
            // stays 0 and the catch below records a failure message instead.
            profile.alterUser(updatedUser, UICallback.NOOP);
            result.removedRoles = user.getRoles().size() - remainingRoles.size();
            result.messages.add("removed " + result.removedRoles + " privileged role(s) from " + profileName + "/" + userName);
        } catch (Exception ex) {
            result.messages.add("role removal failed for " + profileName + "/" + userName + ": " + errorMessage(ex));
            logger.warn("Privileged role removal failed for profile='{}' user='{}'.", profileName, userName, ex);
        }
    }

    /**
     * Best effort: if copying fails part way, properties copied before the failure stay set, the
     * failure is logged only at debug, and role removal still proceeds. Raw types are needed
     * because each Property is generic in its value type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void copyUserProperties(User source, BasicUser target) {
        try {
            for (Property property : source.getProperties()) {
                target.setDirect(property, source.get(property));
            }
        } catch (Exception ex) {
            logger.debug("Could not copy all user properties while removing privileged roles.", ex);
        }
    }

    /**
     * A null collection gives an empty set, and null or blank entries are skipped, so they can
     * never match a role.
     */
    private Set<String> toLowerCaseSet(Collection<String> values) {
        Set<String> lowerCaseValues = new HashSet<>();
        if (values == null) {
            return lowerCaseValues;
        }

        for (String value : values) {
            if (value != null && !value.isBlank()) {
                lowerCaseValues.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return lowerCaseValues;
    }

    /**
     * Finds client sessions by their "userName" attribute. A missing attribute becomes "", which
     * never matches. If an exception occurs mid-loop, the loop stops for the sessions after it,
     * but sessions already invalidated stay counted.
     */
    private void terminateGatewaySessions(String userName, EnforcementResult result) {
        try {
            for (ClientReqSession session : gatewayContext.getGatewaySessionManager().findSessions()) {
                String sessionUser = toStringOrEmpty(session.getAttribute("userName"));
                if (usersMatch(userName, sessionUser)) {
                    session.invalidate();
                    result.terminatedSessions++;
                    result.messages.add("terminated Gateway client session " + session.getId());
                }
            }
        } catch (Exception ex) {
            result.messages.add("Gateway client session termination failed: " + errorMessage(ex));
            logger.warn("Gateway client session termination failed for user '{}'.", userName, ex);
        }
    }

    /**
     * The chain getWebSessionManager().getSessions() is walked reflectively. A null at any link
     * ends in an empty collection, so nothing is closed and no message is added.
     */
    private void terminateWebSessions(String userName, EnforcementResult result) {
        try {
            Object webResourceManager = gatewayContext.getWebResourceManager();
            Object sessionManager = invokeGetter(webResourceManager, "getWebSessionManager");
            Object sessionsValue = invokeGetter(sessionManager, "getSessions");
            for (Object session : asCollection(sessionsValue)) {
                String sessionUser = sessionUserName(session);
                // The count rises only when invalidate actually succeeded.
                if (usersMatch(userName, sessionUser) && invalidateWebSession(session)) {
                    result.terminatedSessions++;
                    result.messages.add("terminated Gateway web session " + toStringOrEmpty(readFirst(session, "getId", "getSessionId")));
                }
            }
        } catch (Exception ex) {
            result.messages.add("Gateway web session termination failed: " + errorMessage(ex));
            logger.warn("Gateway web session termination failed for user '{}'.", userName, ex);
        }
    }

    /**
     * Lists session infos, reads each user name and ID reflectively, then looks up the live
     * session by UUID and closes it with a reason text. A session that is already gone is not
     * counted. A malformed ID makes UUID.fromString throw, and the outer catch then ends the loop
     * for the remaining sessions.
     */
    private void terminatePerspectiveSessions(String userName, EnforcementResult result) {
        try {
            for (PerspectiveSessionInfo info : perspectiveContext.getSessionMonitor().getSessionInfos()) {
                String sessionUser = readString(info, "getUsername", "getUserName");
                String sessionId = readString(info, "getId", "getSessionId");
                if (usersMatch(userName, sessionUser) && !sessionId.isBlank()) {
                    Optional<InternalSession> maybeSession = perspectiveContext.getSessionMonitor().findSession(UUID.fromString(sessionId));
                    if (maybeSession.isPresent()) {
                        maybeSession.get().close("Security Auditor privilege detection enforcement.");
                        result.terminatedSessions++;
                        result.messages.add("closed Perspective session " + sessionId);
                    }
                }
            }
        } catch (Exception ex) {
            result.messages.add("Perspective session termination failed: " + errorMessage(ex));
            logger.warn("Perspective session termination failed for user '{}'.", userName, ex);
        }
    }

    // Resolves the authenticated user of a web session reflectively; empty when none is found.
    private String sessionUserName(Object session) {
        Object userContext = invokeGetter(session, "getUserContext");
        Object authUser = null;
        if (userContext != null) {
            // The auth user may come back wrapped in an Optional; an empty one unwraps to null,
            // which gives "".
            authUser = unwrapOptional(invokeGetter(userContext, "getWebAuthUser"));
        }
        if (authUser == null) {
            return "";
        }
        // Getters are tried in this order, and the first non-null value wins.
        return toStringOrEmpty(readFirst(authUser, "getUserName", "getUsername", "getId", "getName"));
    }

    /**
     * Comparison trims both sides and ignores case, so " Admin" matches "admin ". A null or blank
     * expected name never matches, so it cannot select sessions whose user resolved to "".
     */
    private boolean usersMatch(String userName, String sessionUser) {
        return userName != null
                && sessionUser != null
                && !userName.isBlank()
                && userName.trim().equalsIgnoreCase(sessionUser.trim());
    }

    /**
     * Only a public no-argument invalidate() is called. Any failure returns false and is logged
     * only at debug.
     */
    private boolean invalidateWebSession(Object session) {
        try {
            Method method = session.getClass().getMethod("invalidate");
            method.invoke(session);
            return true;
        } catch (Exception ex) {
            logger.debug("Could not invalidate Gateway web session.", ex);
            return false;
        }
    }

    // Unwraps an Optional-like value; values without isPresent/get are returned unchanged.
    private Object unwrapOptional(Object value) {
        if (value == null) {
            return null;
        }
        try {
            Object present = value.getClass().getMethod("isPresent").invoke(value);
            if (present instanceof Boolean && (Boolean) present) {
                return value.getClass().getMethod("get").invoke(value);
            }
            // A false or non-Boolean isPresent() result counts as empty.
            return null;
        } catch (Exception ex) {
            return value;
        }
    }

    /**
     * Only a real Collection is iterated; null or any other type yields an empty list.
     */
    private Collection<?> asCollection(Object value) {
        if (value instanceof Collection<?>) {
            return (Collection<?>) value;
        }
        return List.of();
    }

    private String readString(Object target, String... names) {
        return toStringOrEmpty(readFirst(target, names));
    }

    /**
     * Returns the first non-null result among the getters, tried in argument order; a null target
     * or name array gives null.
     */
    private Object readFirst(Object target, String... names) {
        if (target == null || names == null) {
            return null;
        }
        for (String name : names) {
            Object value = invokeGetter(target, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Only public no-argument methods are found. A missing method, an access error or an exception
     * thrown by the getter all return null, so callers cannot tell "absent" from "failed".
     */
    private Object invokeGetter(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ex) {
            return null;
        }
    }

    private String toStringOrEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Falls back to the simple class name when there is no message; a bare NullPointerException
     * gives "NullPointerException".
     */
    private String errorMessage(Exception ex) {
        return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
    }

    /**
     * Mutable holder filled field by field by the enforcer; messages keep the order in which the
     * steps ran.
     */
    public static class EnforcementResult {
        public int removedRoles;
        public int terminatedSessions;
        public final List<String> messages = new ArrayList<>();

        static EnforcementResult create() {
            return new EnforcementResult();
        }

        /**
         * Messages alone, including failure notes, do not count as changes; only a removed role or
         * a closed session does.
         */
        public boolean hasChanges() {
            return removedRoles > 0 || terminatedSessions > 0;
        }
    }
}
