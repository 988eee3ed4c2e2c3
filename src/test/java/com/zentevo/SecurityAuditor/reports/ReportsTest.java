package com.zentevo.SecurityAuditor.reports;

import static com.zentevo.SecurityAuditor.TestGateway.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.zentevo.SecurityAuditor.LocalEndpoints;
import com.zentevo.SecurityAuditor.TestGateway;
import com.zentevo.SecurityAuditor.audit.UserIdentityResolver;
import com.zentevo.SecurityAuditor.audit.UsernamePseudonymizer;
import com.zentevo.SecurityAuditor.db.AuditRepository;
import com.zentevo.SecurityAuditor.db.model.AuditEventRecord;
import com.zentevo.SecurityAuditor.db.model.ResourceChangeEvent;
import com.zentevo.SecurityAuditor.settings.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReportsTest {

    @TempDir
    Path dataDir;
    @TempDir
    Path ftpHome;

    private static void auditRows(TestGateway gateway) throws Exception {
        AuditRepository repository = gateway.hook.getAuditStorageService();
        repository.saveSession(new AuditEventRecord(Instant.now(), "s1", "alice", "Plant", "h", "10.0.0.7", "designer",
                "connected", null, null, "raw"));
        repository.saveResourceChange(new ResourceChangeEvent(Instant.now(), "Plant", "alice", "modified", "views/Main", "raw"));
        repository.recordLogin(Instant.now(), "alice", "10.0.0.7", "s1", "designer",
                new UserIdentityResolver.ResolvedUser("alice", "default", "internal", "INTERNAL", List.of("Operator")));
    }

    private static JsonObject sendNow(TestGateway gateway, String reportType, String deliveryType, String target) throws Exception {
        return gateway.call(HttpMethod.POST, "/reports/send-now", "{\"reportType\":\"" + reportType + "\",\"deliveryType\":\""
                + deliveryType + "\",\"target\":\"" + target + "\",\"label\":\"test\"}", Map.of());
    }

    private static FtpServer ftpServer(Path home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("reports");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @Test
    void sendNowDeliversEveryReportTypeAndEveryDeliveryType() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir); LocalEndpoints endpoints = new LocalEndpoints()) {
            auditRows(gateway);
            for (String type : List.of("sessions", "resource_modifications", "user_access", "all_activity")) {
                assertTrue(sendNow(gateway, type, "WEBHOOK", endpoints.url("/" + type)).get("ok").getAsBoolean());
                JsonObject report = JsonParser.parseString(endpoints.posts("/" + type).get(0)).getAsJsonObject();
                assertEquals(type, report.get("reportType").getAsString());
                assertEquals(type.equals("all_activity") ? 3 : 1, report.get("rowCount").getAsInt());
            }
            JsonObject userAccess = JsonParser.parseString(endpoints.posts("/user_access").get(0)).getAsJsonObject().getAsJsonObject("dataset");
            JsonArray columns = userAccess.getAsJsonArray("columns");
            int sourceColumn = columns.asList().indexOf(JsonParser.parseString("\"userSource\""));
            assertEquals("default", userAccess.getAsJsonArray("rows").get(0).getAsJsonArray().get(sourceColumn).getAsString());

            gateway.context.getEmailProfileManager().getProfileNames().add("Reports");
            sendNow(gateway, "sessions", "EMAIL", "Reports:ops@example.com;audit@example.com");
            try (var mails = Files.list(dataDir.resolve("outbox"))) {
                String mail = Files.readString(mails.findFirst().orElseThrow());
                assertTrue(mail.contains("To: ops@example.com, audit@example.com") && mail.contains("Rows: 1"), mail);
            }
            sendNow(gateway, "sessions", "WEBSOCKET", endpoints.webSocketUrl());
            eventually(() -> endpoints.webSocketMessages.size() == 1);
            assertTrue(endpoints.webSocketMessages.get(0).contains("\"reportType\":\"sessions\""));

            FtpServer ftp = ftpServer(ftpHome);
            try {
                int port = ((DefaultFtpServer) ftp).getListener("default").getPort();
                sendNow(gateway, "user_access", "FTP", "ftp://reports:secret@127.0.0.1:" + port + "/report.json");
                assertTrue(Files.readString(ftpHome.resolve("report.json")).contains("\"reportType\":\"user_access\""));
            } finally {
                ftp.stop();
            }
            assertTrue(sendNow(gateway, "sessions", "LOG", "").get("ok").getAsBoolean());
        }
    }

    private static ScheduledReportMonitor monitor(TestGateway gateway) {
        Logger log = LoggerFactory.getLogger("test");
        AuditRepository repository = gateway.hook.getAuditStorageService();
        SettingsManager settings = new SettingsManager(gateway.context, repository, log);
        ReportBuilder builder = new ReportBuilder(repository, settings, new ReportDelivery(gateway.context, log),
                new UsernamePseudonymizer(gateway.context, log), log);
        return new ScheduledReportMonitor(settings, builder, log);
    }

    private static JsonObject firstRow(TestGateway gateway) throws Exception {
        return gateway.call(HttpMethod.GET, "/reporting-settings", null, Map.of()).getAsJsonObject("settings")
                .getAsJsonArray("reportDeliveryOptions").get(0).getAsJsonObject();
    }

    @Test
    void aDueScheduledRowSendsOnceOnlyWhileReportsAreEnabled() throws Exception {
        try (TestGateway gateway = new TestGateway(dataDir); LocalEndpoints endpoints = new LocalEndpoints()) {
            auditRows(gateway);
            String rows = "\"reportDeliveryOptions\":["
                    + "{\"type\":\"WEBHOOK\",\"target\":\"" + endpoints.url("/scheduled") + "\",\"scheduleEnabled\":true,"
                    + "\"intervalValue\":\"1\",\"intervalUnit\":\"day\",\"reportType\":\"resource_modifications\"},"
                    + "{\"type\":\"WEBHOOK\",\"target\":\"" + endpoints.url("/unscheduled") + "\",\"scheduleEnabled\":false}]}";
            ScheduledReportMonitor monitor = monitor(gateway);
            gateway.call(HttpMethod.POST, "/reporting-settings", "{\"reportsEnabled\":\"false\"," + rows, Map.of());
            monitor.run();
            assertEquals(List.of(), endpoints.posts("/scheduled"));
            assertEquals(0, firstRow(gateway).get("lastSentAt").getAsLong());

            gateway.call(HttpMethod.POST, "/reporting-settings", "{\"reportsEnabled\":\"true\"," + rows, Map.of());
            monitor.run();
            monitor.run();
            assertEquals(1, endpoints.posts("/scheduled").size());
            assertTrue(endpoints.posts("/scheduled").get(0).contains("\"reportType\":\"resource_modifications\""));
            assertEquals(List.of(), endpoints.posts("/unscheduled"));
            assertTrue(firstRow(gateway).get("lastSentAt").getAsLong() > 0);
            assertTrue(gateway.call(HttpMethod.GET, "/reporting-settings", null, Map.of()).getAsJsonObject("settings")
                    .get("reportsLastSentAt").getAsLong() > 0);
        }
    }

    @Test
    void aDailyRowIsDueByTheClockOfItsOwnTimeZone() throws Exception {
        // The gateway's zone is set so that its day has just begun; the row's zone is 12 hours
        // ahead, so a 12:00 slot has passed there and not yet in the gateway's zone.
        int utcHour = Instant.now().atOffset(ZoneOffset.UTC).getHour();
        int gatewayOffset = utcHour <= 18 ? -utcHour : 24 - utcHour;
        TimeZone machineZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(gatewayOffset)));
        try (TestGateway gateway = new TestGateway(dataDir); LocalEndpoints endpoints = new LocalEndpoints()) {
            gateway.call(HttpMethod.POST, "/reporting-settings", "{\"reportsEnabled\":\"true\",\"reportDeliveryOptions\":["
                    + "{\"type\":\"WEBHOOK\",\"target\":\"" + endpoints.url("/daily") + "\",\"scheduleEnabled\":true,"
                    + "\"scheduleMode\":\"daily\",\"scheduleTime\":\"12:00\",\"scheduleTimezone\":\""
                    + ZoneOffset.ofHours(gatewayOffset + 12).getId() + "\"}]}", Map.of());
            ScheduledReportMonitor monitor = monitor(gateway);
            monitor.run();
            monitor.run();
            assertEquals(1, endpoints.posts("/daily").size());
        } finally {
            TimeZone.setDefault(machineZone);
        }
    }
}
