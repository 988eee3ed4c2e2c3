/*
 * Tests detection of users who hold a privileged role without being eligible, and what each
 * enforcement mode does about them. world builds one user source with admin (Administrator,
 * Operator) and boss (Administrator) and opens a client, a web and a Perspective session for
 * admin. openSessions counts all three kinds and roles reads a user's current roles. One test runs
 * the scheduled monitor through every notification channel, one drives PrivilegeEnforcer mode by
 * mode, and one runs the monitor twice by hand.
 */
package com.zentevo.SecurityAuditor.audit;

import static com.zentevo.SecurityAuditor.TestGateway.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.model.ApplicationScope;
import com.inductiveautomation.ignition.common.user.BasicUser;
import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.user.UserSourceProfile;
import com.inductiveautomation.ignition.gateway.web.WebSession;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.session.InternalSession;
import com.inductiveautomation.perspective.gateway.session.PerspectiveSessionInfo;
import com.zentevo.SecurityAuditor.LocalEndpoints;
import com.zentevo.SecurityAuditor.TestGateway;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivilegeDetectionTest {

    @TempDir
    Path dataDir;

    /** A user source with an ineligible admin and an eligible boss, and one session of each kind for admin. */
    private static void world(GatewayContext context, boolean editable) {
        // The editable flag goes to the profile; the enforcement test expects a non-editable
        // profile to skip role removal while still ending sessions.
        UserSourceProfile profile = new UserSourceProfile("default", editable);
        profile.addUser(user("admin", "Administrator", "Operator"));
        profile.addUser(user("boss", "Administrator"));
        context.getUserSourceManager().getProfiles().put("default", profile);
        ClientReqSession client = new ClientReqSession("c-1", ApplicationScope.CLIENT);
        client.setAttribute("userName", "admin");
        context.getGatewaySessionManager().add(client);
        List<WebSession> web = context.getWebResourceManager().getWebSessionManager().getSessions();
        web.add(new WebSession("w-1", "10.0.0.9", "admin", web));
        List<InternalSession> perspective = PerspectiveContext.get(context).getSessionMonitor().getSessions();
        perspective.add(new InternalSession(new PerspectiveSessionInfo(UUID.randomUUID().toString(), "admin", "Hmi", "10.0.0.9"), perspective));
    }

    private static BasicUser user(String name, String... roles) {
        BasicUser user = new BasicUser("default", name, List.of(roles), List.of());
        user.setDirect(User.Username, name);
        return user;
    }

    private static List<String> roles(GatewayContext context, String name) {
        // List.copyOf takes a snapshot, so a later role change does not alter a list already read.
        return List.copyOf(context.getUserSourceManager().getProfile("default").getUser(name).orElseThrow().getRoles());
    }

    /**
     * world opens one session in each of the three stores, so 3 means none has ended and 0 means
     * all have.
     */
    private static int openSessions(GatewayContext context) {
        return context.getGatewaySessionManager().findSessions().size()
                + context.getWebResourceManager().getWebSessionManager().getSessions().size()
                + PerspectiveContext.get(context).getSessionMonitor().getSessions().size();
    }

    /**
     * One notificationOptions entry as the settings route takes it: channel type, target and an
     * on/off flag.
     */
    private static JsonObject option(String type, String target, boolean enabled) {
        JsonObject option = new JsonObject();
        option.addProperty("type", type);
        option.addProperty("target", target);
        option.addProperty("enabled", enabled);
        return option;
    }

    @Test
    void ineligiblePrivilegedUserRaisesAnAlertOnEveryChannelAndIsEnforced() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir); LocalEndpoints endpoints = new LocalEndpoints()) {
            world(gateway.context, true);
            gateway.context.getEmailProfileManager().getProfileNames().add("Security");
            JsonArray notifications = new JsonArray();
            // A failing webhook comes first, so the later channels only receive alerts if one
            // channel's failure does not stop the rest.
            notifications.add(option("WEBHOOK", endpoints.url("/fail"), true));
            notifications.add(option("EMAIL", "Security:sec@example.com", true));
            notifications.add(option("SMS", endpoints.url("/sms"), true));
            notifications.add(option("WEBHOOK", endpoints.url("/hook"), true));
            // Disabled, so it must receive nothing.
            notifications.add(option("WEBHOOK", endpoints.url("/off"), false));
            notifications.add(option("WEBSOCKET", endpoints.webSocketUrl(), true));
            JsonObject settings = new JsonObject();
            // Eligibility names Boss and the role is given as lowercase administrator, while the
            // user is boss and the role is Administrator. Both comparisons must therefore ignore
            // case, leaving admin as the only violation.
            settings.addProperty("eligibleUsers", "Boss");
            settings.addProperty("privilegedRoles", "administrator");
            settings.addProperty("privilegeEscalationEnforcementMode", "remove_roles_and_terminate");
            settings.add("notificationOptions", notifications);
            // Settings are saved through the mounted route and the monitor scheduled at startup
            // acts on them later, which is why the checks below wait with eventually.
            gateway.call(HttpMethod.POST, "/settings", settings.toString(), Map.of());

            eventually(() -> !gateway.query("SELECT id FROM audit_project_events WHERE action = 'PRIVILEGE_ESCALATION_VIOLATION'").isEmpty());
            eventually(() -> endpoints.webSocketMessages.size() == 1);
            // Each webhook body is JSON whose message holds a violations array. A single entry,
            // for admin, shows boss was counted as eligible.
            JsonObject alert = JsonParser.parseString(endpoints.posts("/hook").get(0)).getAsJsonObject();
            JsonObject violation = alert.getAsJsonObject("message").getAsJsonArray("violations").get(0).getAsJsonObject();
            assertEquals("admin", violation.get("user").getAsString());
            assertEquals(1, alert.getAsJsonObject("message").getAsJsonArray("violations").size());
            assertEquals(1, endpoints.posts("/sms").size());
            assertEquals(List.of(), endpoints.posts("/off"));
            // The email channel's output is read as files in an outbox folder under the data
            // folder, and the first file must name the recipient and the user.
            try (Stream<Path> mails = Files.list(dataDir.resolve("outbox"))) {
                String mail = Files.readString(mails.findFirst().orElseThrow());
                assertTrue(mail.contains("To: sec@example.com") && mail.contains("user=admin"), mail);
            }

            // Only the privileged role goes: admin keeps Operator, and boss, being eligible, keeps
            // Administrator.
            assertEquals(List.of("Operator"), roles(gateway.context, "admin"));
            assertEquals(List.of("Administrator"), roles(gateway.context, "boss"));
            assertEquals(0, openSessions(gateway.context));
        }
    }

    @Test
    void eachEnforcementModeDoesOnlyItsOwnPart() {
        GatewayContext context = new GatewayContext(dataDir);
        world(context, true);
        PrivilegeEnforcer enforcer = new PrivilegeEnforcer(context, LoggerFactory.getLogger("test"));
        List<String> privileged = List.of("ADMINISTRATOR");

        // notify_only changes nothing, so the later checks start from world's original state.
        assertTrue(!enforcer.enforce("notify_only", "default", "admin", privileged).hasChanges());
        // remove_roles removes one role and leaves all three sessions open.
        assertEquals(1, enforcer.enforce("remove_roles", "default", "admin", privileged).removedRoles);
        assertEquals(List.of("Operator"), roles(context, "admin"));
        assertEquals(3, openSessions(context));
        // terminate_sessions ends all three sessions and reports no removed roles.
        PrivilegeEnforcer.EnforcementResult terminated = enforcer.enforce("terminate_sessions", "default", "admin", privileged);
        assertEquals(3, terminated.terminatedSessions);
        assertEquals(0, terminated.removedRoles);
        assertEquals(0, openSessions(context));

        GatewayContext readOnly = new GatewayContext(dataDir);
        world(readOnly, false);
        PrivilegeEnforcer.EnforcementResult skipped = new PrivilegeEnforcer(readOnly, LoggerFactory.getLogger("test"))
                .enforce("remove_roles_and_terminate", "default", "admin", privileged);
        assertEquals(List.of("Administrator", "Operator"), roles(readOnly, "admin"));
        // With a read-only profile, the combined mode's first message explains that removal was
        // skipped, yet all sessions still end.
        assertTrue(skipped.messages.get(0).startsWith("role removal skipped"), skipped.messages.toString());
        assertEquals(0, openSessions(readOnly));
    }

    @Test
    void inNotifyOnlyModeAnUnchangedStateIsNotReportedTwice() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir); LocalEndpoints endpoints = new LocalEndpoints()) {
            // Unregisters the scheduled monitor so only the two manual runs below can post.
            // Otherwise a scheduled run could change the count.
            gateway.context.getExecutionManager().unRegisterAll(PrivilegeMonitor.class.getName());
            world(gateway.context, true);
            JsonArray notifications = new JsonArray();
            notifications.add(option("WEBHOOK", endpoints.url("/hook"), true));
            JsonObject settings = new JsonObject();
            // No enforcement mode is set, and the final checks confirm that the resulting default
            // leaves roles and sessions untouched.
            settings.addProperty("privilegedRoles", "Administrator");
            settings.add("notificationOptions", notifications);
            gateway.call(HttpMethod.POST, "/settings", settings.toString(), Map.of());
            Logger log = LoggerFactory.getLogger("test");
            PrivilegeMonitor monitor = new PrivilegeMonitor(gateway.context, gateway.hook.getAuditStorageService(),
                    new SettingsManager(gateway.context, gateway.hook.getAuditStorageService(), log),
                    new NotificationDispatcher(gateway.context, log), new PrivilegeEnforcer(gateway.context, log), log);
            monitor.run();
            // The second run sees the same violations and must post nothing more.
            monitor.run();

            assertEquals(1, endpoints.posts("/hook").size());
            // With eligibleUsers unset, both admin and boss hold Administrator, so the single post
            // lists two violations.
            assertEquals(2, JsonParser.parseString(endpoints.posts("/hook").get(0)).getAsJsonObject()
                    .getAsJsonObject("message").getAsJsonArray("violations").size());
            assertEquals(List.of("Administrator", "Operator"), roles(gateway.context, "admin"));
            assertEquals(3, openSessions(gateway.context));
        }
    }
}
