/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET, POST
}
