package com.zentevo.SecurityAuditor.pruning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.zentevo.SecurityAuditor.TestGateway;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.model.AuditEventRecord;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PruningTaskTest {

    @TempDir
    Path dataDir;
    @TempDir
    Path unpacked;

    private PruningTask pruningTask(TestGateway gateway) {
        Logger log = LoggerFactory.getLogger("test");
        AuditRepository repository = gateway.hook.getAuditStorageService();
        SettingsManager settings = new SettingsManager(gateway.context, repository, log);
        return new PruningTask(settings, repository, new PruningExporter(repository, log, gateway.context), log);
    }

    private void saveSessions(TestGateway gateway) throws Exception {
        AuditRepository repository = gateway.hook.getAuditStorageService();
        repository.saveSession(new AuditEventRecord(Instant.now().minus(30, ChronoUnit.DAYS), "s1", "alice", "p", "h",
                "10.0.0.1", "designer", "connected", null, null, "old"));
        repository.saveSession(new AuditEventRecord(Instant.now(), "s2", "bob", "p", "h", "10.0.0.2", "designer",
                "connected", null, null, "new"));
    }

    private void saveSettings(TestGateway gateway, String zipPassword) throws Exception {
        gateway.call(HttpMethod.POST, "/settings", "{\"retentionValue\":\"7\",\"retentionUnit\":\"day\",\"pruningEnabled\":\"true\","
                + "\"pruningExportZipEnabled\":\"false\"}", Map.of());
        if (zipPassword != null) {
            gateway.call(HttpMethod.POST, "/settings", "{\"retentionValue\":\"7\",\"retentionUnit\":\"day\",\"pruningEnabled\":\"true\","
                    + "\"pruningExportZipEnabled\":\"true\",\"pruningExportZipPassword\":\"" + zipPassword + "\"}", Map.of());
        }
    }

    @Test
    void exportsTheOldRowsToAnEncryptedZipThenDeletesThem() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            saveSessions(gateway);
            saveSettings(gateway, "zip-Secret");
            pruningTask(gateway).run();

            assertEquals(List.of("bob"), gateway.query("SELECT actor FROM audit_sessions").stream().map(r -> r.get("actor")).toList());
            assertEquals("SUCCESS", gateway.query("SELECT status FROM audit_pruning_runs").get(0).get("status"));
            Path archive;
            try (Stream<Path> files = Files.list(dataDir.resolve("modules/com.zentevo.securityauditor/exports"))) {
                archive = files.filter(f -> f.toString().endsWith(".zip")).findFirst().orElseThrow();
            }
            assertThrows(ZipException.class, () -> new ZipFile(archive.toFile(), "wrong".toCharArray()).extractAll(unpacked.toString()));
            new ZipFile(archive.toFile(), "zip-Secret".toCharArray()).extractAll(unpacked.toString());
            String sessions = Files.readString(unpacked.resolve("audit_sessions.csv"));
            assertTrue(sessions.contains("alice") && !sessions.contains("bob"), sessions);
            assertTrue(new File(unpacked.toFile(), "audit_resource_changes.csv").exists());
        }
    }

    @Test
    void withoutTheZipPasswordTheRunFailsAndDeletesNothing() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            saveSessions(gateway);
            saveSettings(gateway, null);
            SettingsManager settings = new SettingsManager(gateway.context, gateway.hook.getAuditStorageService(), LoggerFactory.getLogger("test"));
            settings.setSetting("pruning.exportZipEnabled", "true");
            pruningTask(gateway).run();

            assertEquals(2, gateway.query("SELECT actor FROM audit_sessions").size());
            assertEquals("FAILED", gateway.query("SELECT status FROM audit_pruning_runs").get(0).get("status"));
            assertEquals("FAILED", gateway.call(HttpMethod.GET, "/pruning-status", null, Map.of()).get("lastRun")
                    .getAsJsonObject().get("status").getAsString());
        }
    }

    @Test
    void aDisabledOrNotYetDuePassDeletesNothing() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            saveSessions(gateway);
            PruningTask task = pruningTask(gateway);
            task.run();
            assertEquals("SKIPPED_DISABLED", task.snapshot().status);
            saveSettings(gateway, null);
            task.run();
            assertEquals("SUCCESS", task.snapshot().status);
            saveSessions(gateway);
            task.run();
            assertEquals("WAITING_INTERVAL", task.snapshot().status);
            assertEquals(3, gateway.query("SELECT actor FROM audit_sessions").size());
        }
    }
}
