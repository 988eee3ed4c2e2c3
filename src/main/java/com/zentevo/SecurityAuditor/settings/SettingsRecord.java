/*
 * Declares the single settings table that SettingsManager reads and writes: one RecordMeta naming
 * the table, an identity key, and one typed column per setting. Each column carries a default
 * equal to the value SettingsManager writes into a newly created row. SettingsManager passes
 * recordMeta to the schema updater to add columns, and addresses each value through these static
 * field objects.
 */
package com.zentevo.SecurityAuditor.settings;

import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class SettingsRecord extends PersistentRecord {

    /**
     * Shared metadata for every instance; the string argument is the table name used in storage.
     */
    public static final RecordMeta<SettingsRecord> recordMeta =
        new RecordMeta<>(SettingsRecord.class, "SecurityAuditorSettingsRecord");

    /**
     * Identity key; loadOrCreateRecord orders by it ascending and takes one row.
     */
    public static final IdentityField idField = new IdentityField(recordMeta);

    /**
     * The number is the column's declared size; 4096 here and 32768 for the JSON columns.
     */
    public static final StringField eligibleUsers = new StringField(recordMeta, "EligibleUsers", 4096, new SFieldFlags[0])
        .setDefault("");

    public static final StringField privilegedRoles = new StringField(recordMeta, "PrivilegedRoles", 4096, new SFieldFlags[0])
        .setDefault("");

    /**
     * Holds JSON text passed through unchanged; this class does not parse it.
     */
    public static final StringField notificationsJson = new StringField(recordMeta, "NotificationsJson", 32768, new SFieldFlags[0])
        .setDefault("");

    public static final StringField enforcementMode = new StringField(recordMeta, "PrivilegeEscalationEnforcementMode", 64, new SFieldFlags[0])
        .setDefault("notify_only");

    public static final StringField retentionValue = new StringField(recordMeta, "RetentionValue", 32, new SFieldFlags[0])
        .setDefault("1");

    public static final StringField retentionUnit = new StringField(recordMeta, "RetentionUnit", 32, new SFieldFlags[0])
        .setDefault("year");

    public static final BooleanField pruningEnabled = new BooleanField(recordMeta, "PruningEnabled", new SFieldFlags[0])
        .setDefault(false);

    public static final BooleanField exportZipEnabled = new BooleanField(recordMeta, "PruningExportZipEnabled", new SFieldFlags[0])
        .setDefault(false);

    /**
     * Holds the encryption service's JSON output, not the plaintext password, which is why it is
     * sized well above a typical password.
     */
    public static final StringField exportZipPassword = new StringField(recordMeta, "PruningExportZipPassword", 4096, new SFieldFlags[0])
        .setDefault("");

    public static final BooleanField anonymizePii = new BooleanField(recordMeta, "AnonymizePii", new SFieldFlags[0])
        .setDefault(false);

    /**
     * Written only when a row is created; no settings key reads or writes it.
     */
    public static final BooleanField allowDataExport = new BooleanField(recordMeta, "AllowDataExport", new SFieldFlags[0])
        .setDefault(false);

    /**
     * Not set or read anywhere in SettingsManager.
     */
    public static final BooleanField hideActor = new BooleanField(recordMeta, "HideActor", new SFieldFlags[0])
        .setDefault(false);

    public static final BooleanField reportsEnabled = new BooleanField(recordMeta, "ReportsEnabled", new SFieldFlags[0])
        .setDefault(false);

    public static final StringField reportsIntervalValue = new StringField(recordMeta, "ReportsIntervalValue", 32, new SFieldFlags[0])
        .setDefault("1");

    public static final StringField reportsIntervalUnit = new StringField(recordMeta, "ReportsIntervalUnit", 32, new SFieldFlags[0])
        .setDefault("day");

    public static final StringField reportsType = new StringField(recordMeta, "ReportsType", 64, new SFieldFlags[0])
        .setDefault("sessions");

    public static final StringField reportsDeliveryJson = new StringField(recordMeta, "ReportsDeliveryJson", 32768, new SFieldFlags[0])
        .setDefault("");

    /**
     * Stored as a long; setSetting turns unparsable input into 0.
     */
    public static final LongField reportsLastSentAt = new LongField(recordMeta, "ReportsLastSentAt", new SFieldFlags[0])
        .setDefault(0L);

    /**
     * Set true once migrateLegacyConfig finishes, so legacy values are copied only once.
     */
    public static final BooleanField legacyMigrated = new BooleanField(recordMeta, "LegacyMigrated", new SFieldFlags[0])
        .setDefault(false);

    /**
     * Overwritten with the current time on each save SettingsManager makes.
     */
    public static final LongField updatedAt = new LongField(recordMeta, "UpdatedAt", new SFieldFlags[0])
        .setDefault(0L);

    /**
     * Returns the shared static metadata so the persistence layer maps every instance to the same
     * table.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return recordMeta;
    }
}
