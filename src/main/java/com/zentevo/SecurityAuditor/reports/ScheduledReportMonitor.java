/*
 * Runnable that, on each run, reads report delivery options from settings and sends the ones that
 * are due. Nothing is sent when the options array is empty or reports.enabled is not true. Each
 * enabled option is checked against an interval or a daily, weekly or monthly wall-clock time in
 * its own zone. A due option is sent through ReportBuilder as a one-element array, which also
 * makes its own reportLimit apply. Sent options get lastSentAt stamped in place, and the whole
 * array plus a global reports.lastSentAt are written back only if something was sent.
 */
package com.zentevo.SecurityAuditor.reports;

import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ScheduledReportMonitor implements Runnable {
    private final SettingsManager settings;
    private final ReportBuilder reportBuilder;
    private final Logger logger;

    public ScheduledReportMonitor(SettingsManager settings, ReportBuilder reportBuilder, Logger logger) {
        this.settings = settings;
        this.reportBuilder = reportBuilder;
        this.logger = logger;
    }

    /**
     * Polls configured report delivery schedules and dispatches any that are due.
     */
    @Override
    public void run() {
        try {
            Map<String, String> snapshot = settings.getSettings();
            // A missing key, invalid JSON or a non-array value all produce an empty array.
            JsonArray options = parseDeliveryOptions(snapshot.getOrDefault("reports.deliveryOptions", "[]"));
            if (options.size() == 0) {
                logger.debug("Scheduled report monitor heartbeat: no delivery options configured.");
                return;
            }
            // The global "reports.enabled" flag is the master switch: when it is false the pass
            // ends here, sending and writing nothing. Send now does not pass through here.
            if (!Boolean.parseBoolean(snapshot.getOrDefault("reports.enabled", "false"))) {
                logger.debug("Scheduled report monitor: reports.enabled=false, skipping scheduled options.");
                return;
            }
            // One timestamp serves the whole pass, so every option sent in this run gets the same
            // lastSentAt.
            long now = System.currentTimeMillis();
            boolean changed = false;
            for (JsonElement element : options) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject option = element.getAsJsonObject();
                // type, target and label are used only in log messages here.
                String type = getString(option, "type").trim().toUpperCase(Locale.ROOT);
                String target = getString(option, "target");
                String label = getString(option, "label");
                // scheduleEnabled takes precedence, then enabled, then true. For example,
                // {"enabled":false} is skipped, but {"scheduleEnabled":true,"enabled":false} is
                // still checked.
                boolean enabled = getBoolean(option, "scheduleEnabled", getBoolean(option, "enabled", true));
                if (!enabled) {
                    logger.debug("Scheduled report skipped (disabled). type={}, label={}", type, label);
                    continue;
                }
                try {
                    // Computed for every option, although only interval mode uses it.
                    long intervalMs = toIntervalMillis(getString(option, "intervalValue"), getString(option, "intervalUnit"));
                    // A missing or unparseable lastSentAt counts as never sent.
                    long previousSentAt = parseLongOrDefault(getString(option, "lastSentAt"), 0L);
                    if (!isDue(option, now, previousSentAt, intervalMs)) {
                        logger.debug("Scheduled report not due yet. type={}, label={}, mode={}, scheduleTime={}, timezone={}, lastSentAt={}",
                                type,
                                label,
                                getString(option, "scheduleMode"),
                                getString(option, "scheduleTime"),
                                getString(option, "scheduleTimezone"),
                                previousSentAt);
                        continue;
                    }
                    String reportType = reportBuilder.normalizeReportType(getString(option, "reportType"));
                    JsonArray single = new JsonArray();
                    // Sending a one-element array makes parseReportLimit read this option's
                    // reportLimit. The copy is taken before lastSentAt is updated.
                    single.add(option.deepCopy());
                    reportBuilder.send(reportType, single.toString());
                    // Stamped only after send returns normally. A failed send keeps the old value
                    // and is retried on the next pass. This changes the element inside options,
                    // which is serialized below.
                    option.addProperty("lastSentAt", now);
                    changed = true;
                    logger.info("Scheduled report dispatched. type={}, label={}, target={}, reportType={}", type, label, target, reportType);
                } catch (Exception ex) {
                    logger.warn("Scheduled report option failed. type={}, label={}, target={}", type, label, target, ex);
                }
            }
            // When written back, the array includes every option as parsed, skipped ones too.
            if (changed) {
                settings.setSetting("reports.deliveryOptions", options.toString());
                settings.setSetting("reports.lastSentAt", Long.toString(now));
            }
        } catch (Exception ex) {
            logger.warn("Scheduled report dispatch failed.", ex);
        }
    }

    private JsonArray parseDeliveryOptions(String raw) {
        try {
            JsonElement parsed = JsonParser.parseString(raw == null ? "[]" : raw);
            if (parsed != null && parsed.isJsonArray()) {
                return parsed.getAsJsonArray();
            }
        } catch (Exception ignored) {
        }
        return new JsonArray();
    }

    /**
     * Absent keys and JSON nulls read as "", so callers never see null.
     */
    private String getString(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        return object.get(key).getAsString();
    }

    private boolean getBoolean(JsonObject object, String key, boolean defaultValue) {
        try {
            if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
                return defaultValue;
            }
            return object.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * A value below 1 or unparseable becomes 1, and an unknown or blank unit means days. Months
     * are fixed at 30 days and years at 365. For example, ("2", "weeks") gives 14 days,
     * 1,209,600,000 ms.
     */
    private long toIntervalMillis(String valueRaw, String unitRaw) {
        long value = parseLongOrDefault(valueRaw, 1L);
        if (value < 1L) {
            value = 1L;
        }
        String unit = unitRaw == null ? "day" : unitRaw.trim().toLowerCase(Locale.ROOT);
        switch (unit) {
            case "minute":
            case "minutes":
                return TimeUnit.MINUTES.toMillis(value);
            case "hour":
            case "hours":
                return TimeUnit.HOURS.toMillis(value);
            case "day":
            case "days":
                return TimeUnit.DAYS.toMillis(value);
            case "week":
            case "weeks":
                return TimeUnit.DAYS.toMillis(value * 7L);
            case "month":
            case "months":
                return TimeUnit.DAYS.toMillis(value * 30L);
            case "year":
            case "years":
                return TimeUnit.DAYS.toMillis(value * 365L);
            default:
                return TimeUnit.DAYS.toMillis(value);
        }
    }

    private boolean isDue(JsonObject option, long now, long previousSentAt, long intervalMs) {
        String scheduleMode = getString(option, "scheduleMode");
        // A blank or unrecognised mode is treated as interval mode.
        String mode = scheduleMode == null ? "interval" : scheduleMode.trim().toLowerCase(Locale.ROOT);
        if ("daily".equals(mode) || "weekly".equals(mode) || "monthly".equals(mode)) {
            return isDueOnSchedule(option, now, previousSentAt, mode);
        }
        // Interval mode is due when never sent or once the full interval has passed. With 1 hour
        // and last send at 10:00, a run at 10:59 is not due and one at 11:00 is.
        return previousSentAt <= 0L || now - previousSentAt >= intervalMs;
    }

    /**
     * Due once now reaches this period's scheduled instant and the last send came before it. For
     * example, daily at 08:00: last sent yesterday 08:01, now 08:05, so it is due. After sending,
     * lastSentAt is 08:05, so it is not due again until tomorrow's 08:00.
     */
    private boolean isDueOnSchedule(JsonObject option, long now, long previousSentAt, String mode) {
        String timezoneId = getString(option, "scheduleTimezone");
        ZoneId zoneId = resolveZone(timezoneId);
        ZonedDateTime nowZoned = Instant.ofEpochMilli(now).atZone(zoneId);
        ZonedDateTime scheduledTime = scheduledTimeFor(option, nowZoned, mode);
        if (scheduledTime == null || nowZoned.isBefore(scheduledTime)) {
            return false;
        }
        if (previousSentAt <= 0L) {
            return true;
        }
        ZonedDateTime previousZoned = Instant.ofEpochMilli(previousSentAt).atZone(zoneId);
        return previousZoned.isBefore(scheduledTime);
    }

    private ZonedDateTime scheduledTimeFor(JsonObject option, ZonedDateTime nowZoned, String mode) {
        String scheduleTime = getString(option, "scheduleTime");
        LocalTime scheduledLocalTime = parseTimeOfDay(scheduleTime);
        int hour = scheduledLocalTime.getHour();
        int minute = scheduledLocalTime.getMinute();
        if ("daily".equals(mode)) {
            // Daily uses today's date in the option's zone, with seconds and nanos cleared.
            return nowZoned.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        }
        if ("weekly".equals(mode)) {
            // ISO day numbers, 1 = Monday to 7 = Sunday, defaulting to Monday and clamped into
            // range. delta counts days back to the latest target day, today included. With a
            // Friday target on a Wednesday, delta is 3 - 5 + 7 = 5, which points to last Friday.
            int targetDow = parseIntOrDefault(getString(option, "scheduleDayOfWeek"), 1);
            DayOfWeek target = DayOfWeek.of(clamp(targetDow, 1, 7));
            DayOfWeek current = nowZoned.getDayOfWeek();
            int delta = current.getValue() - target.getValue();
            if (delta < 0) {
                delta += 7;
            }
            return nowZoned.minusDays(delta).withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        }
        if ("monthly".equals(mode)) {
            // The day is clamped to 1..31, then to the month's length, so 31 in April becomes
            // April 30.
            int dayOfMonth = parseIntOrDefault(getString(option, "scheduleDayOfMonth"), 1);
            int maxDay = nowZoned.toLocalDate().lengthOfMonth();
            dayOfMonth = clamp(dayOfMonth, 1, 31);
            if (dayOfMonth > maxDay) {
                dayOfMonth = maxDay;
            }
            return nowZoned.withDayOfMonth(dayOfMonth).withHour(hour).withMinute(minute).withSecond(0).withNano(0);
        }
        // Only reached for modes other than the three isDue passes here.
        return null;
    }

    // Schedules are evaluated in the row's own time zone; a blank or unknown zone id falls back
    // to the gateway's default time zone.
    private ZoneId resolveZone(String timezoneId) {
        try {
            return ZoneId.of(timezoneId.trim());
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Accepts H:MM or HH:MM, with a colon or a dot between. "7.30" gives 07:30, while "24:00" or
     * any other text gives the default 08:00.
     */
    private LocalTime parseTimeOfDay(String raw) {
        try {
            String normalized = raw == null ? "" : raw.trim();
            Matcher m = Pattern.compile("^(\\d{1,2})[:.](\\d{2})$").matcher(normalized);
            if (m.matches()) {
                int hour = Integer.parseInt(m.group(1));
                int minute = Integer.parseInt(m.group(2));
                if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                    return LocalTime.of(hour, minute);
                }
            }
        } catch (Exception ignored) {
        }
        return LocalTime.of(8, 0);
    }

    /**
     * Any parse failure, including an empty string, gives the fallback.
     */
    private int parseIntOrDefault(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * An empty string or a non-integer gives the fallback.
     */
    private long parseLongOrDefault(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
