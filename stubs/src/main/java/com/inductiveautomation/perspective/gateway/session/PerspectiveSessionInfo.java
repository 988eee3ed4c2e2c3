/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.perspective.gateway.session;

public class PerspectiveSessionInfo {
    private final String id;
    private final String username;
    private final String projectName;
    private final String remoteAddress;

    public PerspectiveSessionInfo(String id, String username, String projectName, String remoteAddress) {
        this.id = id;
        this.username = username;
        this.projectName = projectName;
        this.remoteAddress = remoteAddress;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
