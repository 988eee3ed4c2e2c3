package com.zentevo.SecurityAuditor.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.zentevo.SecurityAuditor.TestGateway;
import com.zentevo.SecurityAuditor.recorder.AuditRecorder;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PseudonymizationTest {

    @TempDir
    Path dataDir;

    /** The recorder as GatewayHook builds it, with PII anonymization switched on or off. */
    private static AuditRecorder recorder(TestGateway gateway, boolean anonymize) throws Exception {
        gateway.call(HttpMethod.POST, "/settings", "{\"anonymizePii\":\"" + anonymize + "\"}", Map.of());
        Logger log = LoggerFactory.getLogger("test");
        return new AuditRecorder(gateway.hook.getAuditStorageService(),
                new SettingsManager(gateway.context, gateway.hook.getAuditStorageService(), log), gateway.context,
                new UsernamePseudonymizer(gateway.context, log), log);
    }

    @Test
    void aUserKeepsTheSamePseudonymAcrossRestartsAndReservedNamesStayReadable() throws Exception {
        String first;
        try (TestGateway gateway = new TestGateway(dataDir)) {
            AuditRecorder recorder = recorder(gateway, true);
            first = recorder.pseudonymizeUser("Alice");
            assertTrue(first.matches("user_[0-9a-f]{12}"), first);
            assertEquals(first, gateway.hook.getAuditStorageService().lookupPseudonym("Alice"));
            assertNotEquals(first, recorder.pseudonymizeUser("bob"));
            assertEquals("SYSTEM", recorder.pseudonymizeUser("SYSTEM"));
            assertEquals("unknown", recorder.pseudonymizeUser("unknown"));
            assertEquals("***.***.***.***", recorder.maskAddress("10.0.0.1"));
            assertEquals("Alice", recorder(gateway, false).pseudonymizeUser("Alice"));
        }
        Path secret = dataDir.resolve("modules/com.zentevo.securityauditor/pseudonym-secret.json");
        assertFalse(Files.readString(secret).isBlank());
        try (TestGateway restarted = new TestGateway(dataDir)) {
            assertEquals(first, recorder(restarted, true).pseudonymizeUser(" alice "));
        }
    }
}
