/*
 * Each call to run reads the current settings and decides whether pruning is enabled and due. If
 * it is, run computes a cutoff by subtracting the retention period from now in UTC and can export
 * an archive before asking the repository to delete older rows. Every completed or failed attempt
 * saves a PruningRun and sets the next due time to now plus the same retention period, so the
 * retention also acts as the interval between runs. The status fields are volatile and snapshot()
 * copies them into an immutable PruningStatus for readers on other threads. An AtomicBoolean makes
 * an overlapping call return at once.
 */
package com.zentevo.SecurityAuditor.pruning;

import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.model.PruningRun;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Executes a bounded-interval pruning check, optionally exporting rows before deletion.
 */
public class PruningTask implements Runnable {

    private final SettingsManager settings;
    private final AuditRepository store;
    private final PruningExporter exporter;
    private final Logger log;

    /**
     * Guards against overlapping runs. A call that loses the compareAndSet returns without
     * touching any status field.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile long lastStartedMillis = 0L;
    /**
     * 0 means nothing is scheduled, so the first enabled call prunes at once. Disabling resets it
     * to 0, so the first call after pruning is re-enabled also prunes immediately.
     */
    private volatile long nextRunMillis = 0L;
    private volatile long lastFinishedMillis = 0L;
    private volatile String status = "IDLE";
    private volatile String message = "No pruning check has executed yet.";
    private volatile long cutoffMillis = 0L;
    private volatile int deletedSessions = 0;
    private volatile int deletedResourceChanges = 0;

    public PruningTask(SettingsManager settings,
                       AuditRepository store,
                       PruningExporter exporter,
                       Logger log) {
        this.settings = settings;
        this.store = store;
        this.exporter = exporter;
        this.log = log;
    }

    @Override
    public void run() {
        if (!running.compareAndSet(false, true)) {
            return;
        }

        Instant now = Instant.now();
        lastStartedMillis = System.currentTimeMillis();
        // The finally block uses these defaults if an exception occurs before the settings are
        // parsed. For example, if getSettings throws, the status becomes FAILED and the next run
        // is set to now plus 1 year.
        long retentionValue = 1L;
        String retentionUnit = "year";
        try {
            Map<String, String> current = settings.getSettings();
            boolean enabled = isEnabled(current.get("pruning.enabled"));
            if (!enabled) {
                status = "SKIPPED_DISABLED";
                message = "Pruning is disabled.";
                nextRunMillis = 0L;
                return;
            }

            retentionValue = parseRetentionValue(current.get("pruning.retentionValue"));
            retentionUnit = normalizeRetentionUnit(current.get("pruning.retentionUnit"));

            // With a retention of 7 days, an attempt at time T sets nextRunMillis to T+7d. A call
            // at T+3d then only reports WAITING_INTERVAL and leaves nextRunMillis unchanged.
            if (nextRunMillis > 0L && lastStartedMillis < nextRunMillis) {
                status = "WAITING_INTERVAL";
                message = "Waiting for configured pruning interval: "
                        + retentionValue + " " + retentionUnit + ".";
                return;
            }

            Instant cutoff = computeCutoff(now, retentionValue, retentionUnit);
            cutoffMillis = cutoff.toEpochMilli();

            PruningExporter.ExportArchive export = null;
            boolean exportEnabled = isEnabled(current.get("pruning.exportZipEnabled"));
            // The export runs before deletion, so the archive can cover rows about to be pruned.
            // If the export throws, control goes straight to the catch block and nothing is
            // deleted.
            if (exportEnabled) {
                String zipPassword = current.get("pruning.exportZipPassword");
                export = exporter.exportArchive(cutoff, zipPassword);
            }

            AuditRepository.PruningResult result = store.pruneOldRecords(cutoff);
            deletedSessions = result.getDeletedSessions();
            deletedResourceChanges = result.getDeletedResourceChanges();
            lastFinishedMillis = System.currentTimeMillis();
            status = "SUCCESS";
            String exportMessage = export != null
                    ? " Export archive created (sha256=" + export.getSha256() + ", bytes=" + export.getBytes() + ")."
                    : "";
            message = "Pruned rows older than " + retentionValue + " " + retentionUnit + "." + exportMessage;

            // The run record spans from the captured start instant to the moment of saving.
            store.savePruningRun(new PruningRun(
                    now,
                    Instant.now(),
                    result.getDeletedSessions(),
                    0,
                    result.getDeletedResourceChanges(),
                    "SUCCESS",
                    "Pruned rows older than " + retentionValue + " " + retentionUnit + "." + exportMessage
            ));

            log.info("Pruning completed. cutoff={}, deletedSessions={}, deletedResourceChanges={}, exportArchive={}",
                    cutoff,
                    result.getDeletedSessions(),
                    result.getDeletedResourceChanges(),
                    export != null ? export.getPath() : "N/A");
        } catch (Exception e) {
            status = "FAILED";
            message = e.getMessage() != null ? e.getMessage() : "Scheduled pruning failed.";
            log.warn("Scheduled pruning failed.", e);
            // Saving the failure record is guarded separately, so a failing repository is only
            // logged and the finally block still resets the running flag.
            try {
                store.savePruningRun(new PruningRun(
                        now,
                        Instant.now(),
                        0,
                        0,
                        0,
                        "FAILED",
                        e.getMessage() != null ? e.getMessage() : "Scheduled pruning failed."
                ));
            } catch (Exception persistProblem) {
                log.warn("Failed to persist pruning failure run record.", persistProblem);
            }
        } finally {
            // Only attempts that actually ran, whether successful or failed, push the next due
            // time forward. The disabled path has already zeroed it, and the waiting path must
            // keep the existing value.
            if (!"SKIPPED_DISABLED".equals(status) && !"WAITING_INTERVAL".equals(status)) {
                nextRunMillis = computeNextRun(now, retentionValue, retentionUnit);
            }
            running.set(false);
        }
    }

    /**
     * Each volatile field is read separately, so a snapshot taken while run is executing can mix
     * values from the previous and the current attempt.
     */
    public PruningStatus snapshot() {
        return new PruningStatus(
                running.get(),
                lastStartedMillis,
                nextRunMillis,
                lastFinishedMillis,
                status,
                message,
                cutoffMillis,
                deletedSessions,
                deletedResourceChanges
        );
    }

    /**
     * Only "true", ignoring case, enables a setting; null or any other text counts as disabled.
     */
    private boolean isEnabled(String value) {
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Falls back to 1 for null, non-numeric, zero or negative input. For example, "abc", "0" and
     * "-3" all give 1, while " 30 " gives 30.
     */
    private long parseRetentionValue(String raw) {
        try {
            long parsed = Long.parseLong(raw != null ? raw.trim() : "1");
            if (parsed < 1L) {
                return 1L;
            }
            return parsed;
        } catch (Exception e) {
            return 1L;
        }
    }

    /**
     * Accepts singular or plural forms in any case, so "Months" becomes "month". Null, blank or
     * unknown units become "year".
     */
    private String normalizeRetentionUnit(String raw) {
        String normalized = raw != null ? raw.trim().toLowerCase(Locale.ROOT) : "year";
        switch (normalized) {
            case "day":
            case "days":
                return "day";
            case "week":
            case "weeks":
                return "week";
            case "month":
            case "months":
                return "month";
            case "year":
            case "years":
                return "year";
            default:
                return "year";
        }
    }

    private Instant computeCutoff(Instant now, long value, String unit) {
        return shiftTime(now, value, unit, false);
    }

    private long computeNextRun(Instant now, long value, String unit) {
        Instant next = shiftTime(now, value, unit, true);
        return next.toEpochMilli();
    }

    /**
     * Uses calendar arithmetic in UTC, so month and year steps follow calendar rules. For example,
     * stepping back one month from the 31st lands on the last valid day of the shorter month.
     */
    private Instant shiftTime(Instant now, long value, String unit, boolean forward) {
        ZonedDateTime dateTime = now.atZone(ZoneOffset.UTC);
        switch (unit) {
            case "day":
                return (forward ? dateTime.plusDays(value) : dateTime.minusDays(value)).toInstant();
            case "week":
                return (forward ? dateTime.plusWeeks(value) : dateTime.minusWeeks(value)).toInstant();
            case "month":
                return (forward ? dateTime.plusMonths(value) : dateTime.minusMonths(value)).toInstant();
            case "year":
            default:
                return (forward ? dateTime.plusYears(value) : dateTime.minusYears(value)).toInstant();
        }
    }

    /**
     * Immutable copy of the task state, so callers can read all fields without racing a running
     * prune.
     */
    public static class PruningStatus {
        public final boolean running;
        public final long lastStartedMillis;
        public final long nextRunMillis;
        public final long lastFinishedMillis;
        public final String status;
        public final String message;
        public final long cutoffMillis;
        public final int deletedSessions;
        public final int deletedResourceChanges;

        public PruningStatus(boolean running,
                             long lastStartedMillis,
                             long nextRunMillis,
                             long lastFinishedMillis,
                             String status,
                             String message,
                             long cutoffMillis,
                             int deletedSessions,
                             int deletedResourceChanges) {
            this.running = running;
            this.lastStartedMillis = lastStartedMillis;
            this.nextRunMillis = nextRunMillis;
            this.lastFinishedMillis = lastFinishedMillis;
            this.status = status;
            this.message = message;
            this.cutoffMillis = cutoffMillis;
            this.deletedSessions = deletedSessions;
            this.deletedResourceChanges = deletedResourceChanges;
        }
    }
}
