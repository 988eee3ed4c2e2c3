/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.gateway.clientcomm.GatewaySessionManager;
import com.inductiveautomation.ignition.gateway.execution.ExecutionManager;
import com.inductiveautomation.ignition.gateway.localdb.SchemaUpdater;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.mail.EmailProfileManager;
import com.inductiveautomation.ignition.gateway.project.ProjectManager;
import com.inductiveautomation.ignition.gateway.secrets.SystemEncryptionService;
import com.inductiveautomation.ignition.gateway.user.UserSourceManager;
import com.inductiveautomation.ignition.gateway.web.WebResourceManager;

import java.nio.file.Path;

/** Everything a module reaches through its context, over one data folder. */
public class GatewayContext {
    private final SystemManager systemManager;
    private final ModuleManager moduleManager = new ModuleManager();
    private final ExecutionManager executionManager = new ExecutionManager();
    private final GatewaySessionManager gatewaySessionManager = new GatewaySessionManager();
    private final WebResourceManager webResourceManager = new WebResourceManager();
    private final UserSourceManager userSourceManager = new UserSourceManager();
    private final ProjectManager projectManager = new ProjectManager();
    private final PersistenceInterface persistenceInterface = new PersistenceInterface();
    private final SchemaUpdater schemaUpdater = new SchemaUpdater(persistenceInterface);
    private final EmailProfileManager emailProfileManager;
    private final SystemEncryptionService systemEncryptionService;

    /**
     * In the gateway SDK, GatewayContext is an interface that the gateway hands to each module;
     * this stub is a class built over one data folder, and every manager it holds is a new
     * in-memory object.
     */
    public GatewayContext(Path dataDir) {
        Path dir = dataDir.toAbsolutePath().normalize();
        this.systemManager = new SystemManager(dir.toFile());
        this.emailProfileManager = new EmailProfileManager(dir.resolve("outbox"));
        this.systemEncryptionService = new SystemEncryptionService(dir.resolve("system-encryption.key"));
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    public GatewaySessionManager getGatewaySessionManager() {
        return gatewaySessionManager;
    }

    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public UserSourceManager getUserSourceManager() {
        return userSourceManager;
    }

    public ProjectManager getProjectManager() {
        return projectManager;
    }

    public PersistenceInterface getPersistenceInterface() {
        return persistenceInterface;
    }

    public SchemaUpdater getSchemaUpdater() {
        return schemaUpdater;
    }

    public EmailProfileManager getEmailProfileManager() {
        return emailProfileManager;
    }

    public SystemEncryptionService getSystemEncryptionService() {
        return systemEncryptionService;
    }
}
