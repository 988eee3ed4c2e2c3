/*
 * Sends privilege-detection alerts to each configured notification channel. dispatchNotifications
 * parses a JSON array of options, which always starts with a built-in LOG option, and builds a
 * plain-text body. It then calls the matching sender for each enabled option, logging any
 * exception and moving on to the next option. EMAIL goes through a gateway email profile reached
 * by reflection. SMS and WEBHOOK POST a JSON payload through the shared HttpClient, while
 * WEBSOCKET opens a connection, sends that payload as one text message and closes. buildPayload
 * and buildDetails sort detail lines by prefix into structured JSON arrays.
 */
package com.zentevo.SecurityAuditor.audit;

import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.mail.EmailProfileManager;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

public class NotificationDispatcher {

  private final GatewayContext gatewayContext;
  private final Logger logger;
  /**
   * Built once with a 5-second connect timeout and reused by postJson and sendWebSocket for every
   * dispatch.
   */
  private final HttpClient httpClient;

  public NotificationDispatcher(GatewayContext gatewayContext, Logger logger) {
    this.gatewayContext = gatewayContext;
    this.logger = logger;
    httpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
  }

  public void dispatchNotifications(
      String optionsJson, String summaryMessage, List<String> details) {
    // Never empty: the LOG option comes first, and its case below does nothing, so with no
    // configured options no external send happens.
    List<NotificationOption> options = parseOptions(optionsJson);
    String body = buildMessageBody(summaryMessage, details);

    for (NotificationOption option : options) {
      if (!option.enabled) {
        continue;
      }

      // Each option has its own try, so a failing channel does not stop the remaining options.
      // Examples are a non-2xx status thrown by postJson or a RuntimeException wrapped by
      // sendEmail or sendWebSocket.
      try {
        switch (option.type) {
          case "LOG" -> {
            // LOG option needs no extra action here.
          }
          case "EMAIL" -> sendEmail(option, summaryMessage, body);
          case "WEBSOCKET" -> sendWebSocket(option, summaryMessage, details);
          case "SMS" -> sendSms(option, summaryMessage, details);
          case "WEBHOOK" -> sendWebhook(option, summaryMessage, details);
          default -> logger.debug("Unsupported notification type: {}", option.type);
        }
      } catch (Exception e) {
        logger.error(
            "Failed to send notification option type={} target={}",
            option.type,
            option.target,
            e);
      }
    }
  }

  /**
   * The summary, or a fixed fallback when it is null, comes first, followed by each detail on a
   * new platform line prefixed "- ". For example, summary "2 found" with details [a, b] gives "2
   * found", "- a", "- b" on three lines; a null detail entry appends the text "null".
   */
  private String buildMessageBody(String summary, List<String> details) {
    StringBuilder sb = new StringBuilder();
    sb.append(summary != null ? summary : "Privilege violation detected.");

    if (details != null && !details.isEmpty()) {
      for (String line : details) {
        sb.append(System.lineSeparator()).append("- ").append(line);
      }
    }

    return sb.toString();
  }

  /**
   * Returns the default LOG option plus each JSON object whose type is EMAIL, SMS, WEBSOCKET or
   * WEBHOOK. Blank input, a non-array root or unparsable JSON leaves only LOG. Non-object elements
   * and entries with a missing or unknown type are skipped. If an exception is thrown partway
   * through the array, the options already added are kept and later entries are dropped.
   */
  private List<NotificationOption> parseOptions(String optionsJson) {
    List<NotificationOption> options = new ArrayList<>();
    options.add(NotificationOption.defaultLogOption());

    if (optionsJson == null || optionsJson.isBlank()) {
      return options;
    }

    try {
      JsonElement root = JsonParser.parseString(optionsJson);
      if (!root.isJsonArray()) {
        return options;
      }

      JsonArray array = root.getAsJsonArray();
      for (JsonElement element : array) {
        if (element == null || !element.isJsonObject()) {
          continue;
        }

        JsonObject object = element.getAsJsonObject();
        // Uppercasing with Locale.ROOT lets "email" or "Webhook" match regardless of the default
        // locale. A missing type becomes "", which is rejected below.
        String type = getString(object, "type").toUpperCase(Locale.ROOT);
        // The default LOG option is already present; configured LOG entries are skipped.
        if ("LOG".equals(type)
            || !"EMAIL".equals(type)
            && !"SMS".equals(type)
            && !"WEBSOCKET".equals(type)
            && !"WEBHOOK".equals(type)) {
          continue;
        }

        NotificationOption option = new NotificationOption();
        option.type = type;
        option.label = getString(object, "label");
        option.target = getString(object, "target");
        // enabled defaults to true when absent, null or not convertible to a boolean.
        option.enabled = getBoolean(object, "enabled", true);
        options.add(option);
      }
    } catch (Exception e) {
      logger.debug("Invalid notification options JSON. Using default LOG only.", e);
    }

    return options;
  }

  /**
   * The target has the form "<profile>:<recipients>", with '|' also accepted as the separator. For
   * example, "mail:r1;r2" gives profile "mail" and recipients [r1, r2]. The profile and the
   * EmailMessage builder are reached by reflection. Any failure after validation is rethrown as a
   * RuntimeException, which dispatchNotifications catches and logs.
   */
  private void sendEmail(NotificationOption option, String summary, String body) {
    if (option.target == null || option.target.isBlank()) {
      logger.warn("EMAIL notification skipped because target is empty.");
      return;
    }

    String[] profileAndRecipients = splitTarget(option.target);
    String profileName = profileAndRecipients[0];
    List<String> to = splitRecipients(profileAndRecipients[1]);

    // A target without ':' or '|' has an empty profile part, so it lands here.
    if (profileName.isBlank() || to.isEmpty()) {
      logger.warn(
          "EMAIL notification skipped due to invalid target format. Expected '<profile>:<recipient1,recipient2>'.");
      return;
    }

    try {
      EmailProfileManager manager = gatewayContext.getEmailProfileManager();
      Method getProfile = manager.getClass().getMethod("getProfile", String.class);
      Object profile = getProfile.invoke(manager, profileName);
      if (profile == null) {
        logger.warn("EMAIL notification skipped. Email profile '{}' not found.", profileName);
        return;
      }

      Class<?> emailMessageClass =
          Class.forName("com.inductiveautomation.ignition.gateway.email.EmailMessage");
      Method builderMethod = emailMessageClass.getMethod("builder");
      Object builder = builderMethod.invoke(null);

      // invokeQuietly ignores builder methods that do not exist, so a missing setter simply leaves
      // that field unset.
      invokeQuietly(builder, "subject", new Class<?>[] {String.class}, new Object[] {"SecurityAuditor: Privilege Detection Alert"});
      invokeQuietly(builder, "body", new Class<?>[] {String.class}, new Object[] {body});

      String joinedRecipients = String.join(",", to);
      // Both the to(String) and to(List) overloads are attempted. Whichever the builder class
      // exposes gets the recipients, and the other lookup fails silently.
      invokeQuietly(builder, "to", new Class<?>[] {String.class}, new Object[] {joinedRecipients});
      invokeQuietly(builder, "to", new Class<?>[] {List.class}, new Object[] {to});

      Method buildMethod = builder.getClass().getMethod("build");
      Object emailMessage = buildMethod.invoke(builder);

      // The sendEmail method is looked up by the exact EmailMessage class, not by the built
      // object's runtime class.
      Method sendEmailMethod =
          profile.getClass().getMethod("sendEmail", emailMessageClass);
      sendEmailMethod.invoke(profile, emailMessage);

      logger.info("Sent EMAIL notification [{}] using profile '{}'.", option.label, profileName);
    } catch (Exception e) {
      throw new RuntimeException("Failed EMAIL notification dispatch", e);
    }
  }

  /**
   * Only an http or https target receives the JSON payload; any other value only produces a
   * warning. Exceptions from postJson, including a non-2xx status, propagate to
   * dispatchNotifications.
   */
  private void sendSms(NotificationOption option, String summary, List<String> details)
      throws Exception {
    if (option.target == null || option.target.isBlank()) {
      logger.warn("SMS notification skipped because target is empty.");
      return;
    }

    if (isHttpUrl(option.target)) {
      JsonObject payload = buildPayload("SMS", option.label, summary, details);
      postJson(option.target, payload);
      return;
    }

    logger.warn(
        "SMS target '{}' is not an HTTP endpoint. Configure an SMS gateway webhook URL.",
        option.target);
  }

  /**
   * Same flow as SMS, except a non-HTTP target is reported as invalid. Failures from postJson
   * propagate to the caller.
   */
  private void sendWebhook(NotificationOption option, String summary, List<String> details)
      throws Exception {
    if (option.target == null || option.target.isBlank()) {
      logger.warn("WEBHOOK notification skipped because target is empty.");
      return;
    }

    if (!isHttpUrl(option.target)) {
      logger.warn(
          "WEBHOOK target '{}' is invalid. Must start with http:// or https://",
          option.target);
      return;
    }

    JsonObject payload = buildPayload("WEBHOOK", option.label, summary, details);
    postJson(option.target, payload);
  }

  /**
   * URI.create failures, connect timeouts and send errors all surface through the try and are
   * rethrown wrapped, so dispatchNotifications logs them.
   */
  private void sendWebSocket(NotificationOption option, String summary, List<String> details) {
    if (option.target == null || option.target.isBlank()) {
      logger.warn("WEBSOCKET notification skipped because target is empty.");
      return;
    }

    try {
      URI uri = URI.create(option.target);
      JsonObject payload = buildPayload("WEBSOCKET", option.label, summary, details);
      String text = payload.toString();

      // The chain connects, sends the whole payload as one final text message, then sends a
      // normal-closure frame. join() blocks the dispatch thread until the close frame has been
      // sent or a step fails.
      httpClient
          .newWebSocketBuilder()
          .connectTimeout(Duration.ofSeconds(5))
          .buildAsync(
              uri,
              new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(
                    WebSocket webSocket, CharSequence data, boolean last) {
                  // Requests the next message so the listener keeps receiving. Returning null
                  // marks the received text as handled immediately.
                  webSocket.request(1);
                  return null;
                }
              })
          .thenCompose(
              ws ->
                  ws.sendText(text, true)
                      .thenCompose(webSock -> webSock.sendClose(WebSocket.NORMAL_CLOSURE, "done")))
          .join();

      logger.info("Sent WEBSOCKET notification [{}] to {}", option.label, option.target);
    } catch (Exception e) {
      throw new RuntimeException("Failed WEBSOCKET notification dispatch", e);
    }
  }

  /**
   * POSTs the payload as application/json with an 8-second request timeout. Any status outside
   * 200–299 throws, so 204 passes but 302 or 500 raises IllegalStateException.
   */
  private void postJson(String url, JsonObject payload) throws Exception {
    HttpRequest request =
        HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(8))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
            .build();

    HttpResponse<String> response =
        httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() < 200 || response.statusCode() > 299) {
      throw new IllegalStateException(
          "Notification endpoint responded with status " + response.statusCode());
    }
  }

  /**
   * Shared by SMS, WEBHOOK and WEBSOCKET. The fixed module and category fields identify the
   * source, type names the channel, and timestamp is epoch milliseconds at build time.
   */
  private JsonObject buildPayload(
      String type, String label, String summary, List<String> details) {
    JsonObject payload = new JsonObject();
    payload.addProperty("module", "SecurityAuditor");
    payload.addProperty("category", "PRIVILEGE_ESCALATION");
    payload.addProperty("type", type);
    payload.addProperty("label", label);
    payload.addProperty("summary", summary);
    payload.add("message", buildDetails(summary, details));
    payload.addProperty("timestamp", System.currentTimeMillis());
    return payload;
  }

  /**
   * Includes the same full text as the email body, then sorts each trimmed, non-empty detail line
   * into one of four arrays. Lines starting with "profile=" become violations, "enforcement
   * profile=" lines become enforcement entries, "enforcementDetail " lines become user actions,
   * and everything else goes to otherLines. For example, "profile=default user=bob roles=Admin"
   * yields {profile: default, user: bob, roles: Admin}.
   */
  private JsonObject buildDetails(String summary, List<String> details) {
    JsonObject messageDetails = new JsonObject();
    messageDetails.addProperty("full", buildMessageBody(summary, details));
    messageDetails.addProperty("summary", summary != null ? summary : "");

    JsonArray violations = new JsonArray();
    JsonArray enforcement = new JsonArray();
    JsonArray enforcementDetails = new JsonArray();
    JsonArray otherLines = new JsonArray();

    if (details != null) {
      for (String line : details) {
        String safeLine = line == null ? "" : line.trim();
        if (safeLine.isEmpty()) {
          continue;
        }

        if (safeLine.startsWith("profile=")) {
          JsonObject violation = new JsonObject();
          violation.addProperty("profile", extractField(safeLine, "profile"));
          violation.addProperty("user", extractField(safeLine, "user"));
          violation.addProperty("roles", extractField(safeLine, "roles"));
          violations.add(violation);
          continue;
        }

        if (safeLine.startsWith("enforcement profile=")) {
          // Removes the "enforcement " prefix so the remaining key=value pairs parse the same way
          // as a violation line.
          String enforcementLine = safeLine.substring("enforcement ".length()).trim();
          JsonObject enforcementJson = new JsonObject();
          enforcementJson.addProperty("profile", extractField(enforcementLine, "profile"));
          enforcementJson.addProperty("user", extractField(enforcementLine, "user"));
          enforcementJson.addProperty("mode", extractField(enforcementLine, "mode"));
          enforcementJson.addProperty("rolesRemoved", extractField(enforcementLine, "rolesRemoved"));
          enforcementJson.addProperty(
              "sessionsTerminated", extractField(enforcementLine, "sessionsTerminated"));
          enforcement.add(enforcementJson);
          continue;
        }

        // For example, "enforcementDetail user=bob removed role Admin" gives user "bob" and action
        // "removed role Admin". When the text does not start with "user=<value>", the whole
        // remainder becomes the action.
        if (safeLine.startsWith("enforcementDetail ")) {
          String detailLine = safeLine.substring("enforcementDetail ".length()).trim();
          String user = extractField(detailLine, "user");
          String detailText = detailLine;
          String prefix = "user=" + user;
          if (!user.isBlank() && detailLine.startsWith(prefix)) {
            detailText = detailLine.substring(prefix.length()).trim();
          }

          JsonObject detailEntry = new JsonObject();
          detailEntry.addProperty("user", user);
          detailEntry.addProperty("action", detailText);
          enforcementDetails.add(detailEntry);
          continue;
        }

        otherLines.add(safeLine);
      }
    }

    messageDetails.add("violations", violations);
    messageDetails.add("enforcement", enforcement);
    messageDetails.add("enforcementDetails", enforcementDetails);
    messageDetails.add("otherLines", otherLines);
    return messageDetails;
  }

  /**
   * Uses the first occurrence of "key=" anywhere in the line, and the value runs up to the next
   * space or the end of the line. For example, key mode in "user=bob mode=REMOVE" gives "REMOVE".
   * A missing key or a null argument returns "".
   */
  private String extractField(String line, String key) {
    if (line == null || key == null || key.isBlank()) {
      return "";
    }

    String token = key + "=";
    int start = line.indexOf(token);
    if (start < 0) {
      return "";
    }

    int valueStart = start + token.length();
    int valueEnd = line.indexOf(' ', valueStart);
    if (valueEnd < 0) {
      valueEnd = line.length();
    }

    return line.substring(valueStart, valueEnd).trim();
  }

  /**
   * The first ':' is preferred, and '|' is used only when no colon exists. For example,
   * "mail|r1,r2" gives ["mail", "r1,r2"], while "mail:r1|r2" splits at the colon. Without either
   * separator, the whole text becomes the recipients and the profile part is "".
   */
  private String[] splitTarget(String target) {
    String raw = target == null ? "" : target.trim();
    int splitAt = raw.indexOf(':');
    if (splitAt < 0) {
      splitAt = raw.indexOf('|');
    }

    if (splitAt < 0) {
      return new String[] {"", raw};
    }

    String profile = raw.substring(0, splitAt).trim();
    String recipients = raw.substring(splitAt + 1).trim();
    return new String[] {profile, recipients};
  }

  /**
   * Splits on commas or semicolons, trims each token and drops empty ones. For example, "r1, ;r2"
   * gives [r1, r2].
   */
  private List<String> splitRecipients(String rawRecipients) {
    List<String> recipients = new ArrayList<>();
    if (rawRecipients == null || rawRecipients.isBlank()) {
      return recipients;
    }

    for (String token : rawRecipients.split("[,;]")) {
      String value = token.trim();
      if (!value.isEmpty()) {
        recipients.add(value);
      }
    }
    return recipients;
  }

  /**
   * Returns "" for a missing field or a JSON null, so callers can chain calls such as toUpperCase
   * without null checks.
   */
  private String getString(JsonObject object, String field) {
    if (object == null || field == null || !object.has(field) || object.get(field).isJsonNull()) {
      return "";
    }
    return object.get(field).getAsString();
  }

  /**
   * Returns the default when the field is absent, null or throws during conversion.
   */
  private boolean getBoolean(JsonObject object, String field, boolean defaultValue) {
    try {
      if (object == null || !object.has(field) || object.get(field).isJsonNull()) {
        return defaultValue;
      }
      return object.get(field).getAsBoolean();
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * The prefix check ignores case. Callers test for null and blank before calling.
   */
  private boolean isHttpUrl(String value) {
    String lower = value.toLowerCase(Locale.ROOT);
    return lower.startsWith("http://") || lower.startsWith("https://");
  }

  /**
   * Looks up a public method by its exact parameter types and swallows any lookup or invocation
   * failure, so an absent overload is not treated as an error.
   */
  private void invokeQuietly(Object target, String methodName, Class<?>[] params, Object[] args) {
    try {
      Method method = target.getClass().getMethod(methodName, params);
      method.invoke(target, args);
    } catch (Exception ignored) {
    }
  }

  /**
   * Mutable holder filled in by parseOptions or defaultLogOption; dispatchNotifications reads it.
   */
  private static class NotificationOption {
    String type;
    String target;
    boolean enabled;
    String label;

    /**
     * The built-in LOG entry that parseOptions always places first, whatever the configuration
     * contains.
     */
    static NotificationOption defaultLogOption() {
      NotificationOption option = new NotificationOption();
      option.type = "LOG";
      option.target = "";
      option.enabled = true;
      option.label = "Warning in Logs";
      return option;
    }
  }
}
