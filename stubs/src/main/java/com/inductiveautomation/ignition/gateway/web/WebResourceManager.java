/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.web;

public class WebResourceManager {
    private final NavigationModel navigationModel = new NavigationModel();
    private final WebSessionManager webSessionManager = new WebSessionManager();

    public NavigationModel getNavigationModel() {
        return navigationModel;
    }

    public WebSessionManager getWebSessionManager() {
        return webSessionManager;
    }
}
