/*
 * Drives the module's HTTP routes end to end through TestGateway.call, which takes a method, a
 * path, a JSON body and query parameters and returns the JSON answer, with the HTTP status carried
 * in its httpStatus field. Each test builds a gateway over a fresh temporary directory and closes
 * it with try-with-resources. The legacy-config test opens two gateways one after the other on the
 * same directory, so stored data outlives the first gateway as it would across a restart.
 */
package com.zentevo.SecurityAuditor.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.zentevo.SecurityAuditor.TestGateway;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.model.AuditEventRecord;
import com.zentevo.SecurityAuditor.settings.SettingsManager;
import com.zentevo.SecurityAuditor.settings.SettingsRecord;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;

/** The module's routes, through SecurityAuditorRoutes' own handlers as GatewayHook mounts them. */
class SecurityAuditorRoutesTest {

    /**
     * JUnit gives each test method its own empty directory. Within one test every gateway opened
     * on it shares it, and that sharing is what lets the restart test see the first gateway's
     * writes.
     */
    @TempDir
    Path dataDir;

    /**
     * Unwraps the nested settings object from a GET /settings answer, so each assertion reads a
     * field straight off it.
     */
    private static JsonObject settings(TestGateway gateway) throws Exception {
        return gateway.call(HttpMethod.GET, "/settings", null, Map.of()).getAsJsonObject("settings");
    }

    @Test
    void settingsAreSanitizedSavedAndReadBackWithTheZipPasswordOnlyReportedAsSet() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            // Turning zip export on before any zip password has been saved must answer 500 and
            // leave the stored flag at false.
            JsonObject refused = gateway.call(HttpMethod.POST, "/settings", "{\"pruningExportZipEnabled\":\"true\"}", Map.of());
            assertEquals(500, refused.get("httpStatus").getAsInt());
            assertEquals("false", settings(gateway).get("pruningExportZipEnabled").getAsString());

            // One body exercises every sanitizer. " bob, ann,,bob " is trimmed, loses the empty
            // and the repeated name, and becomes "bob,ann". " Remove_Roles " becomes lower case.
            // "030" loses its leading zero. The unknown unit "fortnight" reads back as "year".
            // "TRUE" counts as true but "yes" does not. Only two of the three notification entries
            // survive.
            JsonObject saved = gateway.call(HttpMethod.POST, "/settings", "{\"eligibleUsers\":\" bob, ann,,bob \","
                    + "\"privilegedRoles\":\"Admin\",\"privilegeEscalationEnforcementMode\":\" Remove_Roles \","
                    + "\"retentionValue\":\"030\",\"retentionUnit\":\"fortnight\",\"pruningEnabled\":\"TRUE\","
                    + "\"pruningExportZipEnabled\":\"true\",\"pruningExportZipPassword\":\"zip-Secret\",\"anonymizePii\":\"yes\","
                    + "\"notificationOptions\":[{\"type\":\"log\"},{\"type\":\"fax\",\"target\":\"1\"},{\"type\":\"webhook\",\"target\":\"http://127.0.0.1/\"}]}",
                    Map.of());
            assertEquals(200, saved.get("httpStatus").getAsInt());
            JsonObject read = settings(gateway);
            assertEquals("bob,ann", read.get("eligibleUsers").getAsString());
            assertEquals("remove_roles", read.get("privilegeEscalationEnforcementMode").getAsString());
            assertEquals("30", read.get("retentionValue").getAsString());
            assertEquals("year", read.get("retentionUnit").getAsString());
            assertEquals("true", read.get("pruningEnabled").getAsString());
            assertEquals("false", read.get("anonymizePii").getAsString());
            // Two of three entries remain, and the webhook comes back second with its type in
            // upper case.
            JsonArray notifications = read.getAsJsonArray("notificationOptions");
            assertEquals(2, notifications.size());
            assertEquals("WEBHOOK", notifications.get(1).getAsJsonObject().get("type").getAsString());
            // The password itself is never sent back, only a boolean saying one is stored. Both
            // the JSON answer and the stored column are searched for the plain text.
            assertTrue(read.get("pruningExportZipPasswordSet").getAsBoolean());
            assertFalse(read.toString().contains("zip-Secret"));
            SettingsRecord record = gateway.context.getPersistenceInterface().queryOne(new SQuery<>(SettingsRecord.recordMeta));
            assertFalse(record.getString(SettingsRecord.exportZipPassword).contains("zip-Secret"));

            // A blank password sent with zip export still on must not wipe the stored one, so the
            // set flag stays true.
            gateway.call(HttpMethod.POST, "/settings", "{\"pruningExportZipEnabled\":\"true\",\"pruningExportZipPassword\":\"\"}", Map.of());
            assertTrue(settings(gateway).get("pruningExportZipPasswordSet").getAsBoolean());
        }
    }

    @Test
    void legacyH2ConfigIsCopiedOnceAtStartup() throws Exception {
        // Writes two keys through the storage service's own config store, which startup treats as
        // the legacy source. The gateway then closes before the second one starts.
        try (TestGateway first = new TestGateway(dataDir)) {
            first.hook.getAuditStorageService().saveConfig("privilegeEscalation.privilegedRoles", "Admin");
            first.hook.getAuditStorageService().saveConfig("pruning.retentionDays", "45");
        }
        // On restart the legacy keys are copied in. "pruning.retentionDays" = 45 reads back as
        // value 45 with unit "day".
        try (TestGateway restarted = new TestGateway(dataDir)) {
            assertEquals("Admin", settings(restarted).get("privilegedRoles").getAsString());
            assertEquals("45", settings(restarted).get("retentionValue").getAsString());
            assertEquals("day", settings(restarted).get("retentionUnit").getAsString());
            // Changes the role through the route, then runs the schema update again by hand. The
            // copy must not rerun and overwrite "Other" with the legacy "Admin", which is the
            // "once" in the test name.
            restarted.call(HttpMethod.POST, "/settings", "{\"privilegedRoles\":\"Other\"}", Map.of());
            new SettingsManager(restarted.context, restarted.hook.getAuditStorageService(), LoggerFactory.getLogger("test")).updateSchema();
            assertEquals("Other", settings(restarted).get("privilegedRoles").getAsString());
        }
    }

    @Test
    void overviewAndUserDetailsShowPseudonymsAndMaskedAddressesWhenAnonymized() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            AuditRepository repository = gateway.hook.getAuditStorageService();
            // Seeds one session and one login for alice straight through the repository, without
            // the session checkers.
            repository.saveSession(new AuditEventRecord(Instant.now(), "s1", "alice", "Plant", "h", "10.0.0.7", "designer",
                    "connected", null, null, "raw"));
            repository.recordLogin(Instant.now(), "alice", "10.0.0.7", "s1", "designer", null);

            // With anonymization off, the actor and address come back exactly as stored.
            JsonObject plain = gateway.call(HttpMethod.GET, "/overview", null, Map.of("limit", "10"));
            assertEquals("alice", plain.getAsJsonArray("sessions").get(0).getAsJsonObject().get("actor").getAsString());
            assertEquals("10.0.0.7", plain.getAsJsonArray("sessions").get(0).getAsJsonObject().get("remoteAddr").getAsString());

            // Switching anonymizePii on affects every later read of the same stored rows; nothing
            // is rewritten in the database.
            gateway.call(HttpMethod.POST, "/settings", "{\"anonymizePii\":\"true\"}", Map.of());
            JsonObject masked = gateway.call(HttpMethod.GET, "/overview", null, Map.of());
            String pseudonym = masked.getAsJsonArray("sessions").get(0).getAsJsonObject().get("actor").getAsString();
            assertTrue(pseudonym.startsWith("user_"), pseudonym);
            // An IPv4 address is masked octet by octet. The user-access entry lists no addresses,
            // and the raw name appears nowhere in the answer.
            assertEquals("***.***.***.***", masked.getAsJsonArray("sessions").get(0).getAsJsonObject().get("remoteAddr").getAsString());
            JsonObject access = masked.getAsJsonArray("userAccess").get(0).getAsJsonObject();
            assertEquals(pseudonym, access.get("username").getAsString());
            assertEquals(0, access.getAsJsonArray("ips").size());
            assertFalse(masked.toString().contains("alice"));

            // The pseudonym is accepted as the user parameter and resolves to alice's single
            // session and profile, still shown under the pseudonym.
            JsonObject details = gateway.call(HttpMethod.GET, "/user-details", null, Map.of("user", pseudonym));
            assertEquals(pseudonym, details.get("user").getAsString());
            assertEquals(1, details.getAsJsonArray("sessions").size());
            assertEquals(pseudonym, details.getAsJsonObject("profile").get("username").getAsString());
            assertFalse(details.toString().contains("alice"));
            // A request without the user parameter answers 400.
            assertEquals(400, gateway.call(HttpMethod.GET, "/user-details", null, Map.of()).get("httpStatus").getAsInt());
        }
    }

    @Test
    void passwordRotationRouteAnswers400ForBadPasswords200ForARotationAnd409WithoutTheManagedSecret() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            assertEquals("READY", gateway.call(HttpMethod.GET, "/health", null, Map.of()).get("status").getAsString());
            // A blank password and one containing a space are both refused with 400 before any
            // rotation is attempted.
            assertEquals(400, gateway.call(HttpMethod.POST, "/db-password/change", "{\"newPassword\":\"  \"}", Map.of()).get("httpStatus").getAsInt());
            assertEquals(400, gateway.call(HttpMethod.POST, "/db-password/change", "{\"newPassword\":\"a b\"}", Map.of()).get("httpStatus").getAsInt());
            // Seeds a row so that the overview afterwards proves the data is still readable under
            // the new password.
            gateway.hook.getAuditStorageService().saveSession(new AuditEventRecord(Instant.now(), "s1", "alice", "p", "h", "a",
                    "designer", "connected", null, null, "raw"));
            // autoGenerate asks the route to choose the new password itself, so no newPassword is
            // sent.
            JsonObject rotated = gateway.call(HttpMethod.POST, "/db-password/change", "{\"autoGenerate\":true}", Map.of());
            assertTrue(rotated.get("rotated").getAsBoolean());
            assertEquals(1, gateway.call(HttpMethod.GET, "/overview", null, Map.of()).getAsJsonArray("sessions").size());

            // After the database manager is closed, health reports NOT_INITIALIZED. A password
            // that is otherwise acceptable then gets 409 rather than 400.
            gateway.hook.getDatabaseManager().close();
            assertEquals("NOT_INITIALIZED", gateway.call(HttpMethod.GET, "/health", null, Map.of()).get("status").getAsString());
            assertEquals(409, gateway.call(HttpMethod.POST, "/db-password/change", "{\"newPassword\":\"Valid-1\"}", Map.of()).get("httpStatus").getAsInt());
        }
    }
}
