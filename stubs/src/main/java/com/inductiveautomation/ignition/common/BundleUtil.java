/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    public static BundleUtil get() {
        return INSTANCE;
    }

    /** The gateway's name, set with the system property gateway.name. */
    public String getGatewayName() {
        return System.getProperty("gateway.name", "");
    }
}
