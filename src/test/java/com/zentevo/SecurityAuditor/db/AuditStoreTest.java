package com.zentevo.SecurityAuditor.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.zentevo.SecurityAuditor.db.model.AuditEventRecord;
import com.zentevo.SecurityAuditor.db.model.ResourceChangeEvent;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The encrypted store under the audit repository: tamper protection, pruning and re-keying. */
class AuditStoreTest {

    @TempDir
    Path dataDir;
    DatabaseManager database;
    AuditRepository repository;

    @BeforeEach
    void openStore() throws Exception {
        database = new DatabaseManager(new GatewayContext(dataDir), LoggerFactory.getLogger("test"));
        database.initialize();
        repository = new AuditRepository(database);
        Instant old = Instant.now().minus(400, ChronoUnit.DAYS);
        repository.saveSession(new AuditEventRecord(old, "s1", "alice", "p", "h", "10.0.0.1", "designer", "connected", null, null, "old"));
        repository.saveSession(new AuditEventRecord(Instant.now(), "s2", "bob", "p", "h", "10.0.0.2", "designer", "connected", null, null, "new"));
        repository.saveResourceChange(new ResourceChangeEvent(old, "p", "alice", "created", "views/a", "old"));
    }

    @Test
    void updatesAreAlwaysRefusedAndDeletesOnlyWhilePruning() throws Exception {
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            assertThrows(SQLException.class, () -> statement.executeUpdate("UPDATE audit_sessions SET actor = 'x'"));
            assertThrows(SQLException.class, () -> statement.executeUpdate("DELETE FROM audit_sessions"));
            statement.execute("SET @SEC_AUDITOR_PRUNING TRUE");
            assertThrows(SQLException.class, () -> statement.executeUpdate("UPDATE audit_resource_changes SET actor = 'x'"));
        }
        AuditRepository.PruningResult result = repository.pruneOldRecords(Instant.now().minus(365, ChronoUnit.DAYS));
        assertEquals(1, result.getDeletedSessions());
        assertEquals(1, result.getDeletedResourceChanges());
        assertEquals("bob", repository.listSessions(0).get(0).get("actor"));
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            assertThrows(SQLException.class, () -> statement.executeUpdate("DELETE FROM audit_sessions"));
        }
    }

    @Test
    void rotationReKeysTheFileAndKeepsTheRows() throws Exception {
        Path file = dataDir.resolve("modules/com.zentevo.securityauditor/securityauditor");
        String url = "jdbc:h2:file:" + file + ";CIPHER=AES";
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "guess guess").close());

        assertThrows(IllegalArgumentException.class, () -> database.rotatePassword(" "));
        assertThrows(IllegalArgumentException.class, () -> database.rotatePassword("two words"));
        DatabaseManager.RotationResult result = database.rotatePassword("N3w-Secret");
        assertTrue(result.rotated());
        assertEquals(2, repository.listSessions(0).size());

        database.close();
        try (Connection connection = DriverManager.getConnection(url, "sa", "N3w-Secret N3w-Secret")) {
            assertTrue(connection.isValid(1));
        }
        assertThrows(IllegalStateException.class, () -> database.rotatePassword("Another1"));
        database.initialize();
        assertEquals(2, repository.listSessions(0).size());
    }

    @Test
    void concurrentFirstLoginsOfOneUserAreAllCounted() throws Exception {
        int logins = 6;
        CyclicBarrier together = new CyclicBarrier(logins);
        List<Callable<Object>> calls = IntStream.range(0, logins).mapToObj(i -> (Callable<Object>) () -> {
            together.await();
            repository.recordLogin(Instant.now(), "carol", "10.0.0.3", "s" + i, "designer", null);
            return null;
        }).toList();
        ExecutorService threads = Executors.newFixedThreadPool(logins);
        try {
            for (Future<Object> login : threads.invokeAll(calls)) {
                login.get();
            }
        } finally {
            threads.shutdown();
        }
        List<Map<String, Object>> profiles = repository.listUserProfiles(0);
        assertEquals(1, profiles.size());
        assertEquals(logins, profiles.get(0).get("loginCount"));
    }
}
