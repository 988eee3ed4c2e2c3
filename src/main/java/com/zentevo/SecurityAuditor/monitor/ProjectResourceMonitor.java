/*
 * Polls every project that the gateway's project manager lists and keeps a per-project snapshot of
 * each resource's path, last-modification timestamp and actor. Each new poll is diffed against the
 * previous snapshot to find created, modified and deleted resources. onStartup runs one scan that
 * only builds the baseline, then registers a repeating scan every 2 seconds. onShutdown
 * unregisters that scan and drops all snapshots. Detected changes are written to the log with MDC
 * fields and, when an AuditRecorder was supplied, to the recorder as well. Project creation and
 * deletion are reported as separate project events.
 */
package com.zentevo.SecurityAuditor.monitor;

import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.lifecycle.AbstractLifecycle;
import com.inductiveautomation.ignition.common.resourcecollection.Resource;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceId;
import com.inductiveautomation.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.project.ProjectManager;
import com.zentevo.SecurityAuditor.recorder.AuditRecorder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * ProjectResourceMonitor polls Ignition project resources and emits resource/project events
 * when changes are detected.
 */
public class ProjectResourceMonitor extends AbstractLifecycle {

    private final Logger log = LoggerFactory.getLogger("SecurityAuditor.ProjectResourceMonitor");

    private final GatewayContext gatewayContext;
    /**
     * May be null: every use checks for null first, so without a recorder the monitor still logs
     * but records nothing.
     */
    private final AuditRecorder auditSink;
    private final ProjectManager projectManager;

    /**
     * Together with the class name this identifies the scheduled task, and onShutdown must
     * unregister with the same pair.
     */
    private final String taskName = "ZentevoProjectMonitor";

    /**
     * If the number of changes in a single project save reaches this, we only log the summary
     * to avoid log spam (e.g. when someone saves a huge project).
     */
    private static final int DETAILED_CHANGE_LIMIT = 10;

    /**
     * Stores snapshots of resource states per project.
     * Map: ProjectName -> (ResourcePath -> ResourceState)
     */
    private final Map<String, Map<String, ResourceState>> snapshotsByProject = new ConcurrentHashMap<>();

    public ProjectResourceMonitor(GatewayContext context, AuditRecorder auditSink) {
        this.gatewayContext = context;
        this.auditSink = auditSink;
        this.projectManager = context.getProjectManager();
    }

    /**
     * The baseline scan must run before scheduling. Without it, the first scheduled poll would
     * find no snapshots and report every existing project as PROJECT_CREATED.
     */
    @Override
    protected void onStartup() {
        log.info("Starting project resource monitoring");

        // Initial scan to populate state without emitting change events
        scanProjects(true);

        // Schedule the scanner
        gatewayContext.getExecutionManager().registerAtFixedRate(
                getClass().getName(),
                taskName,
                () -> scanProjects(false),
                2,
                TimeUnit.SECONDS
        );

    }

    /**
     * Clearing the snapshots means a later startup rebuilds its baseline from scratch instead of
     * diffing against stale state.
     */
    @Override
    protected void onShutdown() {
        gatewayContext.getExecutionManager().unRegister(getClass().getName(), taskName);
        snapshotsByProject.clear();
        log.info("Stopped project resource monitoring");

    }

    /**
     * Each project is scanned inside its own try, so one failing project does not stop the others.
     * The outer catch keeps any exception from leaving this method.
     */
    private void scanProjects(boolean isInitialScan) {
        try {
            Set<String> currentProjectNames = new HashSet<>(projectManager.getNames());

            // 1. Check each project for changes
            for (String projectName : currentProjectNames) {
                try {
                    Optional<RuntimeResourceCollection> projectOpt = projectManager.find(projectName);
                    // A listed project whose lookup comes back empty is skipped for this poll. Its
                    // name is still in currentProjectNames, so its snapshot is neither updated nor
                    // treated as deleted.
                    projectOpt.ifPresent(collection -> scanProject(projectName, collection, isInitialScan));
                } catch (Exception e) {
                    log.error("Error scanning project '{}'", projectName, e);
                }
            }

            // 2. Check for deleted projects
            snapshotsByProject.keySet().removeIf(cachedProjectName -> {
                // A cached project that is missing from the current names is reported once as
                // PROJECT_DELETED with actor "system". Its entry is then removed, so later polls
                // do not report it again.
                if (!currentProjectNames.contains(cachedProjectName)) {
                    logProjectEvent(cachedProjectName, "PROJECT_DELETED", "system", 0);
                    return true;
                }
                return false;
            });

        } catch (Exception e) {
            log.error("Error in project monitor loop", e);
        }
    }

    /**
     * isNewProject must be computed before computeIfAbsent inserts the empty map. A project first
     * seen after startup gets one PROJECT_CREATED event and no per-resource events; its resources
     * simply become the baseline for the next poll.
     */
    private void scanProject(String projectName, RuntimeResourceCollection projectCollection, boolean isInitialScan) {
        boolean isNewProject = !snapshotsByProject.containsKey(projectName);
        Map<String, ResourceState> projectSnapshot = snapshotsByProject.computeIfAbsent(projectName, k -> new HashMap<>());

        if (isNewProject && !isInitialScan) {
            logProjectEvent(projectName, "PROJECT_CREATED", "system", 0);
        }

        List<Resource> resources = projectCollection.getResources();
        List<String> created = new ArrayList<>();
        List<String> modified = new ArrayList<>();
        List<String> deleted = new ArrayList<>();

        // Ends up as the actor of the resource with the highest timestamp, skipping null and
        // "system". For example, with A(ts 100, alice) and B(ts 200, system), lastSavedBy stays
        // "alice". With no qualifying actor it stays "unknown". Ties keep the first resource seen,
        // because the comparison is strict.
        String lastSavedBy = "unknown";
        long mostRecentTimestamp = -1L;

        // Find current resources
        Map<String, ResourceState> currentScan = new HashMap<>();

        for (Resource resource : resources) {
            ResourceId resourceId = resource.getResourceId();
            // Resources without an id never enter the scan or the snapshot, so they never produce
            // events.
            if (resourceId == null) continue;
            String resourcePath = resourceId.getResourcePath().toString();

            ResourceState state = readLastModification(resource);

            // Determine who saved this resource
            if (state.timestamp > mostRecentTimestamp) {
                mostRecentTimestamp = state.timestamp;
                if (state.actor != null && !state.actor.equals("system")) {
                    lastSavedBy = state.actor;
                }
            }

            currentScan.put(resourcePath, state);

            // Compare with snapshot if it's not the very first scan
            if (!isInitialScan && !isNewProject) {
                ResourceState oldState = projectSnapshot.get(resourcePath);
                if (oldState == null) {
                    created.add(resourcePath);
                } else {
                    // A modification counts only when the timestamp strictly increases. Resources
                    // whose timestamp reads as 0 (missing or unparseable) are therefore never
                    // reported as modified.
                    if (state.timestamp > oldState.timestamp) {
                        modified.add(resourcePath);
                    }
                }
            }
        }

        // Detect deletions
        if (!isInitialScan && !isNewProject) {
            // A deletion is any path in the previous snapshot that is absent from this scan.
            for (String previousPath : projectSnapshot.keySet()) {
                if (!currentScan.containsKey(previousPath)) {
                    deleted.add(previousPath);
                }
            }
        }

        // Update the cache
        snapshotsByProject.put(projectName, currentScan);

        // Emit events if not initial scan
        if (!isInitialScan && !isNewProject) {
            reportChanges(projectName, lastSavedBy, created, modified, deleted);
        }
    }

    /**
     * An idle poll with zero changes returns here and emits nothing. The log carries the
     * pseudonymized actor, while the recorder receives the raw actor and decides for itself how to
     * store it.
     */
    private void reportChanges(String projectName, String actor, List<String> created, List<String> modified, List<String> deleted) {
        int totalChanges = created.size() + modified.size() + deleted.size();
        if (totalChanges == 0) return;

        String safeActor = auditSink != null ? auditSink.pseudonymizeUser(actor) : actor;

        // 1. Summary Log
        try {
            // MDC.clear in the finally block removes every MDC key on this thread, not only the
            // ones set here.
            MDC.put("fbMonitor_event", "PROJECT_SAVE");
            MDC.put("fbMonitor_project", projectName);
            MDC.put("fbMonitor_actor", safeActor);
            MDC.put("fbMonitor_res_created", String.valueOf(created.size()));
            MDC.put("fbMonitor_res_modified", String.valueOf(modified.size()));
            MDC.put("fbMonitor_res_deleted", String.valueOf(deleted.size()));
            log.info("Project '{}' saved by '{}'. Total changes detected: {}", projectName, safeActor, totalChanges);
            if (auditSink != null) {
                auditSink.recordProjectEvent(projectName, actor, "PROJECT_SAVE",
                        created.size(), modified.size(), deleted.size(),
                        "Project '" + projectName + "' saved by '" + actor + "'. Total changes detected: " + totalChanges);
            }
        } finally {
            MDC.clear();
        }

        // 2. Detailed Logs (Capped to avoid spam)
        if (totalChanges < DETAILED_CHANGE_LIMIT) {
            logResourceChanges(projectName, actor, "created", created);
            logResourceChanges(projectName, actor, "modified", modified);
            logResourceChanges(projectName, actor, "deleted", deleted);
        }

        // 3. Record each change in the audit sink (always)
        recordResourceChanges(projectName, actor, "created", created);
        recordResourceChanges(projectName, actor, "modified", modified);
        recordResourceChanges(projectName, actor, "deleted", deleted);
    }

    /**
     * The actor is pseudonymized once per call. Each path gets its own MDC context, which is set
     * and then cleared, so fields never leak between lines.
     */
    private void logResourceChanges(String projectName, String actor, String action, List<String> paths) {
        if (paths.isEmpty()) return;

        String safeActor = auditSink != null ? auditSink.pseudonymizeUser(actor) : actor;

        for (String path : paths) {
             try {
                MDC.put("fbMonitor_event", "RESOURCE_CHANGE");
                MDC.put("fbMonitor_project", projectName);
                MDC.put("fbMonitor_action", action);
                MDC.put("fbMonitor_resource", path);
                MDC.put("fbMonitor_actor", safeActor);
                log.info("Resource '{}' was {}", path, action);
             } finally {
                MDC.clear();
             }
        }
    }

    /**
     * Without a recorder this does nothing, which keeps the call sites in reportChanges
     * unconditional.
     */
    private void recordResourceChanges(String projectName, String actor, String action, List<String> paths) {
        if (paths.isEmpty() || auditSink == null) return;

        for (String path : paths) {
            auditSink.recordResourceChange(projectName, actor, action, path,
                    "Resource '" + path + "' was " + action);
        }
    }

    /**
     * Project-level events pass null resource counts to the recorder, unlike PROJECT_SAVE, which
     * passes the three list sizes.
     */
    private void logProjectEvent(String projectName, String event, String actor, int differenceCount) {
        String safeActor = auditSink != null ? auditSink.pseudonymizeUser(actor) : actor;
        try {
            MDC.put("fbMonitor_event", event);
            MDC.put("fbMonitor_project", projectName);
            MDC.put("fbMonitor_actor", safeActor);
            log.info("Project '{}' was {}", projectName, event);
            if (auditSink != null) {
                auditSink.recordProjectEvent(projectName, actor, event, null, null, null,
                        "Project '" + projectName + "' was " + event);
            }
        } finally {
            MDC.clear();
        }
    }
    /**
     * readLastModification fetches actor and timestamp from the resource's lastModification attribute.
     * Returns a ResourceState containing both the timestamp (epoch millis) and the principal.
     */
    private ResourceState readLastModification(Resource res) {
        // These defaults are returned when the attribute is absent, is not a JSON object, or any
        // read below throws.
        String actor = "system";
        long timestamp = 0L;

        try {
            Optional<JsonElement> primary = res.getAttribute("lastModification");
            if (primary.isPresent() && primary.get().isJsonObject()) {
                JsonObject lm = primary.get().getAsJsonObject();

                if (lm.has("actor")) {
                    // A non-primitive actor value throws here and jumps to the outer catch, so the
                    // timestamp is left at 0 as well.
                    actor = lm.get("actor").getAsString();
                }

                if (lm.has("timestamp")) {
                    JsonElement tVal = lm.get("timestamp");
                    // Handle both number (epoch millis) and string (ISO date)
                    if (tVal.getAsJsonPrimitive().isNumber()) {
                        // Numeric values are taken as epoch millis. Any other value is read as a
                        // string and parsed as an ISO instant; if parsing fails, the timestamp
                        // stays 0.
                        timestamp = tVal.getAsLong();
                    } else {
                        // Try parsing ISO string
                        String tStr = tVal.getAsString();
                        try {
                            timestamp = Instant.parse(tStr).toEpochMilli();
                        } catch (Exception dateEx) {
                            // keep timestamp at 0
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore errors accessing metadata
        }
        return new ResourceState(timestamp, actor);
    }

    /**
     * Helper class to store resource state
     */
    private static class ResourceState {
        /**
         * Immutable, so a stored snapshot entry cannot change between polls.
         */
        final long timestamp;
        final String actor;

        public ResourceState(long timestamp, String actor) {
            this.timestamp = timestamp;
            this.actor = actor;
        }
    }
}
