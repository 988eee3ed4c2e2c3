/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.dataroutes;

import java.util.function.Function;

/** One request to a route: its body and its query parameters. */
public class RequestContext {
    private final String body;
    private final Function<String, String> parameters;

    public RequestContext(String body, Function<String, String> parameters) {
        this.body = body;
        this.parameters = parameters;
    }

    public String readBody() {
        return body;
    }

    public String getParameter(String name) {
        return parameters.apply(name);
    }
}
