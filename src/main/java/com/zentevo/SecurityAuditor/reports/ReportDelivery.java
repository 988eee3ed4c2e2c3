/*
 * Sends one report to a configurable list of destinations. A JSON array of targets is parsed into
 * DeliveryTarget entries, the report's columns and rows are turned once into a JSON payload, and
 * each enabled target is then handled by its type's sender: email, WebSocket text frame, HTTP
 * POST, FTP upload or a log line. A failure at one target is logged and the loop moves on. A
 * missing, malformed or empty target list falls back to a single LOG target. Email goes through
 * reflection on the gateway mail API, and URL targets pass through redactTarget before they are
 * logged.
 */
package com.zentevo.SecurityAuditor.reports;

import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.mail.EmailProfileManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

public class ReportDelivery {

    private final GatewayContext gatewayContext;
    private final Logger logger;
    /**
     * Shared by WEBHOOK posts and WEBSOCKET connections. No redirect policy is set, so it does not
     * follow redirects.
     */
    private final HttpClient httpClient;

    public ReportDelivery(GatewayContext gatewayContext, Logger logger) {
        this.gatewayContext = gatewayContext;
        this.logger = logger;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();
    }

    /**
     * Targets run in the order of the JSON array and share one payload object. EMAIL uses summary,
     * messages and the row count directly, so columns reach only the JSON senders and messages
     * reach only EMAIL.
     */
    public void deliver(String targetsJson, String reportType, String summary, List<String> messages, List<String> columns, List<List<Object>> rows) {
        List<DeliveryTarget> targets = parseTargets(targetsJson);
        JsonObject payload = buildPayload(reportType, summary, messages, columns, rows);

        for (DeliveryTarget target : targets) {
            if (!target.enabled) {
                continue;
            }

            try {
                // type is only ever set to one of the five upper-case names, by parseTargets or
                // createLogTarget, so the default branch is reached only by LOG.
                switch (target.type) {
                    case "EMAIL":
                        deliverEmail(target, summary, messages, rows);
                        break;
                    case "WEBSOCKET":
                        deliverWebSocket(target, payload);
                        break;
                    case "WEBHOOK":
                        deliverWebhook(target, payload);
                        break;
                    case "FTP":
                        deliverFtp(target, payload);
                        break;
                    case "LOG":
                    default:
                        logger.info("Report delivery [{}] type={} rows={} summary={}",
                            target.label,
                            target.type,
                            rows != null ? rows.size() : 0,
                            summary);
                        break;
                }
            } catch (Exception e) {
                // Catching per target keeps one failed send from stopping the rest. The target has
                // its credentials stripped before logging, and passing the exception last makes
                // the logger print its stack trace.
                logger.error("Failed report delivery type={} target={}", target.type, redactTarget(target.target), e);
            }
        }
    }

    /**
     * Example: columns ["user", null] with rows [[5, null, true], null] give columns ["user", ""]
     * and rows [[5, "", true], []] with rowCount 2. A null row still adds an empty array, so row
     * positions match rowCount.
     */
    private JsonObject buildPayload(String reportType, String summary, List<String> messages, List<String> columns, List<List<Object>> rows) {
        JsonObject payload = new JsonObject();
        payload.addProperty("module", "SecurityAuditor");
        payload.addProperty("category", "REPORT_BUILDER");
        payload.addProperty("reportType", reportType);
        payload.addProperty("summary", summary);
        // Milliseconds since the epoch, taken once at build time, so every target receives the
        // same value.
        payload.addProperty("timestamp", System.currentTimeMillis());
        payload.addProperty("rowCount", rows != null ? rows.size() : 0);

        JsonObject dataset = new JsonObject();
        JsonArray outColumns = new JsonArray();
        if (columns != null) {
            for (String column : columns) {
                outColumns.add(column == null ? "" : column);
            }
        }
        dataset.add("columns", outColumns);

        JsonArray outRows = new JsonArray();
        if (rows != null) {
            for (List<Object> row : rows) {
                JsonArray out = new JsonArray();
                if (row != null) {
                    for (Object cell : row) {
                        if (cell == null) {
                            out.add("");
                        } else if (cell instanceof Number) {
                            out.add((Number) cell);
                        } else if (cell instanceof Boolean) {
                            out.add((Boolean) cell);
                        } else {
                            // Any other type, for example a date, is sent as its toString text.
                            out.add(String.valueOf(cell));
                        }
                    }
                }
                outRows.add(out);
            }
        }
        dataset.add("rows", outRows);

        payload.add("dataset", dataset);
        return payload;
    }

    /**
     * Falls back to one LOG target when the input is null or blank, is not a JSON array, fails to
     * parse, or yields no usable entry. Example: [{"type":"webhook"},{"type":"sms"}] gives one
     * enabled WEBHOOK target with an empty target and label; the sms entry and any non-object
     * element are dropped.
     */
    private List<DeliveryTarget> parseTargets(String targetsJson) {
        List<DeliveryTarget> targets = new ArrayList<>();
        if (targetsJson == null || targetsJson.isBlank()) {
            targets.add(DeliveryTarget.createLogTarget());
            return targets;
        }

        try {
            JsonElement root = JsonParser.parseString(targetsJson);
            if (!root.isJsonArray()) {
                targets.add(DeliveryTarget.createLogTarget());
                return targets;
            }

            for (JsonElement element : root.getAsJsonArray()) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }

                JsonObject entry = element.getAsJsonObject();
                // Uppercasing with Locale.ROOT matches the type case-insensitively under any
                // default locale; a missing type reads as "" and is rejected below.
                String type = getString(entry, "type").toUpperCase(Locale.ROOT);
                if (!("EMAIL".equals(type) || "WEBSOCKET".equals(type) || "WEBHOOK".equals(type)
                    || "FTP".equals(type) || "LOG".equals(type))) {
                    continue;
                }

                DeliveryTarget target = new DeliveryTarget();
                target.type = type;
                target.target = getString(entry, "target");
                target.label = getString(entry, "label");
                // enabled defaults to true when the key is absent, is null, or cannot be read as a
                // boolean.
                target.enabled = getBoolean(entry, "enabled", true);
                targets.add(target);
            }
        } catch (Exception e) {
            logger.debug("Invalid report delivery options. Falling back to LOG.", e);
            targets.add(DeliveryTarget.createLogTarget());
        }

        if (targets.isEmpty()) {
            targets.add(DeliveryTarget.createLogTarget());
        }

        return targets;
    }

    /**
     * An empty or non-http(s) target only logs a warning and returns, so deliver does not count it
     * as a failure. Errors from postJson, including a non-2xx status, propagate to deliver.
     */
    private void deliverWebhook(DeliveryTarget target, JsonObject payload) throws Exception {
        if (target.target == null || target.target.isBlank()) {
            logger.warn("WEBHOOK report delivery skipped because target is empty.");
            return;
        }
        if (!isHttpUrl(target.target)) {
            logger.warn("WEBHOOK report target '{}' is invalid. Must start with http:// or https://", redactTarget(target.target));
            return;
        }
        postJson(target.target, payload);
    }

    /**
     * Opens the connection, sends the whole payload as one final text frame, then sends a normal
     * close; join blocks until the close has been sent. Incoming text is only acknowledged by
     * requesting the next message. A malformed URI or a failed handshake is rethrown as a
     * RuntimeException for deliver to log.
     */
    private void deliverWebSocket(DeliveryTarget target, JsonObject payload) {
        if (target.target == null || target.target.isBlank()) {
            logger.warn("WEBSOCKET report delivery skipped because target is empty.");
            return;
        }

        try {
            URI uri = URI.create(target.target);
            httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .buildAsync(uri, new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        webSocket.request(1);
                        return null;
                    }
                })
                .thenCompose(webSocket -> webSocket.sendText(payload.toString(), true)
                    .thenCompose(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "done")))
                .join();

            logger.info("Sent WEBSOCKET report delivery [{}] to {}", target.label, redactTarget(target.target));
        } catch (Exception e) {
            throw new RuntimeException("Failed WEBSOCKET report delivery", e);
        }
    }

    /**
     * The target names a gateway email profile and its recipients; for example, "ops:r1;r2" gives
     * profile ops and recipients r1 and r2.
     */
    private void deliverEmail(DeliveryTarget target, String summary, List<String> messages, List<List<Object>> rows) {
        if (target.target == null || target.target.isBlank()) {
            logger.warn("EMAIL report delivery skipped because target is empty.");
            return;
        }

        String[] split = splitProfileTarget(target.target);
        String profileName = split[0];
        List<String> recipients = parseRecipients(split[1]);
        // A target with no separator gives an empty profile name and is skipped here.
        if (profileName.isBlank() || recipients.isEmpty()) {
            logger.warn("EMAIL report delivery skipped due to invalid target format. Expected '<profile>:<recipient1,recipient2>'.");
            return;
        }

        try {
            EmailProfileManager emailProfileManager = gatewayContext.getEmailProfileManager();
            // getProfile is looked up by name at runtime. If the method does not exist, the
            // resulting NoSuchMethodException ends up wrapped in the RuntimeException below.
            Object profile = emailProfileManager.getClass().getMethod("getProfile", String.class)
                .invoke(emailProfileManager, profileName);
            if (profile == null) {
                logger.warn("EMAIL report delivery skipped. Email profile '{}' not found.", profileName);
                return;
            }

            StringBuilder body = new StringBuilder();
            // The body holds the summary, or a default heading when the summary is null, then the
            // row count, then each non-blank message on its own dash-prefixed line. The row data
            // is not included.
            body.append(summary == null ? "SecurityAuditor Report" : summary)
                .append(System.lineSeparator())
                .append("Rows: ")
                .append(rows != null ? rows.size() : 0);

            if (messages != null && !messages.isEmpty()) {
                body.append(System.lineSeparator()).append(System.lineSeparator()).append("Messages:");
                for (String message : messages) {
                    if (message != null && !message.isBlank()) {
                        body.append(System.lineSeparator()).append("- ").append(message);
                    }
                }
            }

            Class<?> emailMessageClass = Class.forName("com.inductiveautomation.ignition.gateway.email.EmailMessage");
            Object builder = emailMessageClass.getMethod("builder").invoke(null);
            // Each builder setter is tried through invokeQuietly, so a missing one is skipped
            // silently. "to" is tried both with the joined String and with the List, and whichever
            // signatures exist are called.
            invokeQuietly(builder, "subject", new Class<?>[]{String.class}, new Object[]{"SecurityAuditor Report: " + summary});
            invokeQuietly(builder, "body", new Class<?>[]{String.class}, new Object[]{body.toString()});
            invokeQuietly(builder, "to", new Class<?>[]{String.class}, new Object[]{String.join(",", recipients)});
            invokeQuietly(builder, "to", new Class<?>[]{List.class}, new Object[]{recipients});

            // Unlike the setters, build and sendEmail are called directly, so the send fails if
            // either is missing or throws.
            Object emailMessage = builder.getClass().getMethod("build").invoke(builder);
            profile.getClass().getMethod("sendEmail", emailMessageClass).invoke(profile, emailMessage);
            logger.info("Sent EMAIL report delivery [{}] using profile '{}'.", target.label, profileName);
        } catch (Exception e) {
            throw new RuntimeException("Failed EMAIL report delivery", e);
        }
    }

    private void deliverFtp(DeliveryTarget target, JsonObject payload) throws Exception {
        if (target.target == null || target.target.isBlank()) {
            logger.warn("FTP report delivery skipped because target is empty.");
            return;
        }

        // URI.create throws on a malformed target, and that exception reaches deliver; a
        // well-formed target with a scheme other than ftp only logs a warning.
        URI uri = URI.create(target.target);
        if (!"ftp".equalsIgnoreCase(uri.getScheme())) {
            logger.warn("FTP report target '{}' is invalid. Must start with ftp://", redactTarget(target.target));
            return;
        }

        // The connection comes from the JDK handler for ftp URLs. Timeouts are in milliseconds: 8
        // s to connect and 10 s per read.
        URLConnection connection = uri.toURL().openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        // getOutputStream requires doOutput to be set first. Writing to that stream uploads the
        // UTF-8 JSON to the path in the URI.
        connection.setDoOutput(true);

        byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(payloadBytes);
            out.flush();
        }

        logger.info("Sent FTP report delivery [{}] to {}", target.label, redactTarget(target.target));
    }

    /**
     * Any status outside 200–299 throws, including a redirect, which this client does not follow.
     * The request has its own 10-second timeout on top of the client's connect timeout.
     */
    private void postJson(String url, JsonObject payload) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        if (status < 200 || status > 299) {
            throw new IllegalStateException("Notification endpoint responded with status " + status);
        }
    }

    /**
     * A colon wins over '|' wherever it appears: "ops|r1:r2" splits at the colon into profile
     * "ops|r1" and recipients "r2". With neither separator, the whole value becomes the recipients
     * and the profile is empty.
     */
    private String[] splitProfileTarget(String target) {
        String value = target == null ? "" : target.trim();
        int idx = value.indexOf(':');
        if (idx < 0) {
            idx = value.indexOf('|');
        }

        if (idx < 0) {
            return new String[]{"", value};
        }

        return new String[]{value.substring(0, idx).trim(), value.substring(idx + 1).trim()};
    }

    /**
     * Splits on commas and semicolons, trims each part and drops empty ones, so "r1, ;r2" gives
     * [r1, r2]; duplicates are kept.
     */
    private List<String> parseRecipients(String recipients) {
        List<String> result = new ArrayList<>();
        if (recipients == null || recipients.isBlank()) {
            return result;
        }

        String[] split = recipients.split("[,;]");
        for (String part : split) {
            String value = part.trim();
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Returns "" for a null object or key, an absent key, or a JSON null; numbers and booleans
     * come back as their text.
     */
    private String getString(JsonObject object, String key) {
        // An object or array value reads as "" too, so one bad entry does not end parseTargets.
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return "";
        }
        return object.get(key).getAsString();
    }

    /**
     * Any exception thrown while reading the value also yields the fallback.
     */
    private boolean getBoolean(JsonObject object, String key, boolean fallback) {
        try {
            if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
                return fallback;
            }
            return object.get(key).getAsBoolean();
        } catch (Exception e) {
            return fallback;
        }
    }

    private boolean isHttpUrl(String value) {
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return v.startsWith("http://") || v.startsWith("https://");
    }

    /** Strips user credentials from a URL target before it is logged. */
    private String redactTarget(String value) {
        // A hierarchical URI with user info before the host comes back with only that part
        // removed. Values such as the email target ops:r1 parse as opaque URIs with no user info
        // and are returned unchanged.
        try {
            URI uri = URI.create(value);
            if (uri.getUserInfo() != null) {
                return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
            }
        } catch (Exception e) {
            // not a URI; log as given
        }
        return value;
    }

    /**
     * getMethod finds public methods only. Any exception, whether the method is missing or throws
     * while running, is swallowed.
     */
    private void invokeQuietly(Object target, String methodName, Class<?>[] paramTypes, Object[] args) {
        try {
            target.getClass().getMethod(methodName, paramTypes).invoke(target, args);
        } catch (Exception ignored) {
            // ignore method compatibility differences
        }
    }

    /**
     * Mutable holder filled field by field in parseTargets. target is the raw destination string,
     * and label appears only in log messages.
     */
    private static class DeliveryTarget {
        String type;
        String target;
        boolean enabled;
        String label;

        /**
         * Default used whenever parsing yields nothing usable: an enabled LOG target with an empty
         * destination.
         */
        static DeliveryTarget createLogTarget() {
            DeliveryTarget target = new DeliveryTarget();
            target.type = "LOG";
            target.target = "";
            target.enabled = true;
            target.label = "Report log";
            return target;
        }
    }
}
