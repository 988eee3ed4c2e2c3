package com.zentevo.SecurityAuditor.monitor;

import static com.zentevo.SecurityAuditor.TestGateway.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.resourcecollection.Resource;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceId;
import com.inductiveautomation.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.zentevo.SecurityAuditor.TestGateway;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectResourceMonitorTest {

    @TempDir
    Path dataDir;

    private static Resource resource(String path, String actor, Object timestamp) {
        JsonElement modification = JsonParser.parseString("{\"actor\":\"" + actor + "\",\"timestamp\":"
                + (timestamp instanceof String ? "\"" + timestamp + "\"" : timestamp) + "}");
        return new Resource(new ResourceId(path), Map.of("lastModification", modification));
    }

    private static List<String> rows(TestGateway gateway, String sql) throws Exception {
        return gateway.query(sql).stream().map(row -> String.join(" ", row.values().stream().map(String::valueOf).toList())).toList();
    }

    @Test
    void projectsAndResourcesCreatedModifiedAndDeletedAreRecordedWithTheSavingActor() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir)) {
            List<RuntimeResourceCollection> projects = gateway.context.getProjectManager().getProjects();
            projects.add(new RuntimeResourceCollection("Plant", List.of(resource("views/Main", "alice", 1000))));
            eventually(() -> rows(gateway, "SELECT action, project FROM audit_project_events").equals(List.of("PROJECT_CREATED Plant")));

            projects.set(0, new RuntimeResourceCollection("Plant", List.of(resource("views/Main", "bob", "2026-01-01T00:00:00Z"),
                    resource("views/Alarms", "system", 900))));
            eventually(() -> rows(gateway, "SELECT action, actor, resource_path FROM audit_resource_changes ORDER BY id")
                    .equals(List.of("created bob views/Alarms", "modified bob views/Main")));

            projects.set(0, new RuntimeResourceCollection("Plant", List.of(resource("views/Alarms", "carol", 900))));
            eventually(() -> rows(gateway, "SELECT action, actor, resource_path FROM audit_resource_changes ORDER BY id").size() == 3);
            assertEquals("deleted carol views/Main",
                    rows(gateway, "SELECT action, actor, resource_path FROM audit_resource_changes ORDER BY id").get(2));
            assertEquals("PROJECT_SAVE bob 1 1 0", rows(gateway, "SELECT action, actor, res_created, res_modified, res_deleted "
                    + "FROM audit_project_events WHERE action = 'PROJECT_SAVE' ORDER BY id").get(0));

            projects.clear();
            eventually(() -> rows(gateway, "SELECT action FROM audit_project_events ORDER BY id").contains("PROJECT_DELETED"));
        }
    }
}
