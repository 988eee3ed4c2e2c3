/*
 * Serves the module's JSON HTTP API on a gateway route group. registerRoutes mounts every endpoint
 * with its required permission and OpenAPI text. Each handler reads the request, calls one of the
 * injected collaborators (database manager, audit repository, settings manager, report builder,
 * pruning task), and returns a JSON object with an "ok" flag. Settings live as flat string
 * key/value pairs: save handlers sanitize each field to an allowed value before storing it, and
 * read handlers lay stored values over defaults and sanitize them again. When the PII setting is
 * on, audit rows are copied and masked before they are returned, and most handlers catch their own
 * failures and answer with a status code and an error object.
 */
package com.zentevo.SecurityAuditor.routes;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.jsonschema.JsonType;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.PermissionType;
import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.DatabaseManager;
import com.zentevo.SecurityAuditor.pruning.PruningTask;
import com.zentevo.SecurityAuditor.audit.UsernamePseudonymizer;
import com.zentevo.SecurityAuditor.settings.SettingsManager;
import com.zentevo.SecurityAuditor.reports.ReportBuilder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Holds only final references set once in the constructor. Handlers read settings from the
 * settings manager on every call, and the gateway name and module version are worked out again on
 * every call, so nothing is cached between requests.
 */
public class SecurityAuditorRoutes {
    /**
     * Used both as the OpenAPI group name and, through registerRoutes, as the group every route
     * below belongs to.
     */
    private static final String MODULE_NAME = "SecurityAuditor";
    /**
     * The single OpenAPI section and tag shared by every route in this class.
     */
    private static final String CONFIGURATION_SECTION = "configuration";
    /**
     * Only read, never written, here: buildSettingsPayload falls back to it when the stored
     * retention value is blank.
     */
    public static final String PRUNING_RETENTION_DAYS_KEY = "pruning.retentionDays";
    public static final String PRUNING_RETENTION_VALUE_KEY = "pruning.retentionValue";
    public static final String PRUNING_RETENTION_UNIT_KEY = "pruning.retentionUnit";
    public static final String PRUNING_ENABLED_KEY = "pruning.enabled";
    public static final String PRUNING_EXPORT_ZIP_ENABLED_KEY = "pruning.exportZipEnabled";
    /**
     * Written only when a request carries a non-blank password, and never returned to clients;
     * responses expose only whether one is set.
     */
    public static final String PRUNING_EXPORT_ZIP_PASSWORD_KEY = "pruning.exportZipPassword";
    public static final String PRIVILEGE_ELIGIBLE_USERS_KEY = "privilegeEscalation.eligibleUsers";
    public static final String PRIVILEGE_PRIVILEGED_ROLES_KEY = "privilegeEscalation.privilegedRoles";
    public static final String PRIVILEGE_NOTIFICATIONS_KEY = "privilegeEscalation.notifications";
    public static final String PRIVILEGE_ENFORCEMENT_MODE_KEY = "privilegeEscalation.enforcementMode";
    public static final String GDPR_ANONYMIZE_PII_KEY = "gdpr.anonymizePii";
    public static final String REPORTS_ENABLED_KEY = "reports.enabled";
    public static final String REPORTS_INTERVAL_VALUE_KEY = "reports.intervalValue";
    public static final String REPORTS_INTERVAL_UNIT_KEY = "reports.intervalUnit";
    public static final String REPORTS_TYPE_KEY = "reports.type";
    public static final String REPORTS_DELIVERY_OPTIONS_KEY = "reports.deliveryOptions";
    /**
     * Read and passed through to clients, but not written by any handler here.
     */
    public static final String REPORTS_LAST_SENT_AT_KEY = "reports.lastSentAt";

    private final DatabaseManager databaseManager;
    private final GatewayContext gatewayContext;
    /**
     * Source of the audit rows shown by the overview and user-detail routes, and of the
     * username-to-pseudonym mappings used for masking.
     */
    private final AuditRepository auditStore;
    /**
     * A flat map of string keys to string values; getSettings is called afresh on every read, so
     * saved changes show up in the next response.
     */
    private final SettingsManager settingsStore;
    private final ReportBuilder reportBuilder;
    private final PruningTask pruningTask;
    /**
     * May be null; pseudonymizeActor then falls back to one fixed placeholder for every name the
     * store cannot map.
     */
    private final UsernamePseudonymizer pseudonymizer;
    private final Logger logger;

    public SecurityAuditorRoutes(
            final GatewayContext gatewayContext,
            final DatabaseManager databaseManager,
            final AuditRepository auditStore,
            final SettingsManager settingsStore,
            final ReportBuilder reportBuilder,
            final PruningTask pruningTask,
            final UsernamePseudonymizer pseudonymizer,
            final Logger logger) {
        this.gatewayContext = gatewayContext;
        this.databaseManager = databaseManager;
        this.auditStore = auditStore;
        this.settingsStore = settingsStore;
        this.reportBuilder = reportBuilder;
        this.pruningTask = pruningTask;
        this.pseudonymizer = pseudonymizer;
        this.logger = logger;
    }

    /**
     * Every GET route requires READ permission and every POST route requires WRITE. /settings and
     * /reporting-settings are each mounted twice, once per method, and each route hands off to one
     * handler method below.
     */
    public void registerRoutes(final RouteGroup group) {
        // Registers the OpenAPI group before any route is mounted, so the tag each route uses
        // below belongs to a known group.
        group.addOpenApiGroup(MODULE_NAME, CONFIGURATION_SECTION);

        group.newRoute("/settings")
                .method(HttpMethod.GET)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Get Security Auditor settings")
                        .description("Retrieve current module configuration values used by the Security Auditor gateway pages.")
                        .response(200, "Success. Returns the current settings payload.")
                        .response(500, "Server error. Failed to read settings."))
                .handler(this::handleGetSettings)
                .mount();

        group.newRoute("/settings")
                .method(HttpMethod.POST)
                .type("application/json")
                .acceptedTypes("application/json")
                .requirePermission(PermissionType.WRITE)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Save Security Auditor settings")
                        .description("Persist Security Auditor configuration values such as privilege detection, pruning, and GDPR display settings.")
                        .requestBody("Settings payload to persist.", true, "application/json", settingsSchema(), settingsExample())
                        .response(200, "Success. Settings were saved and the effective settings are returned.")
                        .response(500, "Server error. Failed to save settings."))
                .handler(this::handleSaveSettings)
                .mount();

        // The documented example limit is only a sample; when the parameter is absent the handler
        // uses 100, and parseOverviewLimit clamps any value into 1..500.
        group.newRoute("/overview")
                .method(HttpMethod.GET)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Get Security Auditor overview data")
                        .description("Return recent sessions, resource modifications, and user access events for reports/overview pages.")
                        .queryParameter("limit", "Maximum number of rows to include per list.", false, JsonType.INTEGER, JsonParser.parseString("250"))
                        .response(200, "Success. Returns overview lists and database initialization state.")
                        .response(500, "Server error. Failed to read overview data."))
                .handler(this::handleOverview)
                .mount();

        group.newRoute("/health")
                .method(HttpMethod.GET)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Get Security Auditor database health")
                        .description("Run and return Security Auditor database readiness/health information.")
                        .response(200, "Success. Returns health status information.")
                        .response(500, "Server error. Health check failed."))
                .handler(this::handleHealth)
                .mount();

        group.newRoute("/pruning-status")
                .method(HttpMethod.GET)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Get pruning status")
                        .description("Return scheduled pruning monitor state and latest persisted pruning run details.")
                        .response(200, "Success. Returns pruning status.")
                        .response(500, "Server error. Failed to read pruning status."))
                .handler(this::handlePruningStatus)
                .mount();

        group.newRoute("/db-password/state")
                .method(HttpMethod.GET)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Get database password management state")
                        .description("Return current database secret source and whether gateway-managed password rotation is supported.")
                        .response(200, "Success. Returns password management state.")
                        .response(500, "Server error. Failed to read password state."))
                .handler(this::handlePasswordState)
                .mount();

        // Returns 400, 409 and 500 through the exception mapping in handleChangePassword, not
        // through separate checks.
        group.newRoute("/db-password/change")
                .method(HttpMethod.POST)
                .type("application/json")
                .acceptedTypes("application/json")
                .requirePermission(PermissionType.WRITE)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Rotate Security Auditor database password")
                        .description("Rotate the encrypted H2 database password using a provided password or generated value.")
                        .requestBody("Password rotation payload with `autoGenerate` and/or `newPassword`.", true, "application/json", passwordRotationSchema(), passwordRotationExample())
                        .response(200, "Success. Password rotation result.")
                        .response(400, "Bad request. Missing or invalid request payload.")
                        .response(409, "Conflict. Rotation is not supported in the current secret mode.")
                        .response(500, "Server error. Failed to change database password."))
                .handler(this::handleChangePassword)
                .mount();

        group.newRoute("/reporting-settings")
                .method(HttpMethod.GET)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Get report scheduling and delivery settings")
                        .description("Retrieve report scheduler settings and report delivery rows for the Report Builder page.")
                        .response(200, "Success. Returns reporting settings.")
                        .response(500, "Server error. Failed to read reporting settings."))
                .handler(this::handleReportingSettings)
                .mount();

        group.newRoute("/reporting-settings")
                .method(HttpMethod.POST)
                .type("application/json")
                .acceptedTypes("application/json")
                .requirePermission(PermissionType.WRITE)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Save report scheduling and delivery settings")
                        .description("Persist report scheduler and delivery configuration from the Report Builder page.")
                        .requestBody("Reporting settings payload.", true, "application/json", reportingSettingsSchema(), reportingSettingsExample())
                        .response(200, "Success. Reporting settings were saved.")
                        .response(500, "Server error. Failed to save reporting settings."))
                .handler(this::handleSaveReportingSettings)
                .mount();

        group.newRoute("/reports/send-now")
                .method(HttpMethod.POST)
                .type("application/json")
                .acceptedTypes("application/json")
                .requirePermission(PermissionType.WRITE)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Send report immediately")
                        .description("Trigger immediate report generation and delivery for a report type or specific delivery row.")
                        .requestBody("Send-now payload.", true, "application/json", sendNowSchema(), sendNowExample())
                        .response(200, "Success. Report was generated and delivery was attempted.")
                        .response(400, "Bad request. Missing or invalid request payload.")
                        .response(500, "Server error. Failed to send report."))
                .handler(this::handleSendReportNow)
                .mount();

        group.newRoute("/user-details")
                .method(HttpMethod.GET)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(builder -> builder
                        .tag(CONFIGURATION_SECTION)
                        .summary("Get user details for report drilldown")
                        .description("Return profile, sessions, and resource modification details for a specific user.")
                        .queryParameter("user", "Username to fetch details for.", true, JsonType.STRING, JsonParser.parseString("\"admin\""))
                        .response(200, "Success. Returns user detail payload.")
                        .response(400, "Bad request. Missing required query parameter `user`.")
                        .response(500, "Server error. Failed to read user details."))
                .handler(this::handleUserDetails)
                .mount();
    }

    /**
     * Returns the merged default-plus-stored settings. The ZIP password itself is never included,
     * only a pruningExportZipPasswordSet flag.
     */
    private Object handleGetSettings(final RequestContext context, final HttpServletResponse response) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            json.add("settings", buildSettingsPayload(settingsStore.getSettings()));
            return json;
        } catch (Exception ex) {
            logger.error("Failed to read SecurityAuditor settings.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to read settings.");
        }
    }

    private Object handleSaveSettings(final RequestContext context, final HttpServletResponse response) {
        // A correlation tag built from the hex of System.nanoTime. It prefixes every log line for
        // this request and is echoed in the error message, so a failure a client reports can be
        // matched to the gateway log.
        final String traceId = "cfg-" + Long.toHexString(System.nanoTime());
        try {
            logger.debug("[{}] Save settings request received.", traceId);
            final String body = context.readBody();
            // Logs -1 for a null body so an absent body can be told apart from an empty one.
            logger.debug("[{}] Save settings payload length={}", traceId, body != null ? body.length() : -1);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            logger.debug("[{}] Save settings JSON parsed successfully.", traceId);

            // getStringField turns a missing or null field into an empty string. A field holding a
            // JSON object makes Gson's getAsString throw, which ends the request in the generic
            // 500 branch.
            final String eligibleUsers = normalizeCsv(getStringField(json, "eligibleUsers"));
            final String privilegedRoles = normalizeCsv(getStringField(json, "privilegedRoles"));
            // Passed as the raw element. A missing or non-array value still yields the single
            // default log option, because normalization always adds it.
            final String notificationsJson = normalizeNotificationOptions(json.get("notificationOptions"));
            final String enforcementMode = sanitizeEnforcementMode(getStringField(json, "privilegeEscalationEnforcementMode"), "notify_only");
            final String retentionValue = sanitizeRetentionValue(getStringField(json, "retentionValue"), "1");
            final String retentionUnit = sanitizeIntervalUnit(getStringField(json, "retentionUnit"), "year");
            final String pruningEnabled = sanitizeBoolean(getStringField(json, "pruningEnabled"), "false");
            final String pruningExportZipEnabled = sanitizeBoolean(getStringField(json, "pruningExportZipEnabled"), "false");
            final String pruningExportZipPassword = getStringField(json, "pruningExportZipPassword");
            final String anonymizePii = sanitizeBoolean(getStringField(json, "anonymizePii"), "false");
            // Reads the stored password so that enabling export does not force the client to
            // resend a password already saved.
            final String currentPassword = settingsStore.getSettings().get(PRUNING_EXPORT_ZIP_PASSWORD_KEY);
            // True if either the request brings a non-blank password or one is already stored.
            // Example: export enabled, empty password in the request, none stored, so the check
            // below throws. That exception is caught by the generic handler and returns a 500 with
            // the trace id, not a 400.
            final boolean hasPasswordToPersist = (pruningExportZipPassword != null && !pruningExportZipPassword.isBlank())
                    || (currentPassword != null && !currentPassword.isBlank());
            if ("true".equalsIgnoreCase(pruningExportZipEnabled) && !hasPasswordToPersist) {
                throw new IllegalArgumentException("A ZIP export password is required when pre-prune ZIP export is enabled.");
            }

            logger.debug("[{}] Normalized settings. eligibleUsersCount={}, privilegedRolesCount={}, notificationsBytes={}, enforcementMode={}, retention={} {}, pruningEnabled={}, pruningExportZipEnabled={}, pruningExportZipPasswordSet={}, anonymizePii={}",
                    traceId,
                    countCsvEntries(eligibleUsers),
                    countCsvEntries(privilegedRoles),
                    notificationsJson != null ? notificationsJson.length() : 0,
                    enforcementMode,
                    retentionValue,
                    retentionUnit,
                    pruningEnabled,
                    pruningExportZipEnabled,
                    hasPasswordToPersist,
                    anonymizePii);

            // Keys are written one by one in this order, with no grouping. If a write fails part
            // way, the keys before it stay saved and the rest keep their old values.
            persistSetting(traceId, PRIVILEGE_ELIGIBLE_USERS_KEY, eligibleUsers);
            persistSetting(traceId, PRIVILEGE_PRIVILEGED_ROLES_KEY, privilegedRoles);
            persistSetting(traceId, PRIVILEGE_NOTIFICATIONS_KEY, notificationsJson);
            persistSetting(traceId, PRIVILEGE_ENFORCEMENT_MODE_KEY, enforcementMode);
            persistSetting(traceId, PRUNING_RETENTION_VALUE_KEY, retentionValue);
            persistSetting(traceId, PRUNING_RETENTION_UNIT_KEY, retentionUnit);
            persistSetting(traceId, PRUNING_ENABLED_KEY, pruningEnabled);
            persistSetting(traceId, PRUNING_EXPORT_ZIP_ENABLED_KEY, pruningExportZipEnabled);
            // A blank password leaves the stored one untouched, so the page can resave other
            // settings without resending it. A blank value therefore never clears the password
            // through this route.
            if (pruningExportZipPassword != null && !pruningExportZipPassword.isBlank()) {
                persistSetting(traceId, PRUNING_EXPORT_ZIP_PASSWORD_KEY, pruningExportZipPassword);
            }
            persistSetting(traceId, GDPR_ANONYMIZE_PII_KEY, anonymizePii);

            logger.info("[{}] Settings persisted successfully.", traceId);

            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            // Reads the store again rather than echoing the request, so the response shows exactly
            // what was stored.
            out.add("settings", buildSettingsPayload(settingsStore.getSettings()));
            logger.info("[{}] Save settings response completed successfully.", traceId);
            return out;
        } catch (Exception ex) {
            logger.error("[{}] Failed to save SecurityAuditor settings.", traceId, ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to save settings. TraceId=" + traceId + ".");
        }
    }

    /**
     * The same limit caps each of the three lists separately. Every list passes through maskRows,
     * which copies the rows and masks them only when pseudonymization is on.
     */
    private Object handleOverview(final RequestContext context, final HttpServletResponse response) {
        try {
            int limit = parseOverviewLimit(context.getParameter("limit"));
            boolean pseudonymize = isPseudonymizationEnabled();
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            json.addProperty("dbInitialized", databaseManager.isInitialized());
            // An empty Optional from the database manager is reported as "N/A" rather than
            // omitted.
            json.addProperty("dbPath", databaseManager.getDatabasePath().map(p -> p.toString()).orElse("N/A"));
            // Resolving the name may probe up to four local ports over HTTP, each with a 1 s
            // connect and 1.5 s read timeout. In the worst case that is about 10 s of waiting
            // before the lists are even read.
            json.addProperty("gatewayName", resolveGatewayName());
            json.addProperty("moduleVersion", resolveModuleVersion());
            json.add("sessions", toJsonElement(maskRows(auditStore.listSessions(limit), pseudonymize)));
            json.add("resourceChanges", toJsonElement(maskRows(auditStore.listResourceChanges(limit), pseudonymize)));
            json.add("userAccess", toJsonElement(maskRows(auditStore.listUserProfiles(limit), pseudonymize)));
            return json;
        } catch (Exception ex) {
            logger.error("Failed to read SecurityAuditor overview.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to read overview data.");
        }
    }

    /**
     * The object is created outside the try so the catch can add to it. Fields set before the
     * failure, such as initialized and dbPath, stay in the error response, while ok and ready are
     * overwritten with false.
     */
    private Object handleHealth(final RequestContext context, final HttpServletResponse response) {
        JsonObject json = new JsonObject();
        try {
            boolean initialized = databaseManager.isInitialized();
            json.addProperty("ok", true);
            json.addProperty("moduleVersion", resolveModuleVersion());
            json.addProperty("initialized", initialized);
            json.addProperty("dbPath", databaseManager.getDatabasePath().map(p -> p.toString()).orElse("N/A"));
            json.addProperty("secretSource", String.valueOf(databaseManager.getSecretSource()));
            json.addProperty("gatewayManagedSecret", databaseManager.isGatewayManagedSecret());
            // An uninitialized database is a normal answer, returned with status 200, not an
            // error.
            if (!initialized) {
                json.addProperty("ready", false);
                json.addProperty("status", "NOT_INITIALIZED");
                json.addProperty("message", "Database is not initialized.");
                return json;
            }

            // Captured before the connection is opened, so checkedAt marks the start of the check,
            // not its end.
            final long now = System.currentTimeMillis();
            // A SELECT 1 round trip proves that a connection can be taken and a statement run; the
            // result row is not read. Any failure, including from getConnection, goes to the catch
            // below and yields status ERROR with HTTP 500.
            try (Connection conn = databaseManager.getConnection();
                    PreparedStatement ps = conn.prepareStatement("SELECT 1");
                    ResultSet rs = ps.executeQuery()) {
                json.addProperty("ready", true);
                json.addProperty("status", "READY");
                json.addProperty("message", "Database connection check passed.");
                json.addProperty("checkedAt", now);
                return json;
            }
        } catch (Exception ex) {
            logger.error("Failed to evaluate SecurityAuditor DB health.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            json.addProperty("ok", false);
            json.addProperty("moduleVersion", resolveModuleVersion());
            json.addProperty("ready", false);
            json.addProperty("status", "ERROR");
            json.addProperty("message", "Health check failed.");
            return json;
        }
    }

    private Object handlePasswordState(final RequestContext context, final HttpServletResponse response) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            json.addProperty("moduleVersion", resolveModuleVersion());
            json.addProperty("initialized", databaseManager.isInitialized());
            json.addProperty("secretSource", String.valueOf(databaseManager.getSecretSource()));
            json.addProperty("gatewayManagedSecret", databaseManager.isGatewayManagedSecret());
            // Rotation is reported as supported exactly when the secret is gateway-managed; no
            // other condition is checked.
            json.addProperty("rotationSupported", databaseManager.isGatewayManagedSecret());
            json.addProperty("dbPath", databaseManager.getDatabasePath().map(p -> p.toString()).orElse("N/A"));
            return json;
        } catch (Exception ex) {
            logger.error("Failed to read database password state.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to read database password state.");
        }
    }

    private Object handlePruningStatus(final RequestContext context, final HttpServletResponse response) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            // Takes one snapshot object, so all the fields below come from the same moment rather
            // than from separate reads of a running task.
            PruningTask.PruningStatus status = pruningTask.snapshot();
            json.addProperty("running", status.running);
            // The API names differ from the snapshot fields: lastStartedMillis is published as
            // lastCheckAtMs and lastFinishedMillis as lastSuccessAtMs.
            json.addProperty("lastCheckAtMs", status.lastStartedMillis);
            json.addProperty("nextCheckAtMs", status.nextRunMillis);
            json.addProperty("lastSuccessAtMs", status.lastFinishedMillis);
            json.addProperty("lastStatus", status.status);
            json.addProperty("lastMessage", status.message != null ? status.message : "");
            json.addProperty("lastCutoffAtMs", status.cutoffMillis);
            json.addProperty("lastDeletedSessions", status.deletedSessions);
            json.addProperty("lastDeletedResourceChanges", status.deletedResourceChanges);
            // Round-trips the stored run through Gson to get a JSON tree. A null run serializes to
            // the text "null" and comes back as a JSON null.
            json.add("lastRun", JsonParser.parseString(new Gson().toJson(auditStore.loadLastPruningRun())));
            return json;
        } catch (Exception ex) {
            logger.error("Failed to read pruning status.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to read pruning status.");
        }
    }

    /**
     * Exceptions map to status codes by type: IllegalArgumentException gives 400,
     * IllegalStateException gives 409, and anything else is logged and gives 500.
     */
    private Object handleChangePassword(final RequestContext context, final HttpServletResponse response) {
        try {
            JsonObject body;
            // Every parse failure is rewrapped as IllegalArgumentException. Gson's getAsJsonObject
            // throws IllegalStateException on a non-object body, and without the rewrap that would
            // land in the 409 branch instead of 400.
            try {
                body = JsonParser.parseString(context.readBody()).getAsJsonObject();
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException("The body is not a JSON object.", ex);
            }
            boolean autoGenerate = getBooleanOrDefault(body, "autoGenerate", false);
            String requestedPassword = getStringField(body, "newPassword");
            // autoGenerate takes precedence: when it is true, any newPassword in the body is
            // ignored.
            String candidate = autoGenerate ? databaseManager.generatePassword() : requestedPassword;
            // Covers both an empty newPassword and a blank value from the generator, answering 400
            // before rotation is attempted.
            if (candidate == null || candidate.isBlank()) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return errorResponse("Missing required field 'newPassword'.");
            }

            DatabaseManager.RotationResult rotation = databaseManager.rotatePassword(candidate);
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            json.addProperty("rotated", rotation.rotated());
            json.addProperty("message", rotation.message());
            json.addProperty("source", rotation.source());
            json.addProperty("rotatedAt", rotation.rotatedAt());
            return json;
        } catch (IllegalArgumentException ex) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return errorResponse("Invalid password rotation request.");
        } catch (IllegalStateException ex) {
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            return errorResponse("Password rotation is not available in the current secret mode.");
        } catch (Exception ex) {
            logger.error("Failed to change database password.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to change database password.");
        }
    }

    /**
     * The requested user is resolved to the real actor for the queries. The "user" field in the
     * response is that actor pseudonymized again whenever the setting is on, so the real name does
     * not leave through this route and a pseudonym given as the user comes back unchanged. Session
     * and change lists are capped at 50 rows.
     */
    private Object handleUserDetails(final RequestContext context, final HttpServletResponse response) {
        try {
            final String user = context.getParameter("user");
            if (user == null || user.isBlank()) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return errorResponse("Missing required query parameter 'user'.");
            }
            boolean pseudonymize = isPseudonymizationEnabled();
            // With pseudonymization on, a pseudonym given by the client is mapped back to the
            // stored username. Any value not found is taken as a real username.
            String actor = resolveUsername(user, pseudonymize);
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            // With pseudonymization off, the input is echoed unchanged.
            json.addProperty("user", pseudonymize ? pseudonymizeActor(actor) : user);
            Map<String, Object> profile = auditStore.loadUserProfile(actor);
            // A null profile becomes an empty map in maskRow, so the response carries {} rather
            // than null.
            json.add("profile", JsonParser.parseString(new Gson().toJson(maskRow(profile, pseudonymize))));
            json.add("sessions", toJsonElement(maskRows(auditStore.listSessionsByActor(actor, 50), pseudonymize)));
            json.add("resourceChanges", toJsonElement(maskRows(auditStore.listResourceChangesByActor(actor, 50), pseudonymize)));
            return json;
        } catch (Exception ex) {
            logger.error("Failed to read SecurityAuditor user details.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to read user details.");
        }
    }

    private Object handleReportingSettings(final RequestContext context, final HttpServletResponse response) {
        try {
            Map<String, String> settings = settingsStore.getSettings();
            JsonObject json = new JsonObject();
            json.addProperty("ok", true);
            json.add("settings", buildReportingSettingsPayload(settings));
            return json;
        } catch (Exception ex) {
            logger.error("Failed to read SecurityAuditor reporting settings.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to read reporting settings.");
        }
    }

    /**
     * Only the five report keys are written; lastSentAt and all non-report settings keep their
     * stored values.
     */
    private Object handleSaveReportingSettings(final RequestContext context, final HttpServletResponse response) {
        try {
            JsonObject json = JsonParser.parseString(context.readBody()).getAsJsonObject();
            String reportsEnabled = sanitizeBoolean(getStringField(json, "reportsEnabled"), "false");
            String reportsIntervalValue = sanitizeRetentionValue(getStringField(json, "reportsIntervalValue"), "1");
            String reportsIntervalUnit = sanitizeScheduleUnit(getStringField(json, "reportsIntervalUnit"), "day");
            String reportsType = sanitizeReportType(getStringField(json, "reportsType"), "sessions");
            // A missing or non-array field normalizes to "[]", and that value is persisted.
            // Omitting the field therefore clears every stored delivery row.
            String reportDeliveryOptions = normalizeReportDeliveryOptions(json.get("reportDeliveryOptions"));

            // "reports" serves as the trace tag in persistSetting's debug lines; there is no
            // per-request id here.
            persistSetting("reports", REPORTS_ENABLED_KEY, reportsEnabled);
            persistSetting("reports", REPORTS_INTERVAL_VALUE_KEY, reportsIntervalValue);
            persistSetting("reports", REPORTS_INTERVAL_UNIT_KEY, reportsIntervalUnit);
            persistSetting("reports", REPORTS_TYPE_KEY, reportsType);
            persistSetting("reports", REPORTS_DELIVERY_OPTIONS_KEY, reportDeliveryOptions);

            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("settings", buildReportingSettingsPayload(settingsStore.getSettings()));
            return out;
        } catch (Exception ex) {
            logger.error("Failed to save SecurityAuditor reporting settings.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to save reporting settings.");
        }
    }

    private Object handleSendReportNow(final RequestContext context, final HttpServletResponse response) {
        try {
            JsonObject json = JsonParser.parseString(context.readBody()).getAsJsonObject();
            // Accepts either reportType or reportsType, with the first non-blank one winning. An
            // unknown or missing value falls back to sessions.
            String reportType = sanitizeReportType(firstNonBlank(getStringField(json, "reportType"), getStringField(json, "reportsType")), "sessions");

            JsonElement explicitArray = json.get("reportDeliveryOptions");
            // Shorthand form: when no array is given but deliveryType is non-blank, the flat
            // fields are wrapped as one enabled row. getStringField returns "" rather than null,
            // so the isBlank call cannot fail on a missing field.
            if ((explicitArray == null || explicitArray.isJsonNull()) && !getStringField(json, "deliveryType").isBlank()) {
                JsonObject explicit = new JsonObject();
                explicit.addProperty("type", getStringField(json, "deliveryType"));
                explicit.addProperty("target", getStringField(json, "target"));
                explicit.addProperty("label", getStringField(json, "label"));
                explicit.addProperty("enabled", true);
                explicit.addProperty("reportType", reportType);
                // The shorthand row's limit defaults to 200 when absent. A negative or non-numeric
                // value is corrected later by sanitizeReportLimit during normalization.
                explicit.addProperty("reportLimit", firstNonBlank(getStringField(json, "reportLimit"), "200"));
                JsonArray wrapped = new JsonArray();
                wrapped.add(explicit);
                explicitArray = wrapped;
            }

            // Sends the rows through the same normalization as saved settings. Unknown types are
            // dropped (SMS is not accepted here) and schedule fields are filled with defaults
            // before any row is sent.
            JsonArray options = parseReportDeliveryOptions(normalizeReportDeliveryOptions(explicitArray));
            // When no row survives normalization, the base report type is sent once with an empty
            // delivery array.
            if (options.size() == 0) {
                reportBuilder.send(reportType, "[]");
            } else {
                for (JsonElement optionElement : options) {
                    if (optionElement == null || !optionElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject option = optionElement.getAsJsonObject();
                    // Rows marked enabled false are skipped even though this is a manual send.
                    if (!getBooleanOrDefault(option, "enabled", true)) {
                        continue;
                    }
                    // Normalization has already filled reportType on every row, defaulting to
                    // sessions. So a row in an explicit array that lacks a reportType is sent as
                    // sessions, not as the request-level type.
                    String targetReportType = sanitizeReportType(getStringOrEmpty(option, "reportType"), reportType);
                    JsonArray single = new JsonArray();
                    // Each send receives a one-element JSON array as text, holding only that row.
                    single.add(option.deepCopy());
                    reportBuilder.send(targetReportType, single.toString());
                }
            }

            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            // Sent only after every send call returns. An exception from any send stops the loop
            // and yields a 500, while the rows already sent stay sent.
            out.addProperty("message", "Report dispatched.");
            return out;
        } catch (Exception ex) {
            logger.error("Failed to dispatch SecurityAuditor report.", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return errorResponse("Failed to dispatch report.");
        }
    }

    /**
     * The shared error shape: ok is false and error holds a fixed message. Handlers set the HTTP
     * status themselves before returning it.
     */
    private JsonObject errorResponse(final String message) {
        JsonObject json = new JsonObject();
        json.addProperty("ok", false);
        json.addProperty("error", message);
        return json;
    }

    /**
     * Serializes with Gson and parses the text back to get a JSON tree. Each map value is rendered
     * as Gson would serialize it.
     */
    private JsonElement toJsonElement(final Iterable<Map<String, Object>> value) {
        return JsonParser.parseString(new Gson().toJson(value));
    }

    /**
     * Any failure reading settings counts as "on", so no raw personal data is shown. Otherwise
     * only the exact string "true", in any case, turns masking on.
     */
    private boolean isPseudonymizationEnabled() {
        try {
            return "true".equalsIgnoreCase(settingsStore.getSettings().get(GDPR_ANONYMIZE_PII_KEY));
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Consults the pseudonym table only when masking is on. A lookup exception is not caught here,
     * so it reaches the calling handler's 500 branch.
     */
    private String resolveUsername(final String candidate, final boolean pseudonymize) throws Exception {
        if (!pseudonymize) {
            return candidate;
        }
        String mapped = auditStore.lookupUsernameByPseudonym(candidate);
        if (mapped == null || mapped.isBlank()) {
            return candidate;
        }
        return mapped;
    }

    /**
     * A null list becomes an empty list, so the response always holds an array.
     */
    private List<Map<String, Object>> maskRows(final List<Map<String, Object>> rows, final boolean pseudonymize) {
        if (rows == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            out.add(maskRow(row, pseudonymize));
        }
        return out;
    }

    /**
     * Copies into a new LinkedHashMap, so the repository's rows are never modified and key order
     * is kept. A null row yields an empty map.
     */
    private Map<String, Object> maskRow(final Map<String, Object> row, final boolean pseudonymize) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (row == null) {
            return out;
        }
        out.putAll(row);
        if (!pseudonymize) {
            return out;
        }

        // Each key is touched only if present, so rows of different kinds (sessions, changes,
        // profiles) can share this one method.
        if (out.containsKey("actor")) {
            out.put("actor", pseudonymizeActor(stringOrEmpty(out.get("actor"))));
        }
        if (out.containsKey("username")) {
            out.put("username", pseudonymizeActor(stringOrEmpty(out.get("username"))));
        }
        // The pseudonym column is overwritten with the already-masked username so the two always
        // match in output. Example: a row with username "operator1" comes out with both fields set
        // to the same pseudonym.
        if (out.containsKey("pseudonym") && out.containsKey("username")) {
            out.put("pseudonym", out.get("username"));
        }
        // Any non-blank address becomes one fixed mask with no partial digits, whatever its
        // format; null and blank values pass through.
        if (out.containsKey("remoteAddr")) {
            out.put("remoteAddr", maskIpAddress(stringOrEmpty(out.get("remoteAddr"))));
        }
        if (out.containsKey("lastRemoteAddr")) {
            out.put("lastRemoteAddr", maskIpAddress(stringOrEmpty(out.get("lastRemoteAddr"))));
        }
        // The address list is replaced with an empty list rather than masked entry by entry.
        if (out.containsKey("ips")) {
            out.put("ips", new ArrayList<>());
        }
        return out;
    }

    /**
     * Null and blank names pass through unchanged. The reserved names system, unknown and
     * unauthenticated are compared after trimming and lower-casing, and are returned in their
     * original form.
     */
    private String pseudonymizeActor(final String actor) {
        if (actor == null || actor.isBlank()) {
            return actor;
        }
        String normalized = actor.trim().toLowerCase(Locale.ROOT);
        if ("system".equals(normalized) || "unknown".equals(normalized) || "unauthenticated".equals(normalized)) {
            return actor;
        }
        // The stored pseudonym is preferred so the output matches the mapping that resolveUsername
        // reverses. A lookup failure is ignored and the pseudonymizer is used instead.
        try {
            String fromStore = auditStore.lookupPseudonym(actor);
            if (fromStore != null && !fromStore.isBlank()) {
                return fromStore;
            }
        } catch (Exception ignored) {
        }
        return pseudonymizer != null ? pseudonymizer.pseudonymize(actor) : "user_redacted";
    }

    /**
     * Null and blank addresses are returned as they are, so empty columns stay empty instead of
     * showing a mask.
     */
    private String maskIpAddress(final String ip) {
        if (ip == null || ip.isBlank()) {
            return ip;
        }
        return "***.***.***.***";
    }

    private String stringOrEmpty(final Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Fills every key with a default first, then putAll overlays the stored values, so a key the
     * store lacks still appears. Most values are sanitized again on output, so an invalid stored
     * value is shown as its default.
     */
    private JsonObject buildSettingsPayload(final Map<String, String> raw) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(PRIVILEGE_ELIGIBLE_USERS_KEY, "");
        values.put(PRIVILEGE_PRIVILEGED_ROLES_KEY, "");
        values.put(PRIVILEGE_NOTIFICATIONS_KEY, defaultNotificationOptionsJson());
        values.put(PRIVILEGE_ENFORCEMENT_MODE_KEY, "notify_only");
        values.put(PRUNING_RETENTION_VALUE_KEY, "1");
        values.put(PRUNING_RETENTION_UNIT_KEY, "year");
        values.put(PRUNING_ENABLED_KEY, "false");
        values.put(PRUNING_EXPORT_ZIP_ENABLED_KEY, "false");
        values.put(PRUNING_EXPORT_ZIP_PASSWORD_KEY, "");
        values.put(GDPR_ANONYMIZE_PII_KEY, "false");
        values.put(REPORTS_ENABLED_KEY, "false");
        values.put(REPORTS_INTERVAL_VALUE_KEY, "1");
        values.put(REPORTS_INTERVAL_UNIT_KEY, "day");
        values.put(REPORTS_TYPE_KEY, "sessions");
        values.put(REPORTS_DELIVERY_OPTIONS_KEY, emptyJsonArrayText());
        values.put(REPORTS_LAST_SENT_AT_KEY, "0");
        values.putAll(raw);

        JsonObject json = new JsonObject();
        json.addProperty("eligibleUsers", values.get(PRIVILEGE_ELIGIBLE_USERS_KEY));
        json.addProperty("privilegedRoles", values.get(PRIVILEGE_PRIVILEGED_ROLES_KEY));
        json.add("notificationOptions", parseNotificationOptions(values.get(PRIVILEGE_NOTIFICATIONS_KEY)));
        json.addProperty("privilegeEscalationEnforcementMode", sanitizeEnforcementMode(values.get(PRIVILEGE_ENFORCEMENT_MODE_KEY), "notify_only"));

        // The defaults put "1" here, so this branch runs only when the store holds a blank value.
        // Example: stored retentionValue "" and retentionDays "30" give "30", while the unit stays
        // whatever is stored.
        String retentionValue = values.get(PRUNING_RETENTION_VALUE_KEY);
        if ((retentionValue == null || retentionValue.isBlank()) && values.get(PRUNING_RETENTION_DAYS_KEY) != null) {
            retentionValue = sanitizeRetentionValue(values.get(PRUNING_RETENTION_DAYS_KEY), "1");
        }
        // A non-blank stored value is returned as stored, without being parsed again.
        json.addProperty("retentionValue", retentionValue != null ? retentionValue : "1");
        json.addProperty("retentionUnit", sanitizeIntervalUnit(values.get(PRUNING_RETENTION_UNIT_KEY), "year"));
        json.addProperty("pruningEnabled", sanitizeBoolean(values.get(PRUNING_ENABLED_KEY), "false"));
        json.addProperty("pruningExportZipEnabled", sanitizeBoolean(values.get(PRUNING_EXPORT_ZIP_ENABLED_KEY), "false"));
        String zipPassword = values.get(PRUNING_EXPORT_ZIP_PASSWORD_KEY);
        json.addProperty("pruningExportZipPasswordSet", zipPassword != null && !zipPassword.isBlank());
        // Returned as stored, unlike the other flags, which pass through sanitizeBoolean.
        json.addProperty("anonymizePii", values.get(GDPR_ANONYMIZE_PII_KEY));
        json.addProperty("moduleVersion", resolveModuleVersion());
        json.addProperty("gatewayName", resolveGatewayName());
        json.addProperty("reportsEnabled", sanitizeBoolean(values.get(REPORTS_ENABLED_KEY), "false"));
        json.addProperty("reportsIntervalValue", sanitizeRetentionValue(values.get(REPORTS_INTERVAL_VALUE_KEY), "1"));
        json.addProperty("reportsIntervalUnit", sanitizeScheduleUnit(values.get(REPORTS_INTERVAL_UNIT_KEY), "day"));
        json.addProperty("reportsType", sanitizeReportType(values.get(REPORTS_TYPE_KEY), "sessions"));
        json.add("reportDeliveryOptions", parseReportDeliveryOptions(values.get(REPORTS_DELIVERY_OPTIONS_KEY)));
        json.addProperty("reportsLastSentAt", values.get(REPORTS_LAST_SENT_AT_KEY));
        return json;
    }

    /**
     * The report-only subset of buildSettingsPayload, with the same defaults and the same
     * sanitizers, so both routes show identical report values.
     */
    private JsonObject buildReportingSettingsPayload(final Map<String, String> raw) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(REPORTS_ENABLED_KEY, "false");
        values.put(REPORTS_INTERVAL_VALUE_KEY, "1");
        values.put(REPORTS_INTERVAL_UNIT_KEY, "day");
        values.put(REPORTS_TYPE_KEY, "sessions");
        values.put(REPORTS_DELIVERY_OPTIONS_KEY, emptyJsonArrayText());
        values.put(REPORTS_LAST_SENT_AT_KEY, "0");
        values.putAll(raw);

        JsonObject json = new JsonObject();
        json.addProperty("reportsEnabled", sanitizeBoolean(values.get(REPORTS_ENABLED_KEY), "false"));
        json.addProperty("reportsIntervalValue", sanitizeRetentionValue(values.get(REPORTS_INTERVAL_VALUE_KEY), "1"));
        json.addProperty("reportsIntervalUnit", sanitizeScheduleUnit(values.get(REPORTS_INTERVAL_UNIT_KEY), "day"));
        json.addProperty("reportsType", sanitizeReportType(values.get(REPORTS_TYPE_KEY), "sessions"));
        json.add("reportDeliveryOptions", parseReportDeliveryOptions(values.get(REPORTS_DELIVERY_OPTIONS_KEY)));
        json.addProperty("reportsLastSentAt", values.get(REPORTS_LAST_SENT_AT_KEY));
        json.addProperty("gatewayName", resolveGatewayName());
        return json;
    }

    /**
     * Tries sources in order: a local HTTP probe, context getters found by reflection, BundleUtil,
     * then the host name. Each candidate must pass isUsableName, and "Gateway" is the last resort.
     */
    private String resolveGatewayName() {
        String resolved = probeLocalGatewayName();
        if (isUsableName(resolved)) {
            return resolved;
        }
        resolved = gatewayNameFromContext();
        if (isUsableName(resolved)) {
            return resolved;
        }
        try {
            resolved = BundleUtil.get().getGatewayName();
            if (isUsableName(resolved)) {
                return resolved;
            }
        } catch (Exception ignored) {
        }
        try {
            resolved = InetAddress.getLocalHost().getHostName();
            if (isUsableName(resolved)) {
                return resolved;
            }
            // A host name that fails isUsableName returns "Gateway" at once rather than falling
            // through.
            return "Gateway";
        } catch (Exception ignored) {
        }
        return "Gateway";
    }

    private boolean isUsableName(final String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        if (trimmed.isBlank()) {
            return false;
        }
        String normalized = trimmed.toLowerCase(Locale.ROOT);
        return !"gateway".equals(normalized)
                && !"localhost".equals(normalized)
                && !"127.0.0.1".equals(normalized);
    }

    private String probeLocalGatewayName() {
        final int[] ports = new int[] {8088, 8043, 80, 443};
        for (int i = 0; i < ports.length; i++) {
            String url = "http://127.0.0.1:" + ports[i] + "/system/gwinfo";
            String probed = fetchPlatformName(url);
            if (probed != null && !probed.isBlank()) {
                return probed;
            }
        }
        return "";
    }

    /**
     * Any non-2xx status, empty body or exception gives "", which tells the caller to try the next
     * port.
     */
    private String fetchPlatformName(final String urlText) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlText);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The short timeouts bound how long a page load can stall when nothing is listening on
            // a port.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1500);
            connection.setRequestProperty("Accept", "text/plain");

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return "";
            }

            byte[] body = readAll(connection.getInputStream());
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.isBlank()) {
                return "";
            }
            String[] parts = text.split(";");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i] == null ? "" : parts[i].trim();
                if (part.regionMatches(true, 0, "PlatformName=", 0, "PlatformName=".length())) {
                    String value = part.substring("PlatformName=".length()).trim();
                    if (!value.isBlank()) {
                        return value;
                    }
                }
            }
            return "";
        } catch (Exception ignored) {
            return "";
        } finally {
            // Runs on every path, including early returns and exceptions, so the connection is
            // released whatever happens.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads until end of stream and holds the whole body in memory. A zero-length read is skipped
     * rather than treated as the end.
     */
    private byte[] readAll(final InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Getters are looked up by name through reflection, so a method missing from the runtime type
     * just yields "" and the next source is tried. The context's own name getter goes first, then
     * the system manager's three getters, then the context's system and platform names.
     */
    private String gatewayNameFromContext() {
        try {
            if (gatewayContext == null) {
                return "";
            }

            String value = invokeStringGetter(gatewayContext, "getGatewayName");
            if (!value.isBlank()) {
                return value;
            }

            Object systemManager = invokeGetter(gatewayContext, "getSystemManager");
            if (systemManager != null) {
                value = invokeStringGetter(systemManager, "getGatewayName");
                if (!value.isBlank()) {
                    return value;
                }
                value = invokeStringGetter(systemManager, "getSystemName");
                if (!value.isBlank()) {
                    return value;
                }
                value = invokeStringGetter(systemManager, "getPlatformName");
                if (!value.isBlank()) {
                    return value;
                }
            }

            value = invokeStringGetter(gatewayContext, "getSystemName");
            if (!value.isBlank()) {
                return value;
            }
            value = invokeStringGetter(gatewayContext, "getPlatformName");
            if (!value.isBlank()) {
                return value;
            }

            // The context path is the last fallback, with one leading slash removed. Example:
            // "/main" gives "main", and "/" alone gives "".
            String contextName = invokeStringGetter(gatewayContext, "getContextName");
            if (contextName.isBlank()) {
                return "";
            }
            if (contextName.startsWith("/")) {
                contextName = contextName.substring(1);
            }
            if (contextName.isBlank()) {
                return "";
            }
            return contextName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The output always starts with one fixed, enabled LOG row, and incoming LOG rows are dropped,
     * so there is exactly one log option and it cannot be disabled. Only EMAIL, SMS, WEBSOCKET and
     * WEBHOOK rows are kept; type matching trims and ignores case.
     */
    private String normalizeNotificationOptions(final JsonElement raw) {
        JsonArray arr = raw != null && raw.isJsonArray() ? raw.getAsJsonArray() : new JsonArray();
        JsonArray out = new JsonArray();

        JsonObject defaultLogOption = new JsonObject();
        defaultLogOption.addProperty("id", "default-log");
        defaultLogOption.addProperty("type", "LOG");
        defaultLogOption.addProperty("target", "");
        defaultLogOption.addProperty("enabled", true);
        defaultLogOption.addProperty("label", "Warning in Logs");
        out.add(defaultLogOption);

        for (JsonElement item : arr) {
            if (item == null || !item.isJsonObject()) {
                continue;
            }
            JsonObject option = item.getAsJsonObject();
            String type = normalizeType(getStringOrEmpty(option, "type"));
            if ("LOG".equals(type)) {
                continue;
            }
            if (!"EMAIL".equals(type) && !"SMS".equals(type) && !"WEBSOCKET".equals(type) && !"WEBHOOK".equals(type)) {
                continue;
            }

            JsonObject clean = new JsonObject();
            // Generated ids use the current output size, which already counts the log row.
            // Example: the first kept row without an id gets opt-1.
            clean.addProperty("id", firstNonBlank(getStringOrEmpty(option, "id"), "opt-" + out.size()));
            clean.addProperty("type", type);
            clean.addProperty("target", getStringOrEmpty(option, "target"));
            clean.addProperty("enabled", getBooleanOrDefault(option, "enabled", true));
            // A blank label defaults to the upper-cased type, such as EMAIL.
            clean.addProperty("label", firstNonBlank(getStringOrEmpty(option, "label"), type));
            out.add(clean);
        }
        return out.toString();
    }

    /**
     * Blank, non-array or unparsable stored text yields just the default log row. Otherwise stored
     * rows are normalized again, so they follow the same rules as freshly saved ones.
     */
    private JsonArray parseNotificationOptions(final String raw) {
        if (raw == null || raw.isBlank()) {
            return JsonParser.parseString(defaultNotificationOptionsJson()).getAsJsonArray();
        }
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonArray()) {
                return JsonParser.parseString(defaultNotificationOptionsJson()).getAsJsonArray();
            }
            return JsonParser.parseString(normalizeNotificationOptions(parsed)).getAsJsonArray();
        } catch (Exception ignored) {
            return JsonParser.parseString(defaultNotificationOptionsJson()).getAsJsonArray();
        }
    }

    /**
     * Builds the same log row that normalizeNotificationOptions inserts; the two must stay
     * identical or stored and default output will differ.
     */
    private String defaultNotificationOptionsJson() {
        JsonArray out = new JsonArray();
        JsonObject defaultLogOption = new JsonObject();
        defaultLogOption.addProperty("id", "default-log");
        defaultLogOption.addProperty("type", "LOG");
        defaultLogOption.addProperty("target", "");
        defaultLogOption.addProperty("enabled", true);
        defaultLogOption.addProperty("label", "Warning in Logs");
        out.add(defaultLogOption);
        return out.toString();
    }

    /**
     * Keeps EMAIL, WEBSOCKET, WEBHOOK, FTP, FILE and LOG rows, and unlike notifications adds no
     * default row. Every kept row gets every schedule field, with defaults where the input is
     * missing or invalid.
     */
    private String normalizeReportDeliveryOptions(final JsonElement raw) {
        JsonArray arr = raw != null && raw.isJsonArray() ? raw.getAsJsonArray() : new JsonArray();
        JsonArray out = new JsonArray();

        for (JsonElement item : arr) {
            if (item == null || !item.isJsonObject()) {
                continue;
            }
            JsonObject option = item.getAsJsonObject();
            String type = normalizeType(getStringOrEmpty(option, "type"));
            if (!"EMAIL".equals(type) && !"WEBSOCKET".equals(type) && !"WEBHOOK".equals(type) && !"FTP".equals(type)
                    && !"FILE".equals(type) && !"LOG".equals(type)) {
                continue;
            }

            JsonObject clean = new JsonObject();
            // The counter counts only rows kept so far, so the first kept row without an id
            // becomes report-opt-0.
            clean.addProperty("id", firstNonBlank(getStringOrEmpty(option, "id"), "report-opt-" + out.size()));
            clean.addProperty("type", type);
            clean.addProperty("target", getStringOrEmpty(option, "target"));
            clean.addProperty("enabled", getBooleanOrDefault(option, "enabled", true));
            clean.addProperty("label", firstNonBlank(getStringOrEmpty(option, "label"), type));
            clean.addProperty("scheduleEnabled", getBooleanOrDefault(option, "scheduleEnabled", false));
            clean.addProperty("scheduleMode", sanitizeScheduleMode(getStringOrEmpty(option, "scheduleMode"), "interval"));
            clean.addProperty("intervalValue", sanitizeRetentionValue(getStringOrEmpty(option, "intervalValue"), "1"));
            clean.addProperty("intervalUnit", sanitizeScheduleUnit(getStringOrEmpty(option, "intervalUnit"), "day"));
            clean.addProperty("scheduleTime", sanitizeTime(getStringOrEmpty(option, "scheduleTime"), "08:00"));
            clean.addProperty("scheduleDayOfWeek", sanitizeDayOfWeek(getStringOrEmpty(option, "scheduleDayOfWeek"), "1"));
            clean.addProperty("scheduleDayOfMonth", sanitizeDayOfMonth(getStringOrEmpty(option, "scheduleDayOfMonth"), "1"));
            // The timezone is only trimmed, not checked against known zones. A blank value takes
            // the gateway's default zone id at the time of saving.
            clean.addProperty("scheduleTimezone", trimOrDefault(getStringOrEmpty(option, "scheduleTimezone"), ZoneId.systemDefault().getId()));
            clean.addProperty("reportType", sanitizeReportType(getStringOrEmpty(option, "reportType"), "sessions"));
            // The format is forced into the set allowed for the row's type; see
            // resolveReportFormat.
            clean.addProperty("reportFormat", resolveReportFormat(type, getStringOrEmpty(option, "reportFormat")));
            clean.addProperty("reportLimit", sanitizeReportLimit(getStringOrEmpty(option, "reportLimit"), "200"));
            // Keeps the last-sent time the client sends back. JSON numbers work because
            // getAsString renders them as text, and negative or non-numeric values become "0".
            clean.addProperty("lastSentAt", sanitizeLongValue(getStringOrEmpty(option, "lastSentAt"), "0"));
            out.add(clean);
        }
        return out.toString();
    }

    /**
     * Mirrors parseNotificationOptions, but every fallback is an empty array rather than a default
     * row.
     */
    private JsonArray parseReportDeliveryOptions(final String raw) {
        if (raw == null || raw.isBlank()) {
            return JsonParser.parseString(emptyJsonArrayText()).getAsJsonArray();
        }
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonArray()) {
                return JsonParser.parseString(emptyJsonArrayText()).getAsJsonArray();
            }
            return JsonParser.parseString(normalizeReportDeliveryOptions(parsed)).getAsJsonArray();
        } catch (Exception ignored) {
            return JsonParser.parseString(emptyJsonArrayText()).getAsJsonArray();
        }
    }

    private String emptyJsonArrayText() {
        return "[]";
    }

    /**
     * Null-safe for the object, the key, a missing key and a JSON null. A nested object or array
     * still makes Gson's getAsString throw, and that propagates to the caller.
     */
    private String getStringOrEmpty(final JsonObject json, final String key) {
        if (json == null || key == null || !json.has(key) || json.get(key).isJsonNull()) {
            return "";
        }
        return json.get(key).getAsString();
    }

    /**
     * Gson reads a string primitive with Boolean.parseBoolean, so "true" in any case gives true
     * and any other string or number gives false, not the fallback. Objects, arrays and nulls give
     * the fallback.
     */
    private boolean getBooleanOrDefault(final JsonObject json, final String key, final boolean fallback) {
        try {
            if (json == null || key == null || !json.has(key) || json.get(key).isJsonNull()) {
                return fallback;
            }
            return json.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private String normalizeType(final String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the value untrimmed when it has any non-space character.
     */
    private String firstNonBlank(final String value, final String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Defaults to 100 and clamps into 1..500. Example: "0" gives 1, "9999" gives 500, and "abc" or
     * a value beyond int range fails to parse and gives 100.
     */
    private int parseOverviewLimit(final String raw) {
        if (raw == null || raw.isBlank()) {
            return 100;
        }
        try {
            return Math.max(1, Math.min(Integer.parseInt(raw), 500));
        } catch (Exception ignored) {
            return 100;
        }
    }

    /**
     * Unlike getStringOrEmpty, the object must be non-null. Never returns null, which lets callers
     * such as normalizeCsv call methods on the result directly.
     */
    private String getStringField(final JsonObject json, final String key) {
        JsonElement value = json.get(key);
        return (value == null || value.isJsonNull()) ? "" : value.getAsString();
    }

    /**
     * Trims entries, drops blanks and removes exact duplicates while keeping first-seen order.
     * Matching is case-sensitive, so " a, b,,a ,A" gives "a,b,A".
     */
    private String normalizeCsv(final String raw) {
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .collect(Collectors.joining(","));
    }

    /**
     * Zero is allowed; negative, blank and non-integer input give the fallback. Re-formatting
     * drops signs and leading zeros, so " +007" gives "7". Also used for report interval values.
     */
    private String sanitizeRetentionValue(final String raw, final String fallback) {
        try {
            int value = Integer.parseInt(raw.trim());
            if (value < 0) {
                return fallback;
            }
            return Integer.toString(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as sanitizeRetentionValue, but over the long range, which holds epoch-millisecond
     * times.
     */
    private String sanitizeLongValue(final String raw, final String fallback) {
        try {
            long value = Long.parseLong(raw.trim());
            if (value < 0L) {
                return fallback;
            }
            return Long.toString(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Zero is kept and not replaced; the send-now schema documents 0 as "no limit".
     */
    private String sanitizeReportLimit(final String raw, final String fallback) {
        try {
            int value = Integer.parseInt(raw.trim());
            if (value < 0) {
                return fallback;
            }
            return Integer.toString(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only "true" or "false" after trimming and lower-casing are kept. Example: "TRUE " gives
     * "true", while "1" or "yes" give the fallback.
     */
    private String sanitizeBoolean(final String raw, final String fallback) {
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(value) || "false".equals(value)) {
            return value;
        }
        return fallback;
    }

    private String sanitizeScheduleMode(final String raw, final String fallback) {
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "interval":
            case "daily":
            case "weekly":
            case "monthly":
                return value;
            default:
                return fallback;
        }
    }

    /**
     * Requires exactly two digits on each side of a 24-hour time. Example: "8:00" fails the
     * pattern, "24:00" fails the range check, and "23:59" passes.
     */
    private String sanitizeTime(final String raw, final String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String value = raw.trim();
        if (!value.matches("^\\d{2}:\\d{2}$")) {
            return fallback;
        }
        try {
            int hour = Integer.parseInt(value.substring(0, 2));
            int minute = Integer.parseInt(value.substring(3, 5));
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return fallback;
            }
            return value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Accepts 1 through 7; which weekday each number means is decided by the consumer of the
     * stored value, not here.
     */
    private String sanitizeDayOfWeek(final String raw, final String fallback) {
        try {
            int value = Integer.parseInt((raw == null ? "" : raw).trim());
            if (value < 1 || value > 7) {
                return fallback;
            }
            return Integer.toString(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only the range 1..31 is checked, so 31 is accepted here even though some months are shorter.
     */
    private String sanitizeDayOfMonth(final String raw, final String fallback) {
        try {
            int value = Integer.parseInt((raw == null ? "" : raw).trim());
            if (value < 1 || value > 31) {
                return fallback;
            }
            return Integer.toString(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private String trimOrDefault(final String raw, final String fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        return raw.trim();
    }

    /**
     * The first entry of each list is the default. Example: EMAIL with "json" gives PDF, WEBHOOK
     * with "pdf" gives CSV, and FILE, LOG or an unknown type always give CSV.
     */
    private String resolveReportFormat(final String type, final String raw) {
        String normalizedType = normalizeType(type);
        String normalizedFormat = normalizeType(raw);
        List<String> allowed;
        switch (normalizedType) {
            case "EMAIL":
                allowed = Arrays.asList("PDF", "CSV");
                break;
            case "WEBSOCKET":
            case "WEBHOOK":
                allowed = Arrays.asList("CSV", "JSON");
                break;
            case "FTP":
                allowed = Arrays.asList("CSV", "PDF");
                break;
            case "LOG":
            case "FILE":
            default:
                allowed = Arrays.asList("CSV");
                break;
        }
        return allowed.contains(normalizedFormat) ? normalizedFormat : allowed.get(0);
    }

    /**
     * Retention units only. sanitizeScheduleUnit adds minute and hour for report schedules.
     */
    private String sanitizeIntervalUnit(final String raw, final String fallback) {
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "day":
            case "week":
            case "month":
            case "year":
                return value;
            default:
                return fallback;
        }
    }

    private String sanitizeScheduleUnit(final String raw, final String fallback) {
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "minute":
            case "hour":
            case "day":
            case "week":
            case "month":
            case "year":
                return value;
            default:
                return fallback;
        }
    }

    private String sanitizeReportType(final String raw, final String fallback) {
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "sessions":
            case "resource_modifications":
            case "user_access":
            case "all_activity":
                return value;
            default:
                return fallback;
        }
    }

    private String sanitizeEnforcementMode(final String raw, final String fallback) {
        if (raw == null) {
            return fallback;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "notify_only":
            case "terminate_sessions":
            case "remove_roles":
            case "remove_roles_and_terminate":
                return value;
            default:
                return fallback;
        }
    }

    /**
     * Used only for the OpenAPI description and not checked against requests. Flags are documented
     * as strings, but JSON booleans also work because getAsString renders them as "true" or
     * "false".
     */
    private static JsonObject settingsSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject p = new JsonObject();
        p.add("eligibleUsers", schemaString("CSV usernames eligible for elevated access"));
        p.add("privilegedRoles", schemaString("CSV role names considered privileged"));
        p.add("notificationOptions", schemaArray("Notification delivery options"));
        p.add("privilegeEscalationEnforcementMode", schemaString("notify_only, terminate_sessions, remove_roles, remove_roles_and_terminate"));
        p.add("retentionValue", schemaString("Retention numeric value"));
        p.add("retentionUnit", schemaString("Retention unit: day, week, month, year"));
        p.add("pruningEnabled", schemaString("String boolean: true or false"));
        p.add("pruningExportZipEnabled", schemaString("String boolean: true or false"));
        p.add("pruningExportZipPassword", schemaString("Password used to encrypt pre-prune ZIP exports"));
        p.add("anonymizePii", schemaString("String boolean: true or false"));
        schema.add("properties", p);
        return schema;
    }

    private static JsonObject settingsExample() {
        JsonObject example = new JsonObject();
        example.addProperty("eligibleUsers", "admin,security.lead");
        example.addProperty("privilegedRoles", "Administrator,SecurityAdmin");
        example.addProperty("privilegeEscalationEnforcementMode", "notify_only");
        JsonArray notifications = new JsonArray();
        JsonObject notification = new JsonObject();
        notification.addProperty("id", "opt-1");
        notification.addProperty("type", "EMAIL");
        notification.addProperty("target", "profile:SecurityOps");
        notification.addProperty("enabled", true);
        notification.addProperty("label", "Security Email");
        notifications.add(notification);
        example.add("notificationOptions", notifications);
        example.addProperty("retentionValue", "1");
        example.addProperty("retentionUnit", "year");
        example.addProperty("pruningEnabled", "false");
        example.addProperty("pruningExportZipEnabled", "false");
        example.addProperty("pruningExportZipPassword", "");
        example.addProperty("anonymizePii", "false");
        return example;
    }

    /**
     * Documents the request handled by handleChangePassword; when autoGenerate is true,
     * newPassword is ignored.
     */
    private static JsonObject passwordRotationSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject p = new JsonObject();
        p.add("autoGenerate", schemaBoolean("Generate a strong password automatically"));
        p.add("newPassword", schemaString("Explicit new database password when autoGenerate is false"));
        schema.add("properties", p);
        return schema;
    }

    private static JsonObject passwordRotationExample() {
        JsonObject out = new JsonObject();
        out.addProperty("autoGenerate", false);
        out.addProperty("newPassword", "N7!yP4#kQ2@xL9mT");
        return out;
    }

    /**
     * reportsEnabled is documented as boolean. The handler accepts a JSON boolean or the strings
     * "true" and "false".
     */
    private static JsonObject reportingSettingsSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject p = new JsonObject();
        p.add("reportsEnabled", schemaBoolean("Master switch for scheduled reports"));
        p.add("reportsIntervalValue", schemaString("Default report interval numeric value"));
        p.add("reportsIntervalUnit", schemaString("Default interval unit"));
        p.add("reportsType", schemaString("Default report type"));
        p.add("reportDeliveryOptions", schemaArray("Delivery rows used by report builder"));
        schema.add("properties", p);
        return schema;
    }

    private static JsonObject reportingSettingsExample() {
        JsonObject out = new JsonObject();
        out.addProperty("reportsEnabled", true);
        out.addProperty("reportsIntervalValue", "1");
        out.addProperty("reportsIntervalUnit", "day");
        out.addProperty("reportsType", "sessions");
        JsonArray options = new JsonArray();
        JsonObject option = new JsonObject();
        option.addProperty("id", "report-opt-1");
        option.addProperty("type", "WEBHOOK");
        option.addProperty("target", "https://example.com/hooks/security-auditor");
        option.addProperty("enabled", true);
        option.addProperty("label", "SIEM webhook");
        option.addProperty("scheduleEnabled", true);
        option.addProperty("intervalValue", "1");
        option.addProperty("intervalUnit", "day");
        option.addProperty("reportType", "all_activity");
        options.add(option);
        out.add("reportDeliveryOptions", options);
        return out;
    }

    /**
     * The documented delivery types are a subset: normalization also accepts FILE and LOG rows.
     */
    private static JsonObject sendNowSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject p = new JsonObject();
        p.add("reportType", schemaString("Type to export: sessions, resource_modifications, user_access, all_activity"));
        p.add("deliveryType", schemaString("Destination type: EMAIL, WEBSOCKET, WEBHOOK, FTP"));
        p.add("target", schemaString("Endpoint/profile/target for the selected delivery type"));
        p.add("label", schemaString("Optional label used for display/logging"));
        p.add("reportLimit", schemaString("Per-report row limit. Use 0 for no limit."));
        schema.add("properties", p);
        return schema;
    }

    private static JsonObject sendNowExample() {
        JsonObject out = new JsonObject();
        out.addProperty("reportType", "all_activity");
        out.addProperty("deliveryType", "WEBHOOK");
        out.addProperty("target", "https://example.com/hooks/security-audit-now");
        out.addProperty("label", "Manual send");
        out.addProperty("reportLimit", "200");
        return out;
    }

    private static JsonObject schemaString(final String description) {
        JsonObject value = new JsonObject();
        value.addProperty("type", "string");
        value.addProperty("description", description);
        return value;
    }

    private static JsonObject schemaBoolean(final String description) {
        JsonObject value = new JsonObject();
        value.addProperty("type", "boolean");
        value.addProperty("description", description);
        return value;
    }

    /**
     * Array items are typed only as object, with no property list, so the documentation does not
     * describe row fields.
     */
    private static JsonObject schemaArray(final String description) {
        JsonObject value = new JsonObject();
        value.addProperty("type", "array");
        value.addProperty("description", description);
        JsonObject items = new JsonObject();
        items.addProperty("type", "object");
        value.add("items", items);
        return value;
    }

    /**
     * Only the value's length is logged, never the value itself, so stored secrets such as the ZIP
     * password do not appear in debug output.
     */
    private void persistSetting(final String traceId, final String key, final String value) throws Exception {
        logger.debug("[{}] Persisting key='{}' valueLength={}", traceId, key, value != null ? value.length() : 0);
        settingsStore.setSetting(key, value);
        logger.debug("[{}] Persisted key='{}' successfully.", traceId, key);
    }

    /**
     * Counts the non-blank CSV entries for logging.
     */
    private int countCsvEntries(final String csvList) {
        if (csvList == null || csvList.isBlank()) {
            return 0;
        }
        return (int) Arrays.stream(csvList.split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .count();
    }

    /**
     * Tries sources in order: the bundled properties file, the module manager, the package's
     * implementation version, then two pom.properties resources, and finally "N/A". It runs on
     * every call, so each response reads these resources again.
     */
    private String resolveModuleVersion() {
        String fromFile = readVersionPropertiesFile();
        if (!fromFile.isBlank()) {
            return fromFile;
        }

        try {
            if (gatewayContext != null && gatewayContext.getModuleManager() != null) {
                // Looks the module up by its id. Version getters are then reached by reflection,
                // so a missing method yields blank and the next source is tried.
                GatewayModule module = gatewayContext.getModuleManager().getModule("com.zentevo.SecurityAuditor");
                if (module != null) {
                    String version = invokeStringGetter(module, "getVersion");
                    if (!version.isBlank()) {
                        return version;
                    }
                    Object moduleInfo = invokeGetter(module, "getModuleInfo");
                    if (moduleInfo != null) {
                        String nested = invokeStringGetter(moduleInfo, "getVersion");
                        if (!nested.isBlank()) {
                            return nested;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Fallback to package/pom metadata below.
        }

        Package pkg = SecurityAuditorRoutes.class.getPackage();
        String implVersion = pkg != null ? pkg.getImplementationVersion() : null;
        if (implVersion != null && !implVersion.isBlank()) {
            return implVersion;
        }

        String gatewayPomVersion = readPomVersion("META-INF/maven/com.zentevo.securityauditor/SecurityAuditor-gateway/pom.properties");
        if (!gatewayPomVersion.isBlank()) {
            return gatewayPomVersion;
        }

        String modulePomVersion = readPomVersion("META-INF/maven/com.zentevo.securityauditor/SecurityAuditor/pom.properties");
        if (!modulePomVersion.isBlank()) {
            return modulePomVersion;
        }

        return "N/A";
    }

    /**
     * Reads module.version from a classpath resource. A missing resource, missing key or read
     * error gives "", which moves resolution on to the next source.
     */
    private String readVersionPropertiesFile() {
        try {
            try (InputStream in = SecurityAuditorRoutes.class.getClassLoader().getResourceAsStream("securityauditor-version.properties")) {
                if (in == null) {
                    return "";
                }
                Properties p = new Properties();
                p.load(in);
                String value = p.getProperty("module.version");
                return value == null ? "" : value.trim();
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Same pattern as readVersionPropertiesFile, but it reads the standard version key of a Maven
     * pom.properties resource.
     */
    private String readPomVersion(final String resourcePath) {
        try {
            try (InputStream in = SecurityAuditorRoutes.class.getClassLoader().getResourceAsStream(resourcePath)) {
                if (in == null) {
                    return "";
                }
                Properties p = new Properties();
                p.load(in);
                String value = p.getProperty("version");
                return value == null ? "" : value.trim();
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Finds only public no-argument methods with the exact name, through getMethod. The result is
     * converted with String.valueOf and trimmed, and any failure, including a missing method,
     * gives "".
     */
    private String invokeStringGetter(final Object target, final String methodName) {
        try {
            if (target == null || methodName == null || methodName.isBlank()) {
                return "";
            }
            Object value = target.getClass().getMethod(methodName).invoke(target);
            return value == null ? "" : String.valueOf(value).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Like invokeStringGetter but returns the raw object, with null on any failure, so callers can
     * chain further getters on it.
     */
    private Object invokeGetter(final Object target, final String methodName) {
        try {
            if (target == null || methodName == null || methodName.isBlank()) {
                return null;
            }
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }
}
