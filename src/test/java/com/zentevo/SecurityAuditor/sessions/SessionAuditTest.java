/*
 * Feeds sessions into the gateway's session sources: Designer and client sessions, web sessions
 * and the Perspective session monitor. The checks then wait until the scheduled checkers have
 * written the matching rows to audit_sessions. Because the checkers run on a schedule, every step
 * is polled with eventually rather than asserted at once. Results are read back with plain SQL
 * through gateway.query, and in one case through the overview route.
 */
package com.zentevo.SecurityAuditor.sessions;

import static com.zentevo.SecurityAuditor.TestGateway.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inductiveautomation.ignition.common.model.ApplicationScope;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.web.WebSession;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.session.InternalSession;
import com.inductiveautomation.perspective.gateway.session.PerspectiveSessionInfo;
import com.zentevo.SecurityAuditor.TestGateway;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three session checkers, as GatewayHook schedules them. */
class SessionAuditTest {

    @TempDir
    Path dataDir;

    /**
     * Returns the recorded actions for one scope in insertion order (ORDER BY id), so comparing
     * against a list checks both the events and their sequence.
     */
    private List<String> actions(TestGateway gateway, String scope) throws Exception {
        return gateway.query("SELECT action FROM audit_sessions WHERE scope = '" + scope + "' ORDER BY id").stream()
                .map(row -> (String) row.get("action")).toList();
    }

    @Test
    void designerSessionConnectsSwitchesProjectAndLeaves() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            // Session d-1 carries a user, project and address. Session d-2 added below carries
            // none, and the test expects a single "connected" row, so a session with no user
            // records nothing.
            ClientReqSession session = new ClientReqSession("d-1", ApplicationScope.DESIGNER);
            session.setAttribute("userName", "alice");
            session.setAttribute("projectName", "Plant");
            session.setAttribute("remoteAddr", "10.1.1.1");
            gateway.context.getGatewaySessionManager().add(session);
            gateway.context.getGatewaySessionManager().add(new ClientReqSession("d-2", ApplicationScope.DESIGNER));
            eventually(() -> actions(gateway, "designer").equals(List.of("connected")));
            // Changing the project on a live session yields "project_changed", and the earlier
            // project "Plant" is stored as prev_project.
            session.setAttribute("projectName", "Mill");
            eventually(() -> actions(gateway, "designer").equals(List.of("connected", "project_changed")));
            // Invalidating the session removes it from the session manager, which the checker
            // reports as "disconnected".
            session.invalidate();
            eventually(() -> actions(gateway, "designer").equals(List.of("connected", "project_changed", "disconnected")));

            assertEquals("Plant", gateway.query("SELECT prev_project FROM audit_sessions WHERE action = 'project_changed'")
                    .get(0).get("prev_project"));
            // The project switch does not count as a new login: alice's profile stays at one
            // login.
            assertEquals(1, gateway.query("SELECT login_count FROM audit_user_profiles WHERE username = 'alice'").get(0).get("login_count"));
        }
    }

    @Test
    void webSessionConnectsAuthenticatesLogsOutAndDisconnects() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            List<WebSession> web = gateway.context.getWebResourceManager().getWebSessionManager().getSessions();
            // w-1 arrives already signed in and records "connected". w-2 is anonymous and records
            // nothing until a user appears.
            web.add(new WebSession("w-1", "10.2.2.2", "carol", web));
            web.add(new WebSession("w-2", "10.2.2.3", null, web));
            eventually(() -> actions(gateway, "Gateway").equals(List.of("connected")));
            // Replacing w-2 with the same id and a user "dave" yields "authenticated". Putting the
            // null user back then yields "logged_out".
            web.set(1, new WebSession("w-2", "10.2.2.3", "dave", web));
            eventually(() -> actions(gateway, "Gateway").equals(List.of("connected", "authenticated")));
            web.set(1, new WebSession("w-2", "10.2.2.3", null, web));
            eventually(() -> actions(gateway, "Gateway").equals(List.of("connected", "authenticated", "logged_out")));
            // Ending carol's session yields "disconnected" for it.
            web.get(0).invalidate();
            eventually(() -> actions(gateway, "Gateway").equals(List.of("connected", "authenticated", "logged_out", "disconnected")));
        }
    }

    @Test
    void perspectiveSessionConnectsAndDisconnects() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            List<InternalSession> sessions = PerspectiveContext.get(gateway.context).getSessionMonitor().getSessions();
            sessions.add(new InternalSession(new PerspectiveSessionInfo(UUID.randomUUID().toString(), "erin", "Hmi", "10.3.3.3"), sessions));
            // The second Perspective session has an empty username, and only one "connected" row
            // is expected, so it is not recorded.
            sessions.add(new InternalSession(new PerspectiveSessionInfo(UUID.randomUUID().toString(), "", "Hmi", "10.3.3.4"), sessions));
            eventually(() -> actions(gateway, "perspective").equals(List.of("connected")));
            sessions.get(0).close("test");
            eventually(() -> actions(gateway, "perspective").equals(List.of("connected", "disconnected")));
            // The overview labels these Perspective rows with systemType "Perspective", with a
            // capital P, while the stored scope is "perspective" in lower case.
            assertEquals("Perspective", gateway.call(HttpMethod.GET, "/overview", null, Map.of())
                    .getAsJsonArray("sessions").get(0).getAsJsonObject().get("systemType").getAsString());
        }
    }
}
