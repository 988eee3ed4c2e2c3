/*
 * Keeps the module's settings in one Ignition persistent record and exposes them as a flat map of
 * dotted string keys. updateSchema must run first: it brings the table up to the current
 * SettingsRecord layout and then copies values from the legacy H2 store once. getSettings and
 * setSetting both go through loadOrCreateRecord, which returns the existing row or saves a new one
 * with defaults, and both hold the same lock. The ZIP export password is stored encrypted by the
 * gateway's system encryption service and handed out decrypted by getSettings.
 */
package com.zentevo.SecurityAuditor.settings;

import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.Plaintext;
import com.zentevo.SecurityAuditor.db.AuditRepository;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

import simpleorm.dataset.SQuery;

public class SettingsManager {

    private final GatewayContext gatewayContext;
    /**
     * Source of the old key/value configuration, read only by migrateLegacyConfig.
     */
    private final AuditRepository legacyConfigStore;
    private final Logger logger;
    /**
     * Single monitor shared by reads, writes and migration, so two callers on this instance cannot
     * both find no row and each create one.
     */
    private final Object lock = new Object();

    public SettingsManager(GatewayContext gatewayContext, AuditRepository legacyConfigStore, Logger logger) {
        this.gatewayContext = gatewayContext;
        this.legacyConfigStore = legacyConfigStore;
        this.logger = logger;
    }

    public void updateSchema() throws Exception {
        // Adds any missing columns before migration reads or writes the record; migration would
        // otherwise hit the stale layout.
        gatewayContext.getSchemaUpdater().updatePersistentRecords(SettingsRecord.recordMeta);
        // Failures here are logged and swallowed inside the method, so updateSchema does not throw
        // for a failed migration.
        migrateLegacyConfig();
    }

    public Map<String, String> getSettings() throws Exception {
        synchronized (lock) {
            // The first call on an empty table creates and saves the default row as a side effect.
            SettingsRecord record = loadOrCreateRecord();
            // LinkedHashMap keeps keys in the order written below, so callers iterating the map
            // see a fixed order.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("privilegeEscalation.eligibleUsers", nullToEmpty(record.getString(SettingsRecord.eligibleUsers)));
            map.put("privilegeEscalation.privilegedRoles", nullToEmpty(record.getString(SettingsRecord.privilegedRoles)));
            map.put("privilegeEscalation.notifications", nullToEmpty(record.getString(SettingsRecord.notificationsJson)));
            map.put("privilegeEscalation.enforcementMode", nullToEmpty(record.getString(SettingsRecord.enforcementMode)));
            map.put("pruning.retentionValue", nullToEmpty(record.getString(SettingsRecord.retentionValue)));
            map.put("pruning.retentionUnit", nullToEmpty(record.getString(SettingsRecord.retentionUnit)));
            // Booleans are returned as the strings "true" or "false", which setSetting parses back
            // with equalsIgnoreCase.
            map.put("pruning.enabled", Boolean.toString(record.getBoolean(SettingsRecord.pruningEnabled)));
            map.put("pruning.exportZipEnabled", Boolean.toString(record.getBoolean(SettingsRecord.exportZipEnabled)));
            // Returns the decrypted plaintext; an empty stored value or a decryption failure both
            // yield "".
            map.put("pruning.exportZipPassword", decryptPassword(nullToEmpty(record.getString(SettingsRecord.exportZipPassword))));
            map.put("gdpr.anonymizePii", Boolean.toString(record.getBoolean(SettingsRecord.anonymizePii)));
            map.put("reports.enabled", Boolean.toString(record.getBoolean(SettingsRecord.reportsEnabled)));
            map.put("reports.intervalValue", nullToEmpty(record.getString(SettingsRecord.reportsIntervalValue)));
            map.put("reports.intervalUnit", nullToEmpty(record.getString(SettingsRecord.reportsIntervalUnit)));
            map.put("reports.type", nullToEmpty(record.getString(SettingsRecord.reportsType)));
            map.put("reports.deliveryOptions", nullToEmpty(record.getString(SettingsRecord.reportsDeliveryJson)));
            // Returned as a decimal string, "0" until a send time has been stored.
            map.put("reports.lastSentAt", Long.toString(record.getLong(SettingsRecord.reportsLastSentAt)));
            return map;
        }
    }

    /**
     * Writes one key and saves the whole record; keys match those returned by getSettings.
     */
    public void setSetting(String key, String value) throws Exception {
        synchronized (lock) {
            SettingsRecord record = loadOrCreateRecord();
            // A null value is treated as "", so string fields are cleared and boolean fields
            // become false.
            String safe = value != null ? value : "";
            switch (key) {
                case "privilegeEscalation.eligibleUsers":
                    record.setString(SettingsRecord.eligibleUsers, safe);
                    break;
                case "privilegeEscalation.privilegedRoles":
                    record.setString(SettingsRecord.privilegedRoles, safe);
                    break;
                case "privilegeEscalation.notifications":
                    record.setString(SettingsRecord.notificationsJson, safe);
                    break;
                case "privilegeEscalation.enforcementMode":
                    record.setString(SettingsRecord.enforcementMode, safe);
                    break;
                case "pruning.retentionValue":
                    record.setString(SettingsRecord.retentionValue, safe);
                    break;
                case "pruning.retentionUnit":
                    record.setString(SettingsRecord.retentionUnit, safe);
                    break;
                case "pruning.enabled":
                    // Only "true" in any letter case sets true; "yes", "1" or "" all store false.
                    record.setBoolean(SettingsRecord.pruningEnabled, "true".equalsIgnoreCase(safe));
                    break;
                case "pruning.exportZipEnabled":
                    record.setBoolean(SettingsRecord.exportZipEnabled, "true".equalsIgnoreCase(safe));
                    break;
                case "pruning.exportZipPassword":
                    // A blank password is stored as "" rather than encrypted, which clears the
                    // password.
                    record.setString(SettingsRecord.exportZipPassword, encryptPassword(safe));
                    break;
                case "gdpr.anonymizePii":
                    record.setBoolean(SettingsRecord.anonymizePii, "true".equalsIgnoreCase(safe));
                    break;
                case "reports.enabled":
                    record.setBoolean(SettingsRecord.reportsEnabled, "true".equalsIgnoreCase(safe));
                    break;
                case "reports.intervalValue":
                    record.setString(SettingsRecord.reportsIntervalValue, safe);
                    break;
                case "reports.intervalUnit":
                    record.setString(SettingsRecord.reportsIntervalUnit, safe);
                    break;
                case "reports.type":
                    record.setString(SettingsRecord.reportsType, safe);
                    break;
                case "reports.deliveryOptions":
                    record.setString(SettingsRecord.reportsDeliveryJson, safe);
                    break;
                case "reports.lastSentAt":
                    // A value that is not a whole number, such as "abc" or "", stores 0.
                    record.setLong(SettingsRecord.reportsLastSentAt, parseLongOrDefault(safe, 0L));
                    break;
                // Unknown keys return before updatedAt is touched, so nothing is saved.
                default:
                    logger.debug("Ignoring unsupported config key '{}'.", key);
                    return;
            }
            // Every accepted write stamps updatedAt with the current time and saves the record.
            record.setLong(SettingsRecord.updatedAt, System.currentTimeMillis());
            gatewayContext.getPersistenceInterface().save(record);
        }
    }

    /**
     * Returns the row with the lowest id, or creates and saves a row of defaults when the table is
     * empty; callers must hold lock.
     */
    private SettingsRecord loadOrCreateRecord() throws Exception {
        PersistenceInterface persistence = gatewayContext.getPersistenceInterface();
        SettingsRecord record;
        try {
            record = persistence.queryOne(new SQuery<>(SettingsRecord.recordMeta)
                .ascending(SettingsRecord.idField));
        } catch (Exception queryException) {
            // Only a missing-column failure is retried; any other query error reaches the caller.
            if (!isMissingColumnError(queryException)) {
                throw queryException;
            }
            // A missing column means the table predates the current record layout; update it and query again.
            logger.warn("SecurityAuditor settings schema appears stale. Retrying schema update.", queryException);
            gatewayContext.getSchemaUpdater().updatePersistentRecords(SettingsRecord.recordMeta);
            record = persistence.queryOne(new SQuery<>(SettingsRecord.recordMeta)
                .ascending(SettingsRecord.idField));
        }
        if (record != null) {
            return record;
        }

        // The values written here match the defaults declared on SettingsRecord's fields.
        SettingsRecord created = persistence.createNew(SettingsRecord.recordMeta);
        created.setString(SettingsRecord.eligibleUsers, "");
        created.setString(SettingsRecord.privilegedRoles, "");
        created.setString(SettingsRecord.notificationsJson, "");
        created.setString(SettingsRecord.enforcementMode, "notify_only");
        created.setString(SettingsRecord.retentionValue, "1");
        created.setString(SettingsRecord.retentionUnit, "year");
        created.setBoolean(SettingsRecord.pruningEnabled, false);
        created.setBoolean(SettingsRecord.exportZipEnabled, false);
        created.setString(SettingsRecord.exportZipPassword, "");
        created.setBoolean(SettingsRecord.anonymizePii, false);
        // allowDataExport is set here but has no key in getSettings or setSetting.
        created.setBoolean(SettingsRecord.allowDataExport, false);
        created.setBoolean(SettingsRecord.reportsEnabled, false);
        created.setString(SettingsRecord.reportsIntervalValue, "1");
        created.setString(SettingsRecord.reportsIntervalUnit, "day");
        created.setString(SettingsRecord.reportsType, "sessions");
        created.setString(SettingsRecord.reportsDeliveryJson, "");
        created.setLong(SettingsRecord.reportsLastSentAt, 0L);
        created.setBoolean(SettingsRecord.legacyMigrated, false);
        created.setLong(SettingsRecord.updatedAt, System.currentTimeMillis());
        // Saved at once so later loads in this or another call find the row instead of creating
        // another.
        persistence.save(created);
        return created;
    }

    // Copies the old H2 configuration into the persistent record once; the legacyMigrated flag prevents repeats.
    private void migrateLegacyConfig() {
        synchronized (lock) {
            try {
                PersistenceInterface persistence = gatewayContext.getPersistenceInterface();
                SettingsRecord record = loadOrCreateRecord();
                // Once the flag is true, the legacy store is never read again.
                if (record.getBoolean(SettingsRecord.legacyMigrated)) {
                    return;
                }

                // A null or empty result still reaches the flag update below, so an empty legacy
                // store counts as migrated.
                Map<String, String> legacy = legacyConfigStore.loadConfig();
                if (legacy == null || legacy.isEmpty()) {
                    logger.info("No legacy H2 configuration found for SecurityAuditor. Using Ignition persistence defaults.");
                } else {
                    // Each legacy key is copied only when present; a present key with a null value
                    // becomes "" so record values stay non-null.
                    if (legacy.containsKey("privilegeEscalation.eligibleUsers")) {
                        record.setString(SettingsRecord.eligibleUsers, nullToEmpty(legacy.get("privilegeEscalation.eligibleUsers")));
                    }
                    if (legacy.containsKey("privilegeEscalation.privilegedRoles")) {
                        record.setString(SettingsRecord.privilegedRoles, nullToEmpty(legacy.get("privilegeEscalation.privilegedRoles")));
                    }
                    if (legacy.containsKey("privilegeEscalation.notifications")) {
                        record.setString(SettingsRecord.notificationsJson, nullToEmpty(legacy.get("privilegeEscalation.notifications")));
                    }
                    if (legacy.containsKey("privilegeEscalation.enforcementMode")) {
                        record.setString(SettingsRecord.enforcementMode, nullToEmpty(legacy.get("privilegeEscalation.enforcementMode")));
                    }
                    if (legacy.containsKey("pruning.retentionValue")) {
                        // The older key pruning.retentionDays is used only when retentionValue is
                        // absent; its number is copied and the unit becomes "day", unless the
                        // legacy store names a unit.
                        record.setString(SettingsRecord.retentionValue, nullToEmpty(legacy.get("pruning.retentionValue")));
                    } else if (legacy.containsKey("pruning.retentionDays")) {
                        // Example: legacy holds only pruning.retentionDays = "30", giving
                        // retentionValue "30" and unit "day".
                        record.setString(SettingsRecord.retentionValue, nullToEmpty(legacy.get("pruning.retentionDays")));
                        record.setString(SettingsRecord.retentionUnit, "day");
                    }
                    // Runs after the retentionDays branch, so a legacy unit of "week" replaces the
                    // "day" set there.
                    if (legacy.containsKey("pruning.retentionUnit")) {
                        record.setString(SettingsRecord.retentionUnit, nullToEmpty(legacy.get("pruning.retentionUnit")));
                    }
                    if (legacy.containsKey("pruning.enabled")) {
                        record.setBoolean(SettingsRecord.pruningEnabled, "true".equalsIgnoreCase(legacy.get("pruning.enabled")));
                    }
                    if (legacy.containsKey("gdpr.anonymizePii")) {
                        record.setBoolean(SettingsRecord.anonymizePii, "true".equalsIgnoreCase(legacy.get("gdpr.anonymizePii")));
                    }
                    logger.info("SecurityAuditor configuration migrated from legacy H2 audit_config to Ignition persistence.");
                }

                // Flag and timestamp are saved together with the copied values in one save.
                record.setBoolean(SettingsRecord.legacyMigrated, true);
                record.setLong(SettingsRecord.updatedAt, System.currentTimeMillis());
                persistence.save(record);
            } catch (Exception e) {
                logger.error("Failed to migrate SecurityAuditor configuration from legacy H2 store.", e);
            }
        }
    }

    private String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Returns the encryption service's JSON form as text; blank input gives "" so
     * decryptPassword's blank check covers both cases.
     */
    private String encryptPassword(String plaintext) throws Exception {
        if (plaintext == null || plaintext.isBlank()) {
            return "";
        }
        return gatewayContext.getSystemEncryptionService()
            .encryptToJson(Plaintext.fromString(plaintext))
            .toString();
    }

    private String decryptPassword(String encrypted) {
        if (encrypted == null || encrypted.isBlank()) {
            return "";
        }
        // The Plaintext is closed by try-with-resources after its string is read.
        try (Plaintext plaintext = gatewayContext.getSystemEncryptionService()
            .decryptFromJson(JsonParser.parseString(encrypted))) {
            String value = plaintext.getAsString();
            return value != null ? value : "";
        } catch (Exception e) {
            logger.warn("Failed to decrypt SecurityAuditor ZIP export password.", e);
            return "";
        }
    }

    /**
     * Any parse failure, including null input, returns fallback.
     */
    private long parseLongOrDefault(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private boolean isMissingColumnError(Throwable throwable) {
        // Walks the cause chain, since the driver's message may sit on a wrapped cause rather than
        // the top exception.
        for (Throwable cursor = throwable; cursor != null; cursor = cursor.getCause()) {
            String message = cursor.getMessage();
            // Matches case-insensitively, so "No such column" and "no such column" both count.
            if (message != null && message.toLowerCase().contains("no such column")) {
                return true;
            }
        }
        return false;
    }
}
