/*
 * Stand-in for the gateway that loads modules (no registry serves it). It does what the gateway
 * does with one module: sets up its hook, asks for its licence, starts it, mounts its routes, and
 * serves its routes, resources and pages over HTTP until Ctrl-C, when it shuts the module down.
 * The world the module watches (user sources, sessions, projects, email profiles) is one JSON
 * state file, read whenever it changes and written back when the module changes something.
 */
package standin;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.AbstractGatewayModuleHook;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.web.NavigationModel;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewayStandIn {
    private static final Logger LOG = LoggerFactory.getLogger("GatewayStandIn");
    private static final String REACT_VERSION = "18.3.1";

    private final AbstractGatewayModuleHook hook;
    private final GatewayContext context;
    private final RouteGroup routes = new RouteGroup();
    private final String alias;

    private GatewayStandIn(AbstractGatewayModuleHook hook, GatewayContext context) {
        this.hook = hook;
        this.context = context;
        this.alias = hook.getMountPathAlias().orElse("module");
    }

    /** Arguments, each also a system property: hook class, gateway.port, gateway.data, gateway.state. */
    public static void main(String[] args) throws Exception {
        String hookClass = setting(args, 0, "gateway.hook", "com.zentevo.SecurityAuditor.GatewayHook");
        int port = Integer.parseInt(setting(args, 1, "gateway.port", "8088"));
        Path dataDir = Path.of(setting(args, 2, "gateway.data", "data"));
        Path stateFile = Path.of(setting(args, 3, "gateway.state", "gateway-state.json"));

        GatewayContext context = new GatewayContext(dataDir);
        StateFile state = new StateFile(stateFile, context);
        state.sync();
        AbstractGatewayModuleHook hook = (AbstractGatewayModuleHook) Class.forName(hookClass).getDeclaredConstructor().newInstance();
        context.getModuleManager().register(new GatewayModule(System.getProperty("gateway.moduleId", "com.zentevo.SecurityAuditor"), hook));
        GatewayStandIn gateway = new GatewayStandIn(hook, context);

        hook.setup(context);
        // Nothing times a trial here: unlike the gateway, whose trial runs out and must be reset,
        // an unlicensed module keeps running until the process stops.
        boolean free = hook.isFreeModule();
        if (!free) {
            LOG.warn("No valid licence for {}: it runs unlicensed (trial).", hookClass);
        }
        hook.startup(new LicenseState(!free));
        hook.mountRouteHandlers(gateway.routes);

        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(gateway.new Dispatcher()), "/*");
        server.setHandler(handler);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("Stopping: shutting the module down.");
            hook.shutdown();
            try {
                server.stop();
            } catch (Exception e) {
                LOG.warn("Web server did not stop cleanly.", e);
            }
        }));
        LOG.info("Gateway stand-in on http://localhost:{}/ with data in {} and state file {}", port,
                dataDir.toAbsolutePath(), stateFile.toAbsolutePath());
        // Changes to the state file reach the module only through this poll, so the module can see
        // them up to half a second late.
        while (true) {
            Thread.sleep(500);
            state.sync();
        }
    }

    private static String setting(String[] args, int index, String property, String fallback) {
        return args.length > index ? args[index] : System.getProperty(property, fallback);
    }

    private final class Dispatcher extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            String routePrefix = "/data/" + alias;
            String resourcePrefix = "/res/" + alias + "/";
            if (path.startsWith(routePrefix + "/")) {
                serveRoute(path.substring(routePrefix.length()), request, response);
            } else if (path.startsWith(resourcePrefix)) {
                serveResource(hook.getMountedResourceFolder().orElse("mounted") + "/" + path.substring(resourcePrefix.length()), response);
            } else if (path.startsWith("/webjars/")) {
                serveResource("META-INF/resources" + path, response);
            } else {
                Optional<NavigationModel.Page> page = context.getWebResourceManager().getNavigationModel().getPages().stream()
                        .filter(p -> p.path.equals(path)).findFirst();
                if (page.isPresent()) {
                    servePage(page.get(), response);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }

        private void serveRoute(String routePath, HttpServletRequest request, HttpServletResponse response) throws IOException {
            Optional<RouteGroup.Route> route = routes.getRoutes().stream()
                    .filter(r -> r.path.equals(routePath) && r.method.name().equals(request.getMethod())).findFirst();
            if (route.isEmpty()) {
                boolean pathExists = routes.getRoutes().stream().anyMatch(r -> r.path.equals(routePath));
                response.sendError(pathExists ? HttpServletResponse.SC_METHOD_NOT_ALLOWED : HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            try {
                answer = route.get().handler.handle(new RequestContext(body, request::getParameter), response);
            } catch (Exception e) {
                LOG.error("Route {} failed.", routePath, e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(String.valueOf(answer));
        }

        private void serveResource(String name, HttpServletResponse response) throws IOException {
            try (InputStream in = hook.getClass().getClassLoader().getResourceAsStream(name)) {
                if (in == null || name.contains("..")) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                response.setContentType(name.endsWith(".js") ? "text/javascript" : name.endsWith(".css") ? "text/css"
                        : name.endsWith(".html") ? "text/html" : "application/octet-stream");
                in.transferTo(response.getOutputStream());
            }
        }

        /** The shell the gateway puts around a module page: React, an AMD define for the page script, the component. */
        private void servePage(NavigationModel.Page page, HttpServletResponse response) throws IOException {
            String react = "/webjars/react/" + REACT_VERSION + "/umd/react.production.min.js";
            String reactDom = "/webjars/react-dom/" + REACT_VERSION + "/umd/react-dom.production.min.js";
            String html = "<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>" + page.title + "</title></head>\n<body>\n"
                    + "<nav><b>" + page.category + "</b>: " + navigationLinks() + "</nav>\n<div id=\"root\"></div>\n"
                    + "<script src=\"" + react + "\"></script>\n<script src=\"" + reactDom + "\"></script>\n"
                    + "<script>window.define = function (deps, factory) { window.pageModule = factory.apply(null, deps.map("
                    + "function (d) { return d === 'react' ? React : ReactDOM; })); }; window.define.amd = true;</script>\n"
                    + "<script src=\"" + page.module.getPath() + "\"></script>\n"
                    + "<script>ReactDOM.createRoot(document.getElementById('root')).render("
                    + "React.createElement(window.pageModule['" + page.component + "']));</script>\n</body></html>\n";
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(html);
        }

        private String navigationLinks() {
            StringBuilder links = new StringBuilder();
            for (NavigationModel.Page page : context.getWebResourceManager().getNavigationModel().getPages()) {
                links.append("<a href=\"").append(page.path).append("\">").append(page.name).append("</a> ");
            }
            return links.toString();
        }
    }
}
