/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.dataroutes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.common.jsonschema.JsonType;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The routes a module mounts under its alias. OpenAPI documentation is accepted and dropped, and
 * permissions are recorded but not enforced (there is no sign-in in the stand-in).
 */
public class RouteGroup {
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    public void addOpenApiGroup(String name, String section) {
    }

    public RouteBuilder newRoute(String path) {
        return new RouteBuilder(path);
    }

    public Optional<Route> find(HttpMethod method, String path) {
        return routes.stream().filter(r -> r.method == method && r.path.equals(path)).findFirst();
    }

    public List<Route> getRoutes() {
        return List.copyOf(routes);
    }

    @FunctionalInterface
    public interface RouteHandler {
        Object handle(RequestContext context, HttpServletResponse response) throws Exception;
    }

    public static final class Route {
        public final String path;
        public final HttpMethod method;
        public final RouteHandler handler;

        Route(String path, HttpMethod method, RouteHandler handler) {
            this.path = path;
            this.method = method;
            this.handler = handler;
        }
    }

    public final class RouteBuilder {
        private final String path;
        private HttpMethod method = HttpMethod.GET;
        private RouteHandler handler;

        RouteBuilder(String path) {
            this.path = path;
        }

        public RouteBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        /**
         * Content types are ignored here. The gateway's route builder uses them to set the
         * response type and to limit which request types are accepted.
         */
        public RouteBuilder type(String contentType) {
            return this;
        }

        public RouteBuilder acceptedTypes(String... contentTypes) {
            return this;
        }

        public RouteBuilder requirePermission(PermissionType permission) {
            return this;
        }

        public RouteBuilder openApi(Consumer<OpenApi> documentation) {
            documentation.accept(new OpenApi());
            return this;
        }

        public RouteBuilder handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public void mount() {
            routes.add(new Route(path, method, handler));
        }
    }

    public static final class OpenApi {
        public OpenApi tag(String tag) {
            return this;
        }

        public OpenApi summary(String summary) {
            return this;
        }

        public OpenApi description(String description) {
            return this;
        }

        public OpenApi response(int status, String description) {
            return this;
        }

        public OpenApi queryParameter(String name, String description, boolean required, JsonType type, JsonElement example) {
            return this;
        }

        public OpenApi requestBody(String description, boolean required, String contentType, JsonObject schema, JsonObject example) {
            return this;
        }
    }
}
