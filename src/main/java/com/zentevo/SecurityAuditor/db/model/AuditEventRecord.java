/*
 * Immutable value for one session-log row: time, session id, actor, project, remote host and
 * address, scope, action, memory figure, previous project and raw message. The constructor stores
 * each argument unchanged and the getters return it, so a null passed in is read back as null.
 */
package com.zentevo.SecurityAuditor.db.model;

import java.time.Instant;

/**
 * One row of audit_sessions: a session that connected, changed project, authenticated or left.
 */
public class AuditEventRecord {

    private final Instant eventTime;
    private final String sessionId;
    private final String actor;
    private final String project;
    private final String remoteHost;
    private final String remoteAddr;
    private final String scope;
    private final String action;
    /**
     * Kept as a String, so the figure keeps whatever form it arrived in and may be null.
     */
    private final String maxMem;
    /**
     * Holds the earlier project for a project change; nothing here requires it to be set for other
     * actions.
     */
    private final String prevProject;
    private final String rawMessage;

    /**
     * The parameters follow the field order. With ten String arguments in a row, swapping two
     * still compiles, so callers must keep to that order.
     */
    public AuditEventRecord(Instant eventTime,
                            String sessionId,
                            String actor,
                            String project,
                            String remoteHost,
                            String remoteAddr,
                            String scope,
                            String action,
                            String maxMem,
                            String prevProject,
                            String rawMessage) {
        this.eventTime = eventTime;
        this.sessionId = sessionId;
        this.actor = actor;
        this.project = project;
        this.remoteHost = remoteHost;
        this.remoteAddr = remoteAddr;
        this.scope = scope;
        this.action = action;
        this.maxMem = maxMem;
        this.prevProject = prevProject;
        this.rawMessage = rawMessage;
    }

    public Instant getEventTime() {
        return eventTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getActor() {
        return actor;
    }

    public String getProject() {
        return project;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getScope() {
        return scope;
    }

    public String getAction() {
        return action;
    }

    public String getMaxMem() {
        return maxMem;
    }

    public String getPrevProject() {
        return prevProject;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
