/*
 * Wires the audit module into the gateway lifecycle. setup builds one graph of collaborators that
 * all share a single DatabaseManager, AuditRepository, SettingsManager and AuditRecorder. startup
 * opens storage and schedules the periodic checkers, and shutdown unregisters those checkers and
 * then closes the database. The gateway must call setup before startup, mountRouteHandlers or
 * shutdown, because those methods use the fields setup assigns. isFreeModule bases its answer on a
 * device certificate from the gateway data directory, checking it against a CA bundled on the
 * classpath, its validity dates and a DNS lookup of its CN.
 */
package com.zentevo.SecurityAuditor;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.AbstractGatewayModuleHook;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.web.systemjs.SystemJsModule;
import com.zentevo.SecurityAuditor.audit.NotificationDispatcher;
import com.zentevo.SecurityAuditor.audit.PrivilegeEnforcer;
import com.zentevo.SecurityAuditor.audit.PrivilegeMonitor;
import com.zentevo.SecurityAuditor.audit.UsernamePseudonymizer;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.DatabaseManager;
import com.zentevo.SecurityAuditor.monitor.ProjectResourceMonitor;
import com.zentevo.SecurityAuditor.pruning.PruningExporter;
import com.zentevo.SecurityAuditor.pruning.PruningTask;
import com.zentevo.SecurityAuditor.recorder.AuditRecorder;
import com.zentevo.SecurityAuditor.reports.ReportBuilder;
import com.zentevo.SecurityAuditor.reports.ReportDelivery;
import com.zentevo.SecurityAuditor.reports.ScheduledReportMonitor;
import com.zentevo.SecurityAuditor.routes.SecurityAuditorRoutes;
import com.zentevo.SecurityAuditor.settings.SettingsManager;
import com.zentevo.SecurityAuditor.sessions.GatewayWebSessionMonitor;
import com.zentevo.SecurityAuditor.sessions.ServiceCoordinator;
import com.zentevo.SecurityAuditor.sessions.SessionMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayHook extends AbstractGatewayModuleHook {

    /**
     * One logger category is created here and passed to every component, so all of the module's
     * output appears under the same name.
     */
    private final Logger log = LoggerFactory.getLogger("SecurityAuditor");
    private ProjectResourceMonitor projectResourceMonitor;
    private SessionMonitor zentevoSessionChecker;
    private GatewayWebSessionMonitor webSessionChecker;
    private ServiceCoordinator coordinator;
    private PrivilegeEnforcer privilegeEnforcer;
    private PrivilegeMonitor privilegeChecker;
    private NotificationDispatcher notificationDispatcher;
    private ReportDelivery reportDelivery;
    private ReportBuilder reportBuilder;
    private ScheduledReportMonitor scheduledReportChecker;
    private PruningExporter pruningExporter;
    private PruningTask pruningChecker;
    private DatabaseManager databaseManager;
    private AuditRepository auditStorage;
    private SettingsManager settingsStore;
    private AuditRecorder auditRecorder;
    private UsernamePseudonymizer pseudonymizer;
    private SecurityAuditorRoutes routeHandlers;
    private GatewayContext gatewayContext;

    /**
     * Construction order follows the dependencies: auditStorage comes before everything that takes
     * it, reportDelivery before reportBuilder, reportBuilder before the scheduled report checker,
     * pruningExporter before pruningChecker, and routeHandlers comes last because it takes both
     * reportBuilder and pruningChecker. Nothing is opened or scheduled here; the database is
     * initialized only in startup.
     */
    @Override
    public void setup(GatewayContext context) {
        gatewayContext = context;
        databaseManager = new DatabaseManager(context, log);
        auditStorage = new AuditRepository(databaseManager);

        pseudonymizer = new UsernamePseudonymizer(context, log);
        // The pseudonymizer is attached before the settings store and recorder are built on top of
        // auditStorage, so every later user of the repository sees it.
        auditStorage.setPseudonymizer(pseudonymizer);

        settingsStore = new SettingsManager(context, auditStorage, log);
        auditRecorder = new AuditRecorder(auditStorage, settingsStore, context, pseudonymizer, log);
        projectResourceMonitor = new ProjectResourceMonitor(context, auditRecorder);
        zentevoSessionChecker = new SessionMonitor(context, auditRecorder);
        webSessionChecker = new GatewayWebSessionMonitor(context, auditRecorder);
        coordinator = new ServiceCoordinator(context, auditRecorder);
        notificationDispatcher = new NotificationDispatcher(context, log);
        privilegeEnforcer = new PrivilegeEnforcer(context, log);
        reportDelivery = new ReportDelivery(context, log);
        reportBuilder = new ReportBuilder(auditStorage, settingsStore, reportDelivery, pseudonymizer, log);
        scheduledReportChecker = new ScheduledReportMonitor(settingsStore, reportBuilder, log);
        pruningExporter = new PruningExporter(auditStorage, log, context);
        pruningChecker = new PruningTask(settingsStore, auditStorage, pruningExporter, log);
        privilegeChecker = new PrivilegeMonitor(context, auditStorage, settingsStore, notificationDispatcher, privilegeEnforcer, log);
        routeHandlers = new SecurityAuditorRoutes(context, databaseManager, auditStorage, settingsStore, reportBuilder, pruningChecker, pseudonymizer, log);

        registerNavigation(context);
    }

    /**
     * Each storage step has its own try, so a failure in one still lets the later steps, the
     * monitors and the scheduling run. The database is initialized first, ahead of the settings
     * schema update and the pseudonym backfill that run through objects built on it.
     */
    @Override
    public void startup(LicenseState licenseState) {
        log.info("SecurityAuditor module starting up...");
        try {
            databaseManager.initialize();
        } catch (Exception e) {
            log.error("Failed to initialize encrypted H2 database. Module will continue in degraded mode.", e);
        }
        try {
            settingsStore.updateSchema();
        } catch (Exception e) {
            log.error("Failed to initialize SecurityAuditor Ignition-persisted settings store.", e);
        }
        try {
            auditStorage.backfillPseudonyms();
        } catch (Exception e) {
            log.warn("Failed to refresh legacy SecurityAuditor user pseudonyms.", e);
        }
        if (projectResourceMonitor != null) {
            projectResourceMonitor.startup();
        }
        if (coordinator != null) {
            coordinator.start();
        }

        // Each task is registered with its class name as the owner key, which shutdown passes to
        // unRegisterAll. The five classes differ, so each key removes exactly one task. The
        // periods are 1 s for both session checkers, 5 s for privileges, 30 s for scheduled
        // reports and 1 h for pruning.
        gatewayContext.getExecutionManager().registerAtFixedRate(zentevoSessionChecker.getClass().getName(), "Zentevo session checker", zentevoSessionChecker, 1, TimeUnit.SECONDS);
        gatewayContext.getExecutionManager().registerAtFixedRate(webSessionChecker.getClass().getName(), "Gateway web session checker", webSessionChecker, 1, TimeUnit.SECONDS);
        gatewayContext.getExecutionManager().registerAtFixedRate(privilegeChecker.getClass().getName(), "Privilege escalation checker", privilegeChecker, 5, TimeUnit.SECONDS);
        gatewayContext.getExecutionManager().registerAtFixedRate(scheduledReportChecker.getClass().getName(), "Scheduled report checker", scheduledReportChecker, 30, TimeUnit.SECONDS);
        gatewayContext.getExecutionManager().registerAtFixedRate(pruningChecker.getClass().getName(), "Scheduled pruning checker", pruningChecker, 1, TimeUnit.HOURS);
    }

    /**
     * Periodic tasks are unregistered and the coordinator is stopped before the database is
     * closed. The checker fields and gatewayContext are dereferenced without null checks, so this
     * assumes setup has run.
     */
    @Override
    public void shutdown() {
        log.info("SecurityAuditor module shutting down...");
        if (projectResourceMonitor != null) {
            projectResourceMonitor.shutdown();
        }
        gatewayContext.getExecutionManager().unRegisterAll(zentevoSessionChecker.getClass().getName());
        gatewayContext.getExecutionManager().unRegisterAll(webSessionChecker.getClass().getName());
        gatewayContext.getExecutionManager().unRegisterAll(privilegeChecker.getClass().getName());
        gatewayContext.getExecutionManager().unRegisterAll(scheduledReportChecker.getClass().getName());
        gatewayContext.getExecutionManager().unRegisterAll(pruningChecker.getClass().getName());
        if (coordinator != null) {
            coordinator.stop();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    /**
     * Returns the result of the certificate check: true only when the file at
     * data/certificates/moduleLicense.cert.pem, resolved against the process working directory,
     * validates and its CN resolves to deviceIp. A missing file or any other failure gives false.
     */
    @Override
    public boolean isFreeModule() {
        String certPath = new File("data").toPath()
                .resolve("certificates")
                .resolve("moduleLicense.cert.pem")
                .toString();

        // The leading slash makes getResourceAsStream look this path up from the classpath root
        // rather than relative to this class's package.
        String caPath = "/security/ca-chain.cert.pem";

        // IP address the certificate's CN must resolve to
        String deviceIp = "198.19.50.5";

        // Verify the certificate
        boolean isValid = isCertificateValid(certPath, caPath, deviceIp);

        return isValid;
    }

    /**
     * The steps run in order: parse both certificates, check the validity dates, verify the
     * signature with the CA's public key, extract the CN and resolve it. The first failing step
     * ends the check with false. Every failure is logged only at debug level. Both streams are
     * closed by try-with-resources on every path.
     */
    public boolean isCertificateValid(String deviceCertPath, String caCertResourcePath, String expectedDeviceIp) {
        try (InputStream caStream = this.getClass().getResourceAsStream(caCertResourcePath);
                 FileInputStream deviceStream = new FileInputStream(deviceCertPath)) {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // 1. Parse the keys and certs
            X509Certificate caCert = (X509Certificate) cf.generateCertificate(caStream);
            PublicKey caPublicKey = caCert.getPublicKey();
            X509Certificate deviceCert = (X509Certificate) cf.generateCertificate(deviceStream);

            // 2. Fundamental Validity Checks
            deviceCert.checkValidity(); // Throws exceptions if the date range is off

            // 3. Cryptographic Signature Check (Was the CA key used?)
            deviceCert.verify(caPublicKey); // Throws SignatureException if the key doesn't match

            // 4. Domain Verification (Does the CN resolve to the IP?)
            // Extract the Common Name (CN)

            String principalName = deviceCert.getSubjectX500Principal().getName();
            // The subject name is parsed from its RFC 2253 string. LdapName numbers its RDNs from
            // the rightmost component, so if a name held several CNs, the loop would keep the
            // rightmost one.
            LdapName ldapName = new LdapName(principalName);
            String commonName = null;

            for (Rdn rdn : ldapName.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    commonName = rdn.getValue().toString();
                    break;
                }
            }

            // 5. DNS Resolution Check (Does the CN resolve to the expected IP?)
            if (commonName == null || commonName.isEmpty()) {
                log.debug("Verification failed: Common Name (CN/Domain) could not be found in the certificate DN.");
                return false;
            }

            // Every address the CN resolves to is compared as text with getHostAddress, and one
            // exact match is enough. For example, a CN resolving to two addresses passes if either
            // one equals deviceIp. A name that fails to resolve returns false through the
            // UnknownHostException branch.
            try {
                // Resolve all IPs associated with the domain (CN)
                InetAddress[] resolvedAddresses = InetAddress.getAllByName(commonName);
                boolean ipMatch = false;

                for (InetAddress address : resolvedAddresses) {
                    if (address.getHostAddress().equals(expectedDeviceIp)) {
                        ipMatch = true;
                        break;
                    }
                }

                if (!ipMatch) {
                    log.debug("Verification failed: Certificate domain '{}' does not resolve to the expected IP '{}'.",
                            commonName, expectedDeviceIp);
                    return false;
                }

            } catch (UnknownHostException dnsEx) {
                log.debug("Verification failed: Could not resolve domain '{}' via DNS.", commonName);
                return false;
            }

            log.debug("Certificate verification successful. Device cert is authentic and active.");
            return true;

        } catch (FileNotFoundException e) {
            log.debug("Verification failed: One of the certificate files could not be found.", e);
        } catch (CertificateExpiredException e) {
            log.debug("Verification failed: The device certificate has expired.");
        } catch (CertificateNotYetValidException e) {
            log.debug("Verification failed: The device certificate is not yet valid (check system clock).");
        } catch (SignatureException e) {
            log.debug("Verification failed: Digital signature mismatch. The certificate was NOT signed by the provided CA.");
        } catch (Exception e) {
            log.debug("Verification failed: An unexpected error occurred: {}", e.getMessage(), e);
        }

        // Only the catch branches reach this line; every successful or rejected path inside the
        // try returns directly.
        return false;
    }

    /**
     * Static files in the module's "mounted" folder are served under the alias below. The script
     * URL in registerNavigation starts with that same alias.
     */
    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("securityauditor");
    }

    /**
     * routeHandlers exists only after setup, so routes are registered only when setup has already
     * run.
     */
    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        if (routeHandlers != null) {
            routeHandlers.registerRoutes(routes);
        }
    }

    /**
     * These getters expose the shared instances built in setup to code holding the hook; both
     * return null before setup.
     */
    public AuditRepository getAuditStorageService() {
        return auditStorage;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Returns without changes unless the module manager's hook for this module id is this very
     * instance, so only the live hook adds navigation. The category sits at position 900, and its
     * two pages are ordered 10 and 20. Both pages load the same SystemJs module and differ in
     * mount path and component name.
     */
    private void registerNavigation(GatewayContext context) {
        GatewayModule module = context.getModuleManager()
                .getModule("com.zentevo.SecurityAuditor");
        if (module == null || module.getHook() != this) {
            return;
        }
        SystemJsModule systemJs = new SystemJsModule(
                "com.zentevo.SecurityAuditor.WebUi",
                "/res/securityauditor/securityAuditorPage.js");
        context.getWebResourceManager().getNavigationModel().getServices()
                .addCategory("securityauditor", category -> category
                        .label("Security Auditor")
                        .position(900)
                        .addPage("Configuration", page -> page
                                .position(10)
                                .title("Security Auditor Configuration")
                                .mount("/security-auditor", "SecurityAuditorPage", systemJs))
                        .addPage("Reports", page -> page
                                .position(20)
                                .title("Security Auditor Reports")
                                .mount("/security-auditor/reports", "SecurityAuditorReportsPage", systemJs))
        );
    }

}
