/*
 * Starts the module for tests the way the gateway does. The constructor builds a GatewayContext
 * over the data folder, registers the hook as a module, then calls setup, startup and
 * mountRouteHandlers in that order. call runs a route handler directly, query reads rows from the
 * module database, eventually polls a condition, and close shuts the hook down.
 */
package com.zentevo.SecurityAuditor;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The module loaded as the gateway loads it, on a stand-in context over a temporary data folder. */
public final class TestGateway implements AutoCloseable {
    public final GatewayContext context;
    public final GatewayHook hook = new GatewayHook();
    public final RouteGroup routes = new RouteGroup();

    public TestGateway(Path dataDir) {
        context = new GatewayContext(dataDir);
        context.getModuleManager().register(new GatewayModule("com.zentevo.SecurityAuditor", hook));
        hook.setup(context);
        hook.startup(new LicenseState(true));
        // Routes are mounted after startup, so any route a test calls reaches a started hook.
        hook.mountRouteHandlers(routes);
    }

    /** Calls a mounted route's handler; the status the handler set is returned as "httpStatus". */
    public JsonObject call(HttpMethod method, String path, String body, Map<String, String> parameters) throws Exception {
        // A one-element array lets the lambda change the status. It stays 200 when the handler
        // never calls setStatus.
        int[] status = {200};
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
                    if (m.getName().equals("setStatus")) {
                        status[0] = (Integer) args[0];
                    }
                    // Every proxied method returns null and setStatus is the only one that records
                    // anything, so handlers must return their answer rather than write it to the
                    // response.
                    return null;
                });
        // An unmounted method and path combination throws NoSuchElementException before any
        // handler runs.
        RouteGroup.Route route = routes.find(method, path).orElseThrow();
        Object answer = route.handler.handle(new RequestContext(body, parameters::get), response);
        // The answer is parsed from its string form, so it must print as a JSON object. Adding
        // httpStatus overwrites any property of that name.
        JsonObject json = JsonParser.parseString(answer.toString()).getAsJsonObject();
        json.addProperty("httpStatus", status[0]);
        return json;
    }

    public List<Map<String, Object>> query(String sql) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = hook.getDatabaseManager().getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Labels are lowercased because H2 reports unquoted names in upper case, so
                    // SELECT MAX(version) v is read back with get("v").
                    row.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Waits up to 15 s for a condition that a scheduled checker brings about. */
    public static void eventually(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        // Checks first, then every 100 ms. A condition that throws fails at once instead of being
        // retried.
        while (!condition.test()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within 15 s");
            }
            Thread.sleep(100);
        }
    }

    @FunctionalInterface
    public interface Check {
        boolean test() throws Exception;
    }

    @Override
    public void close() {
        hook.shutdown();
    }
}
