/*
 * Part of the gateway stand-in: the gateway's world as one JSON file. It is read into the
 * stand-in's managers whenever the file changes, and written back when the module has changed
 * the world (roles removed, sessions ended).
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inductiveautomation.ignition.common.model.ApplicationScope;
import com.inductiveautomation.ignition.common.resourcecollection.Resource;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceId;
import com.inductiveautomation.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.inductiveautomation.ignition.common.user.BasicUser;
import com.inductiveautomation.ignition.common.user.User;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.user.UserSourceProfile;
import com.inductiveautomation.ignition.gateway.web.WebSession;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.session.InternalSession;
import com.inductiveautomation.perspective.gateway.session.PerspectiveSessionInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class StateFile {
    private static final Logger LOG = LoggerFactory.getLogger("GatewayStandIn.State");
    private static final String[] SESSION_ATTRIBUTES = {"userName", "projectName", "remoteHost", "remoteAddr"};

    private final Path file;
    private final GatewayContext context;
    private FileTime loadedAt;
    private JsonObject lastWorld;

    StateFile(Path file, GatewayContext context) {
        this.file = file;
        this.context = context;
    }

    /** Reads the file if it changed since it was last read or written, else writes the world back if the module changed it. */
    void sync() {
        try {
            // A reload happens only when the modification time changes. An edit made within the
            // file system's timestamp resolution of the last write is never read.
            if (Files.exists(file) && !Files.getLastModifiedTime(file).equals(loadedAt)) {
                loadedAt = Files.getLastModifiedTime(file);
                load(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
                lastWorld = world();
                LOG.info("Loaded gateway state from {}", file);
            } else if (lastWorld != null && !world().equals(lastWorld)) {
                lastWorld = world();
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(lastWorld), StandardCharsets.UTF_8);
                loadedAt = Files.getLastModifiedTime(file);
                LOG.info("The module changed the gateway state; written to {}", file);
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not sync the state file {}: {}", file, e.toString());
        }
    }

    private void load(JsonObject state) {
        Map<String, UserSourceProfile> profiles = context.getUserSourceManager().getProfiles();
        profiles.clear();
        for (JsonObject source : objects(state, "userSources")) {
            String name = text(source, "name");
            UserSourceProfile profile = new UserSourceProfile(name, source.has("editable") && source.get("editable").getAsBoolean());
            for (JsonObject user : objects(source, "users")) {
                List<String> roles = new ArrayList<>();
                for (JsonElement role : array(user, "roles")) {
                    roles.add(role.getAsString());
                }
                BasicUser basicUser = new BasicUser(name, text(user, "username"), roles, List.of());
                basicUser.setDirect(User.Username, text(user, "username"));
                profile.addUser(basicUser);
            }
            profiles.put(name, profile);
        }

        context.getGatewaySessionManager().clear();
        for (JsonObject json : objects(state, "clientSessions")) {
            ClientReqSession session = new ClientReqSession(text(json, "id"), ApplicationScope.parse(text(json, "scope")));
            for (String attribute : SESSION_ATTRIBUTES) {
                session.setAttribute(attribute, json.has(attribute) ? json.get(attribute).getAsString() : null);
            }
            context.getGatewaySessionManager().add(session);
        }

        List<WebSession> web = context.getWebResourceManager().getWebSessionManager().getSessions();
        List<WebSession> webSessions = new ArrayList<>();
        for (JsonObject json : objects(state, "webSessions")) {
            webSessions.add(new WebSession(text(json, "id"), text(json, "address"), text(json, "user"), web));
        }
        web.clear();
        web.addAll(webSessions);

        List<InternalSession> perspective = PerspectiveContext.get(context).getSessionMonitor().getSessions();
        List<InternalSession> perspectiveSessions = new ArrayList<>();
        for (JsonObject json : objects(state, "perspectiveSessions")) {
            perspectiveSessions.add(new InternalSession(new PerspectiveSessionInfo(text(json, "id"), text(json, "user"),
                    text(json, "project"), text(json, "address")), perspective));
        }
        perspective.clear();
        perspective.addAll(perspectiveSessions);

        List<RuntimeResourceCollection> projects = new ArrayList<>();
        for (JsonObject project : objects(state, "projects")) {
            List<Resource> resources = new ArrayList<>();
            for (JsonObject resource : objects(project, "resources")) {
                resources.add(new Resource(new ResourceId(text(resource, "path")),
                        resource.has("lastModification") ? Map.of("lastModification", resource.get("lastModification")) : Map.of()));
            }
            projects.add(new RuntimeResourceCollection(text(project, "name"), resources));
        }
        context.getProjectManager().getProjects().clear();
        context.getProjectManager().getProjects().addAll(projects);

        context.getEmailProfileManager().getProfileNames().clear();
        for (JsonElement name : array(state, "emailProfiles")) {
            context.getEmailProfileManager().getProfileNames().add(name.getAsString());
        }
    }

    /** The parts of the world the module can change: user roles and open sessions. */
    private JsonObject world() throws IOException {
        JsonObject state = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray sources = new JsonArray();
        for (UserSourceProfile profile : context.getUserSourceManager().getProfiles().values()) {
            JsonObject source = new JsonObject();
            source.addProperty("name", profile.getName());
            source.addProperty("editable", !profile.getEditFlags().isEmpty());
            JsonArray users = new JsonArray();
            for (User user : profile.getUsers(true)) {
                JsonObject json = new JsonObject();
                json.addProperty("username", user.get(User.Username));
                JsonArray roles = new JsonArray();
                user.getRoles().forEach(roles::add);
                json.add("roles", roles);
                users.add(json);
            }
            source.add("users", users);
            sources.add(source);
        }
        // Only user sources and the three session lists come from the managers. Projects and email
        // profiles are written back as the file had them, so the module's changes to those never
        // persist.
        state.add("userSources", sources);
        state.add("clientSessions", keep(state, "clientSessions",
                context.getGatewaySessionManager().findSessions().stream().map(ClientReqSession::getId).toList()));
        state.add("webSessions", keep(state, "webSessions",
                context.getWebResourceManager().getWebSessionManager().getSessions().stream().map(WebSession::getId).toList()));
        state.add("perspectiveSessions", keep(state, "perspectiveSessions",
                PerspectiveContext.get(context).getSessionMonitor().getSessionInfos().stream().map(PerspectiveSessionInfo::getId).toList()));
        return state;
    }

    /** The file's entries of a session list whose ids are still open. */
    private JsonArray keep(JsonObject state, String key, List<String> openIds) {
        JsonArray kept = new JsonArray();
        for (JsonObject json : objects(state, key)) {
            if (openIds.contains(text(json, "id"))) {
                kept.add(json);
            }
        }
        return kept;
    }

    private static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : array(parent, key)) {
            out.add(element.getAsJsonObject());
        }
        return out;
    }

    private static JsonArray array(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonArray() ? parent.getAsJsonArray(key) : new JsonArray();
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }
}
