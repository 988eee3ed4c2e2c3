/*
 * Brings the audit database schema up to the latest version in numbered steps, recording each
 * finished step as a row in a schema_version table. migrate is the only entry point: it creates
 * that table if needed, reads the highest recorded version, then runs each step numbered above it
 * in ascending order and records each step's number after it. The whole run uses the caller's
 * connection with auto-commit off and ends in one commit or a rollback. Every CREATE and ALTER
 * uses IF NOT EXISTS, so a step that meets an existing table, column, index or trigger does not
 * fail.
 */
package com.zentevo.SecurityAuditor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Applies all schema migrations idempotently.
 * Every migration has a version number; only migrations with a version higher than
 * the stored {@code schema_version.version} are executed.
 */
public final class SchemaMigrator {

    /** Latest schema version. */
    private static final int SCHEMA_VERSION = 4;

    private SchemaMigrator() {}

    /**
     * Runs all outstanding migrations.
     * Executes inside a JDBC transaction so a partial migration is rolled back.
     */
    public static void migrate(Connection connection) throws Exception {
        // The caller's auto-commit mode is saved here and restored in the finally block, so the
        // connection leaves in the mode it arrived in, whether the steps succeed or fail.
        boolean originalAutoCommit = connection.getAutoCommit();
        // With auto-commit off, each step and its schema_version insert are kept uncommitted until
        // the single commit at the end, and the rollback below can still discard them.
        connection.setAutoCommit(false);
        try {
            createSchemaVersionTable(connection);
            // Worked example: with versions 1 and 2 stored, current is 2, so only the v3 and v4
            // blocks run and insert rows 3 and 4; a fresh database reads 0 and runs all four.
            int current = getCurrentVersion(connection);

            // Each block tests the same snapshot of current, and the blocks must stay in ascending
            // order because later steps build on earlier ones: v3 alters the table v2 creates, and
            // v4 attaches triggers to tables from v1.
            if (current < 1) {
                createAuditTables(connection);
                recordVersion(connection, 1, "Initial SecurityAuditor schema");
            }
            if (current < 2) {
                createUserProfileTable(connection);
                recordVersion(connection, 2, "Add audit_user_profiles table");
            }
            if (current < 3) {
                addPseudonymColumn(connection);
                recordVersion(connection, 3, "Add pseudonym column to audit_user_profiles");
            }
            if (current < 4) {
                createTamperTriggers(connection);
                recordVersion(connection, 4, "Add tamper-protection triggers for audit tables");
            }

            connection.commit();
        } catch (Exception e) {
            // Any failure, including one from recordVersion, discards the uncommitted work, and
            // the original exception is rethrown to the caller.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Returns the SCHEMA_VERSION constant. migrate does not read it, so it matches the highest
     * version migrate records only while the constant and the last current-below-N block are
     * changed together.
     */
    public static int getLatestSchemaVersion() {
        return SCHEMA_VERSION;
    }

    /**
     * version is the primary key, so each step number can be recorded only once.
     */
    private static void createSchemaVersionTable(Connection connection) throws Exception {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS schema_version ("
                + "version INT PRIMARY KEY,"
                + "description VARCHAR(255) NOT NULL,"
                + "applied_at TIMESTAMP NOT NULL)");
        }
    }

    /**
     * MAX over an empty table still returns one row holding SQL NULL; wasNull detects it and the
     * method returns 0, which makes migrate run every step.
     */
    private static int getCurrentVersion(Connection connection) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT MAX(version) AS version FROM schema_version");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                int version = rs.getInt("version");
                if (!rs.wasNull()) {
                    return version;
                }
            }
            return 0;
        }
    }

    /**
     * Stamps the row with the current time. Inserting a version that is already present breaks the
     * primary key, throws, and makes migrate roll back.
     */
    private static void recordVersion(Connection connection, int version, String description) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO schema_version (version, description, applied_at) VALUES (?, ?, ?)")) {
            ps.setInt(1, version);
            ps.setString(2, description);
            ps.setTimestamp(3, Timestamp.from(Instant.now()));
            ps.executeUpdate();
        }
    }

    /**
     * Version 1 creates three event tables, each with an identity id, a required event_time and
     * action, and a CLOB raw_message. It also creates audit_config for keyed values and
     * audit_pruning_runs, which has one deleted_* counter for each event table.
     */
    private static void createAuditTables(Connection connection) throws Exception {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS audit_sessions ("
                + "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + "event_time TIMESTAMP NOT NULL,"
                + "session_id VARCHAR(128),"
                + "actor VARCHAR(255),"
                + "project VARCHAR(255),"
                + "remote_host VARCHAR(255),"
                + "remote_addr VARCHAR(255),"
                + "scope VARCHAR(64),"
                + "action VARCHAR(64) NOT NULL,"
                + "max_mem VARCHAR(64),"
                + "prev_project VARCHAR(255),"
                + "raw_message CLOB)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_sessions_time ON audit_sessions(event_time)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_sessions_actor ON audit_sessions(actor)");

            st.execute("CREATE TABLE IF NOT EXISTS audit_project_events ("
                + "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + "event_time TIMESTAMP NOT NULL,"
                + "project VARCHAR(255),"
                + "actor VARCHAR(255),"
                + "action VARCHAR(64) NOT NULL,"
                + "res_created INT,"
                + "res_modified INT,"
                + "res_deleted INT,"
                + "raw_message CLOB)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_project_events_time ON audit_project_events(event_time)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_project_events_project ON audit_project_events(project)");

            st.execute("CREATE TABLE IF NOT EXISTS audit_resource_changes ("
                + "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + "event_time TIMESTAMP NOT NULL,"
                + "project VARCHAR(255),"
                + "actor VARCHAR(255),"
                + "action VARCHAR(64) NOT NULL,"
                + "resource_path VARCHAR(1024) NOT NULL,"
                + "raw_message CLOB)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_resource_changes_time ON audit_resource_changes(event_time)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_resource_changes_project ON audit_resource_changes(project)");

            st.execute("CREATE TABLE IF NOT EXISTS audit_config ("
                + "config_key VARCHAR(255) PRIMARY KEY,"
                + "config_value CLOB,"
                + "updated_at TIMESTAMP NOT NULL)");

            st.execute("CREATE TABLE IF NOT EXISTS audit_pruning_runs ("
                + "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + "started_at TIMESTAMP NOT NULL,"
                + "finished_at TIMESTAMP,"
                + "deleted_sessions INT DEFAULT 0,"
                + "deleted_project_events INT DEFAULT 0,"
                + "deleted_resource_changes INT DEFAULT 0,"
                + "status VARCHAR(32) NOT NULL,"
                + "message CLOB)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_pruning_runs_started_at ON audit_pruning_runs(started_at)");
        }
    }

    /**
     * Version 2 allows one row per username through the unique constraint; login_count starts at
     * 0, and first_seen_at and updated_at must be supplied on insert.
     */
    private static void createUserProfileTable(Connection connection) throws Exception {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS audit_user_profiles ("
                + "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + "username VARCHAR(255) NOT NULL,"
                + "user_source VARCHAR(255),"
                + "provider_type VARCHAR(255),"
                + "source_type VARCHAR(32),"
                + "roles_csv CLOB,"
                + "ips_csv CLOB,"
                + "first_seen_at TIMESTAMP NOT NULL,"
                + "first_login_at TIMESTAMP,"
                + "last_login_at TIMESTAMP,"
                + "last_remote_addr VARCHAR(255),"
                + "last_session_id VARCHAR(128),"
                + "last_scope VARCHAR(64),"
                + "login_count INT DEFAULT 0,"
                + "updated_at TIMESTAMP NOT NULL,"
                + "CONSTRAINT uq_audit_user_profiles_username UNIQUE(username))");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_user_profiles_last_login ON audit_user_profiles(last_login_at)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_user_profiles_source_type ON audit_user_profiles(source_type)");
        }
    }

    /** Migration v3: adds a pseudonym column to audit_user_profiles. */
    private static void addPseudonymColumn(Connection connection) throws Exception {
        // The new column is nullable, so existing rows get NULL in it.
        try (Statement st = connection.createStatement()) {
            st.execute("ALTER TABLE audit_user_profiles ADD COLUMN IF NOT EXISTS pseudonym VARCHAR(255)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_audit_user_profiles_pseudonym ON audit_user_profiles(pseudonym)");
        }
    }

    /** Migration v4: installs tamper-protection triggers on the audit tables. */
    private static void createTamperTriggers(Connection connection) throws Exception {
        // Version 4 adds a BEFORE UPDATE and a BEFORE DELETE row trigger to each of four tables:
        // sessions, project events, resource changes and pruning runs. Each trigger calls
        // TamperProtectionTrigger, which rejects updates and allows deletes only while
        // @SEC_AUDITOR_PRUNING is TRUE. audit_config and audit_user_profiles get no triggers.
        try (Statement st = connection.createStatement()) {
            // This string must equal the trigger class's fully qualified name, because the
            // database resolves the class by the quoted name in each CALL clause.
            String triggerClass = "com.zentevo.SecurityAuditor.db.TamperProtectionTrigger";
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_sessions_no_update "
                + "BEFORE UPDATE ON audit_sessions FOR EACH ROW CALL \"" + triggerClass + "\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_sessions_delete_guard "
                + "BEFORE DELETE ON audit_sessions FOR EACH ROW CALL \"" + triggerClass + "\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_project_events_no_update "
                + "BEFORE UPDATE ON audit_project_events FOR EACH ROW CALL \"" + triggerClass + "\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_project_events_delete_guard "
                + "BEFORE DELETE ON audit_project_events FOR EACH ROW CALL \"" + triggerClass + "\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_resource_changes_no_update "
                + "BEFORE UPDATE ON audit_resource_changes FOR EACH ROW CALL \"" + triggerClass + "\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_resource_changes_delete_guard "
                + "BEFORE DELETE ON audit_resource_changes FOR EACH ROW CALL \"" + triggerClass + "\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_pruning_runs_no_update "
                + "BEFORE UPDATE ON audit_pruning_runs FOR EACH ROW CALL \"" + triggerClass + "\"");
            st.execute("CREATE TRIGGER IF NOT EXISTS trg_audit_pruning_runs_delete_guard "
                + "BEFORE DELETE ON audit_pruning_runs FOR EACH ROW CALL \"" + triggerClass + "\"");
        }
    }
}
