/*
 * Immutable result of one pruning pass: start and finish instants, how many session, project-event
 * and resource-change rows were deleted, and a status with a message. Values are stored as passed
 * and read back by the getters.
 */
package com.zentevo.SecurityAuditor.db.model;

import java.time.Instant;

/**
 * One row of audit_pruning_runs: the outcome of one pruning pass.
 */
public class PruningRun {

    private final Instant startedAt;
    private final Instant finishedAt;
    /**
     * Primitive int counts, so a pass that deleted nothing reports zero rather than null.
     */
    private final int deletedSessions;
    private final int deletedProjectEvents;
    private final int deletedResourceChanges;
    /**
     * Free-form text: no set of allowed status values is checked here.
     */
    private final String status;
    private final String message;

    /**
     * Nothing checks that finishedAt comes after startedAt.
     */
    public PruningRun(Instant startedAt,
                      Instant finishedAt,
                      int deletedSessions,
                      int deletedProjectEvents,
                      int deletedResourceChanges,
                      String status,
                      String message) {
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
        this.deletedSessions = deletedSessions;
        this.deletedProjectEvents = deletedProjectEvents;
        this.deletedResourceChanges = deletedResourceChanges;
        this.status = status;
        this.message = message;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getFinishedAt() {
        return finishedAt;
    }

    public int getDeletedSessions() {
        return deletedSessions;
    }

    public int getDeletedProjectEvents() {
        return deletedProjectEvents;
    }

    public int getDeletedResourceChanges() {
        return deletedResourceChanges;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
