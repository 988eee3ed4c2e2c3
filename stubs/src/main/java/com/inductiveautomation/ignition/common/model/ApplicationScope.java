/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.model;

public final class ApplicationScope {
    public static final int GATEWAY = 1;
    public static final int DESIGNER = 2;
    public static final int CLIENT = 4;

    private ApplicationScope() {
    }

    public static String toString(int scope) {
        return switch (scope) {
            case GATEWAY -> "Gateway";
            case DESIGNER -> "Designer";
            case CLIENT -> "Client";
            default -> "None";
        };
    }

    /** Reads a scope name as written in the stand-in's state file. */
    public static int parse(String name) {
        return switch (name == null ? "" : name.trim().toLowerCase()) {
            case "gateway" -> GATEWAY;
            case "designer" -> DESIGNER;
            case "client", "vision" -> CLIENT;
            default -> 0;
        };
    }
}
