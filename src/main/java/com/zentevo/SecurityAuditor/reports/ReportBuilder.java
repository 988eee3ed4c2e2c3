/*
 * Turns stored audit records into a titled report and hands it to ReportDelivery. send normalizes
 * the report type, reads a row limit from the first destination object, and calls buildReport.
 * buildReport picks a column list and a repository query for the type, then pseudonymizes and
 * masks personal fields when the settings flag is on. It projects each row map onto that column
 * order and adds summary lines with a short preview. The all_activity type merges sessions,
 * resource changes and user profiles into one shared record shape.
 */
package com.zentevo.SecurityAuditor.reports;

import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.zentevo.SecurityAuditor.audit.UsernamePseudonymizer;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public class ReportBuilder {
    private final AuditRepository auditStore;
    private final SettingsManager settings;
    private final ReportDelivery sender;
    private final UsernamePseudonymizer pseudonymizer;
    private final Logger logger;

    public ReportBuilder(AuditRepository auditStore, SettingsManager settings, ReportDelivery sender, UsernamePseudonymizer pseudonymizer, Logger logger) {
        this.auditStore = auditStore;
        this.settings = settings;
        this.sender = sender;
        this.pseudonymizer = pseudonymizer;
        this.logger = logger;
    }

    /**
     * Builds and sends a report for the requested type and configured destinations.
     */
    public void send(String reportType, String destinationsJson) throws Exception {
        // Normalizing first means an unknown type falls back to sessions for both the build and
        // the type label passed to deliver.
        String normalizedType = normalizeReportType(reportType);
        // Only the first destination's reportLimit sets the limit, and the one result is used for
        // every destination in the array.
        int reportLimit = parseReportLimit(destinationsJson);
        ReportContent content = buildReport(normalizedType, reportLimit);
        // The destinations JSON goes to deliver exactly as received, so routing is decided there,
        // not here.
        sender.deliver(destinationsJson, normalizedType, content.title, content.lines, content.columns, content.rows);
    }

    /**
     * Matching ignores case and surrounding whitespace, so " User_Access " becomes "user_access".
     * Null, blank or unrecognised values all become "sessions". The method is public so the
     * scheduler can normalize a type before calling send.
     */
    public String normalizeReportType(String reportType) {
        String value = reportType == null ? "" : reportType.trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "sessions":
            case "resource_modifications":
            case "user_access":
            case "all_activity":
                return value;
            default:
                return "sessions";
        }
    }

    private ReportContent buildReport(String reportType, int limit) throws Exception {
        String title = "SecurityAuditor Scheduled Report: " + reportType;
        List<String> lines = new ArrayList<>();
        List<String> columns;
        List<Map<String, Object>> sourceRows;
        // Read once per build, so one report is either fully anonymized or not at all.
        boolean anonymize = isPiiAnonymized();

        switch (reportType) {
            case "sessions":
                columns = Arrays.asList(
                    "eventTime",
                    "actor",
                    "action",
                    "scope",
                    "systemType",
                    "project",
                    "remoteAddr",
                    "sessionId");
                sourceRows = auditStore.listSessions(limit);
                break;
            case "resource_modifications":
                columns = Arrays.asList(
                    "eventTime",
                    "actor",
                    "action",
                    "project",
                    "resourcePath",
                    "resourceType");
                sourceRows = auditStore.listResourceChanges(limit);
                break;
            case "user_access":
                columns = Arrays.asList(
                    "username",
                    "sourceType",
                    "userSource",
                    "providerType",
                    "firstLoginAt",
                    "lastLoginAt",
                    "loginCount",
                    "ips");
                sourceRows = auditStore.listUserProfiles(limit);
                break;
            case "all_activity":
                columns = Arrays.asList(
                    "recordType",
                    "eventTime",
                    "actor",
                    "action",
                    "project",
                    "scope",
                    "systemType",
                    "resourcePath",
                    "username",
                    "sourceType",
                    "firstLoginAt",
                    "lastLoginAt",
                    "loginCount",
                    "remoteAddr");
                // The limit is passed to each of the three source queries separately rather than
                // applied to the merged list.
                sourceRows = collectRows(limit);
                break;
            // Only reached if a type bypasses normalizeReportType; it repeats the sessions case.
            default:
                columns = Arrays.asList(
                    "eventTime",
                    "actor",
                    "action",
                    "scope",
                    "systemType",
                    "project",
                    "remoteAddr",
                    "sessionId");
                sourceRows = auditStore.listSessions(limit);
                break;
        }
        
        // Anonymizing before projection and preview means both the table and the preview lines
        // show masked values. When the flag is on, anonymizeRows works on copies, so the maps
        // returned by the repository are left as they were.
        sourceRows = anonymizeRows(sourceRows, anonymize);
        List<List<Object>> rows = projectRows(sourceRows, columns);

        lines.add("Report type: " + reportType);
        lines.add("Rows: " + rows.size());
        // The preview reads the row maps rather than the projected lists: at most 10 rows and the
        // first four columns of each.
        appendPreview(lines, sourceRows, columns, 10);
        // Added after the preview, which writes nothing when there are no rows.
        if (rows.isEmpty()) {
            lines.add("No rows available for selected report type.");
        }

        return new ReportContent(title, lines, columns, rows);
    }

    /**
     * Builds one uniform record per source row, in the order sessions, then resource changes, then
     * user profiles. Values pass through cellText, so numbers such as loginCount become text and
     * missing fields become "".
     */
    private List<Map<String, Object>> collectRows(int limit) throws Exception {
        List<Map<String, Object>> combined = new ArrayList<>();
        List<Map<String, Object>> sessions = auditStore.listSessions(limit);
        for (Map<String, Object> row : sessions) {
            combined.add(newRecord(
                "SESSION",
                cellText(row, "eventTime"),
                cellText(row, "actor"),
                cellText(row, "action"),
                cellText(row, "project"),
                cellText(row, "scope"),
                cellText(row, "systemType"),
                "",
                "",
                "",
                "",
                "",
                "",
                cellText(row, "remoteAddr")));
        }

        List<Map<String, Object>> resources = auditStore.listResourceChanges(limit);
        for (Map<String, Object> row : resources) {
            combined.add(newRecord(
                "RESOURCE",
                cellText(row, "eventTime"),
                cellText(row, "actor"),
                cellText(row, "action"),
                cellText(row, "project"),
                "",
                "",
                cellText(row, "resourcePath"),
                "",
                "",
                "",
                "",
                "",
                ""));
        }

        // A user profile becomes one summary record: lastLoginAt is used as the event time, the
        // username fills both actor and username, and the action is the fixed text
        // "login_summary".
        List<Map<String, Object>> users = auditStore.listUserProfiles(limit);
        for (Map<String, Object> row : users) {
            combined.add(newRecord(
                "USER_ACCESS",
                cellText(row, "lastLoginAt"),
                cellText(row, "username"),
                "login_summary",
                "",
                "",
                "",
                "",
                cellText(row, "username"),
                cellText(row, "sourceType"),
                cellText(row, "firstLoginAt"),
                cellText(row, "lastLoginAt"),
                cellText(row, "loginCount"),
                ""));
        }

        return combined;
    }

    /**
     * A LinkedHashMap keeps keys in the same order as the all_activity column list. All fourteen
     * keys are always present, so anonymizeRows' containsKey checks find actor, username and
     * remoteAddr even when their values are empty.
     */
    private Map<String, Object> newRecord(
        String recordType,
        String eventTime,
        String actor,
        String action,
        String project,
        String scope,
        String systemType,
        String resourcePath,
        String username,
        String sourceType,
        String firstLoginAt,
        String lastLoginAt,
        String loginCount,
        String remoteAddr) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("recordType", recordType);
        row.put("eventTime", eventTime);
        row.put("actor", actor);
        row.put("action", action);
        row.put("project", project);
        row.put("scope", scope);
        row.put("systemType", systemType);
        row.put("resourcePath", resourcePath);
        row.put("username", username);
        row.put("sourceType", sourceType);
        row.put("firstLoginAt", firstLoginAt);
        row.put("lastLoginAt", lastLoginAt);
        row.put("loginCount", loginCount);
        row.put("remoteAddr", remoteAddr);
        return row;
    }

    /**
     * Produces one value list per row in column order. Absent keys and null rows yield "". For
     * example, columns [eventTime, actor] and row {actor: "op1"} give ["", "op1"].
     */
    private List<List<Object>> projectRows(List<Map<String, Object>> sourceRows, List<String> columns) {
        List<List<Object>> out = new ArrayList<>();
        for (Map<String, Object> row : sourceRows) {
            List<Object> values = new ArrayList<>();
            for (String column : columns) {
                values.add(toCellValue(row == null ? null : row.get(column)));
            }
            out.add(values);
        }
        return out;
    }

    private void appendPreview(List<String> lines, List<Map<String, Object>> rows, List<String> columns, int maxRows) {
        // A negative maxRows previews nothing, and fewer rows than maxRows previews them all.
        int max = Math.min(rows.size(), Math.max(0, maxRows));
        for (int i = 0; i < max; i++) {
            Map<String, Object> row = rows.get(i);
            StringBuilder line = new StringBuilder();
            // For sessions this gives lines such as "eventTime=..., actor=..., action=...,
            // scope=...".
            int cols = Math.min(columns.size(), 4);
            for (int c = 0; c < cols; c++) {
                String key = columns.get(c);
                if (c > 0) {
                    line.append(", ");
                }
                line.append(key).append("=").append(cellText(row, key));
            }
            lines.add(line.toString());
        }
    }

    /**
     * Numbers and booleans keep their type for delivery. Every other value, including lists such
     * as ips, is turned into its String.valueOf text.
     */
    private Object toCellValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return String.valueOf(value);
    }

    /**
     * A null row or null value reads as "", so callers never receive null.
     */
    private String cellText(Map<String, Object> row, String key) {
        Object value = row == null ? null : row.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Reads reportLimit from the first array element, taking a number or a numeric string via
     * getAsString and trim. Zero is accepted. A non-array, an empty array, a missing or null
     * field, a negative value, or text that does not parse as an int all give 200. For example,
     * [{"reportLimit":" 50 "}] gives 50, and [{"reportLimit":-5}] gives 200.
     */
    private int parseReportLimit(String destinationsJson) {
        int defaultLimit = 200;
        try {
            JsonElement parsed = JsonParser.parseString(destinationsJson);
            if (parsed == null || !parsed.isJsonArray()) {
                return defaultLimit;
            }
            JsonArray array = parsed.getAsJsonArray();
            if (array.size() == 0 || !array.get(0).isJsonObject()) {
                return defaultLimit;
            }
            JsonObject first = array.get(0).getAsJsonObject();
            if (!first.has("reportLimit") || first.get("reportLimit").isJsonNull()) {
                return defaultLimit;
            }
            int value = Integer.parseInt(first.get("reportLimit").getAsString().trim());
            return value >= 0 ? value : defaultLimit;
        } catch (Exception ignored) {
            return defaultLimit;
        }
    }

    private boolean isPiiAnonymized() {
        try {
            Map<String, String> snapshot = settings.getSettings();
            // Only the text "true", in any case, turns anonymization on; a missing key reads as
            // off.
            return "true".equalsIgnoreCase(snapshot.get("gdpr.anonymizePii"));
        } catch (Exception ignored) {
            // Settings that cannot be read count as on, so no raw personal data leaves in a report.
            return true;
        }
    }

    /**
     * When off, the same list is returned untouched. When on, each row becomes a new LinkedHashMap
     * holding the same values, and a null row becomes an empty map. Each helper below changes only
     * keys already present in the row.
     */
    private List<Map<String, Object>> anonymizeRows(List<Map<String, Object>> rows, boolean anonymize) {
        if (!anonymize || rows == null) {
            return rows;
        }

        List<Map<String, Object>> anonymized = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> copy = new LinkedHashMap<>();
            if (row != null) {
                copy.putAll(row);
            }
            
            pseudonymizeField(copy, "actor");
            pseudonymizeField(copy, "username");
            // Addresses get a fixed mask rather than a pseudonym, and any ips value is replaced by
            // an empty list.
            maskIpField(copy, "remoteAddr");
            maskIpField(copy, "lastRemoteAddr");
            clearField(copy, "ips");
            
            pseudonymizeField(copy, "firstName");
            pseudonymizeField(copy, "lastName");
            pseudonymizeField(copy, "name");
            pseudonymizeField(copy, "fullName");
            pseudonymizeField(copy, "email");
            pseudonymizeField(copy, "mail");
            pseudonymizeField(copy, "phone");
            pseudonymizeField(copy, "tel");

            anonymized.add(copy);
        }
        return anonymized;
    }

    /**
     * Absent keys and blank values are skipped. Any other value is turned into text before being
     * pseudonymized.
     */
    private void pseudonymizeField(Map<String, Object> row, String fieldName) {
        if (row == null || !row.containsKey(fieldName)) {
            return;
        }
        String value = cellText(row, fieldName);
        if (value.isBlank()) {
            return;
        }
        String masked = pseudonymize(value);
        row.put(fieldName, masked);
    }

    private void maskIpField(Map<String, Object> row, String fieldName) {
        if (row == null || !row.containsKey(fieldName)) {
            return;
        }
        String value = cellText(row, fieldName);
        if (value.isBlank()) {
            return;
        }
        // The same mask is written whatever the address looks like, IPv4 or not.
        row.put(fieldName, "***.***.***.***");
    }

    private void clearField(Map<String, Object> row, String fieldName) {
        if (row == null || !row.containsKey(fieldName)) {
            return;
        }
        // A present key is replaced even when its value is null; absent keys are not added.
        row.put(fieldName, new ArrayList<String>());
    }

    /**
     * Resolution order is: blank values are returned unchanged; "system", "unknown" and
     * "unauthenticated" are kept, matched after trimming and ignoring case; then a non-blank
     * pseudonym stored in the repository; then the live pseudonymizer; and finally "user_redacted"
     * when no pseudonymizer was supplied. The repository lookup uses the untrimmed value.
     */
    private String pseudonymize(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        String lower = value.trim().toLowerCase(Locale.ROOT);
        if ("system".equals(lower) || "unknown".equals(lower) || "unauthenticated".equals(lower)) {
            return value;
        }
        try {
            String mapped = auditStore.lookupPseudonym(value);
            if (mapped != null && !mapped.isBlank()) {
                return mapped;
            }
        } catch (Exception ex) {
            // fall back to live pseudonymization
        }
        if (pseudonymizer != null) {
            return pseudonymizer.pseudonymize(value);
        }
        return "user_redacted";
    }

    /**
     * Immutable holder that carries the four built parts from buildReport to deliver.
     */
    private static class ReportContent {
        final String title;
        final List<String> lines;
        final List<String> columns;
        final List<List<Object>> rows;

        private ReportContent(String title, List<String> lines, List<String> columns, List<List<Object>> rows) {
            this.title = title;
            this.lines = lines;
            this.columns = columns;
            this.rows = rows;
        }
    }
}
