/*
 * Immutable value for one resource-change row: time, project, actor, action, the path of the
 * affected resource and the raw message. The constructor stores each argument as given and the
 * getters return it.
 */
package com.zentevo.SecurityAuditor.db.model;

import java.time.Instant;

/**
 * One row of audit_resource_changes: a project resource created, modified or deleted.
 */
public class ResourceChangeEvent {

    private final Instant eventTime;
    private final String project;
    private final String actor;
    private final String action;
    /**
     * The one resource this row concerns. The action is free text, so nothing here limits it to
     * created, modified or deleted.
     */
    private final String resourcePath;
    private final String rawMessage;

    public ResourceChangeEvent(Instant eventTime,
                               String project,
                               String actor,
                               String action,
                               String resourcePath,
                               String rawMessage) {
        this.eventTime = eventTime;
        this.project = project;
        this.actor = actor;
        this.action = action;
        this.resourcePath = resourcePath;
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

    public String getResourcePath() {
        return resourcePath;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
