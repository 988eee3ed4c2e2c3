/*
 * Immutable value for one project-event row: when it happened, the project and actor, the action,
 * three resource counts and the raw message. The constructor stores every argument unchanged and
 * the getters return it, with no checks or defaults applied.
 */
package com.zentevo.SecurityAuditor.db.model;

import java.time.Instant;

/**
 * One row of audit_project_events; the resource counts are null for events that are not a project save.
 */
public class AuditEntry {

    private final Instant eventTime;
    private final String project;
    private final String actor;
    private final String action;
    /**
     * Boxed rather than int so a count can be null, which keeps an absent count apart from a real
     * zero.
     */
    private final Integer resCreated;
    private final Integer resModified;
    private final Integer resDeleted;
    private final String rawMessage;

    /**
     * Stores the values as given, nulls included, so the caller decides which counts to fill.
     */
    public AuditEntry(Instant eventTime,
                      String project,
                      String actor,
                      String action,
                      Integer resCreated,
                      Integer resModified,
                      Integer resDeleted,
                      String rawMessage) {
        this.eventTime = eventTime;
        this.project = project;
        this.actor = actor;
        this.action = action;
        this.resCreated = resCreated;
        this.resModified = resModified;
        this.resDeleted = resDeleted;
        this.rawMessage = rawMessage;
    }

    public Instant getEventTime() {
        return eventTime;
    }

    public String getProject() {
        return project;
    }

    public String getActor() {
        return actor;
    }

    public String getAction() {
        return action;
    }

    public Integer getResCreated() {
        return resCreated;
    }

    public Integer getResModified() {
        return resModified;
    }

    public Integer getResDeleted() {
        return resDeleted;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
