/*
 * Tests GatewayHook through TestGateway on a temporary data folder. They check that startup
 * creates the database at schema version 4, saves a settings record, schedules seven tasks, mounts
 * eleven routes and two pages, and that shutdown clears it all. They also check that a restart
 * rewrites a placeholder pseudonym and that page scripts name their component and call only
 * mounted routes.
 */
package com.zentevo.SecurityAuditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.gateway.web.NavigationModel;
import com.zentevo.SecurityAuditor.settings.SettingsRecord;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;

class GatewayHookTest {

    @TempDir
    Path dataDir;

    @Test
    void lifecycleOpensTheStoreSchedulesTheCheckersAndShutsThemDown() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            Path module = dataDir.resolve("modules/com.zentevo.securityauditor");
            assertTrue(Files.exists(module.resolve("securityauditor.mv.db")));
            assertEquals(4, gateway.query("SELECT MAX(version) v FROM schema_version").get(0).get("v"));
            assertNotNull(gateway.context.getPersistenceInterface().queryOne(new SQuery<>(SettingsRecord.recordMeta)));
            assertEquals(7, gateway.context.getExecutionManager().getRegisteredTasks().size());
            assertEquals(11, gateway.routes.getRoutes().size());
            List<NavigationModel.Page> pages = gateway.context.getWebResourceManager().getNavigationModel().getPages();
            assertEquals(List.of("/security-auditor", "/security-auditor/reports"), pages.stream().map(p -> p.path).toList());

            // Closing mid-test lets the assertions see the shut-down state. The try-with-resources
            // then calls shutdown a second time, and the test only passes if that second call does
            // not throw.
            gateway.close();
            assertEquals(Set.of(), gateway.context.getExecutionManager().getRegisteredTasks());
            assertFalse(gateway.hook.getDatabaseManager().isInitialized());
        }
    }

    @Test
    void backfillReplacesPlaceholderPseudonymsAtStartup() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            // A trivial query that fails unless the database opened.
            gateway.query("SELECT 1");
            try (var connection = gateway.hook.getDatabaseManager().getConnection();
                 var statement = connection.prepareStatement("INSERT INTO audit_user_profiles "
                         + "(username, pseudonym, first_seen_at, updated_at) VALUES (?, ?, NOW(), NOW())")) {
                statement.setString(1, "bob");
                // user42 lacks the user_ prefix asserted below, so the restarted hook has to
                // rewrite it.
                statement.setString(2, "user42");
                statement.executeUpdate();
            }
        }
        // A second gateway on the same data folder reads the stored secret and reopens the
        // existing database, so the row inserted above is present when this startup runs.
        try (TestGateway restarted = new TestGateway(dataDir)) {
            String pseudonym = (String) restarted.query("SELECT pseudonym FROM audit_user_profiles").get(0).get("pseudonym");
            assertTrue(pseudonym.startsWith("user_"), pseudonym);
        }
    }

    @Test
    void pagesMountComponentsOfTheModuleScriptWhoseCallsReachMountedRoutes() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            for (NavigationModel.Page page : gateway.context.getWebResourceManager().getNavigationModel().getPages()) {
                // Maps each page's module URL back to a classpath resource: whatever follows the
                // /res/ prefix and the mount alias is appended to the mounted resource folder.
                String resource = gateway.hook.getMountedResourceFolder().orElseThrow()
                        + page.module.getPath().substring(("/res/" + gateway.hook.getMountPathAlias().orElseThrow()).length());
                try (InputStream in = GatewayHook.class.getClassLoader().getResourceAsStream(resource)) {
                    String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // For a component named X, the script must contain the text X: X.
                    assertTrue(script.contains(page.component + ": " + page.component), page.component);
                    // Each api(' call with a lowercase path gets a leading slash and must match a
                    // mounted route. Calls written any other way do not match this pattern and are
                    // not checked.
                    Matcher call = Pattern.compile("api\\('([a-z/-]+)").matcher(script);
                    while (call.find()) {
                        String route = "/" + call.group(1);
                        assertTrue(gateway.routes.getRoutes().stream().anyMatch(r -> r.path.equals(route)), route);
                    }
                }
            }
        }
    }

    @Test
    void isFreeModuleIsFalseWithoutTheVendorCertificate() {
        assertFalse(new GatewayHook().isFreeModule());
    }
}
