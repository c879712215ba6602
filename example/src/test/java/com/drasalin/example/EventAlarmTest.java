/*
 * Exercises event alarm rules, event records, alarm records and alarm action configs through HTTP
 * calls to the started application. Results the API does not expose are read back with
 * JdbcTemplate, and pushes are received over a STOMP WebSocket session. Every name, device id and
 * event type carries the suffix s, so data left by earlier runs or other tests cannot match these
 * filters. The rule and config created by a test are deleted at its end, which keeps them from
 * firing on alarms created by later tests.
 */
package com.drasalin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * 事件告警规则、事件记录、告警记录与告警联动配置：经 HTTP 调用启动的应用，联动结果经 STOMP 与数据库核对。
 */
class EventAlarmTest extends ApiTestSupport {

    /**
     * Used to look up the admin user id and to check action log and notification rows directly in
     * the database.
     */
    @Autowired JdbcTemplate jdbc;

    final String s = String.valueOf(System.nanoTime());

    /**
     * Fails the test right away, with the response body as the message, when creation is not 200.
     * Otherwise it returns the new record's id.
     */
    String create(String path, String token, Object body) throws Exception {
        Reply r = post(path, token, body);
        assertEquals(200, r.status(), r.body().toString());
        return r.data().path("id").asText();
    }

    /**
     * Returns the paged "items" array. When that field is absent, Jackson's path gives a missing
     * node whose size is 0, so size-based assertions still work.
     */
    JsonNode items(String path, String token) throws Exception {
        return get(path, token).data().path("items");
    }

    @Test
    void actionConfigsCrudAndOneAvailableActionPerHandler() throws Exception {
        String t = adminToken(), p = "/api/alarm-action-configs";
        // Sorting makes the check independent of handler order. The exact three-element list also
        // proves that each handler is offered only once.
        assertEquals("[log, notify, push_to_client]", get(p + "/available-actions", t).data()
                .findValuesAsText("actionType").stream().sorted().toList().toString());
        String id = create(p, t, Map.of("configName", "c" + s, "actionType", "log", "matchDeviceId", "cfg" + s));
        assertEquals("cfg" + s, get(p + "/" + id, t).data().path("matchDeviceId").asText());
        // The large pageSize keeps the new config on the first page even when the table holds rows
        // from earlier runs.
        assertTrue(get(p + "?pageSize=1000", t).data().path("items").findValuesAsText("id").contains(id));
        assertEquals("notify", put(p + "/" + id, t, Map.of("configName", "c2", "actionType", "notify"))
                .data().path("actionType").asText());
        // Disable and enable map to status 0 and 1 in the read-back.
        post(p + "/" + id + "/disable", t, null);
        assertEquals(0, get(p + "/" + id, t).data().path("status").asInt());
        post(p + "/" + id + "/enable", t, null);
        assertEquals(1, get(p + "/" + id, t).data().path("status").asInt());
        assertEquals(200, delete(p + "/" + id, t).status());
        assertEquals(404, get(p + "/" + id, t).status());
    }

    @Test
    void ruleCrud() throws Exception {
        String t = adminToken(), p = "/api/event-alarm-rules";
        // The match type "none" + s is never used by any event, so this rule cannot raise alarms
        // in the other tests.
        String id = create(p, t, Map.of("ruleName", "r" + s, "matchEventType", "none" + s, "alarmSeverity", "Major"));
        JsonNode r = get(p + "/" + id, t).data();
        assertEquals("Major", r.path("alarmSeverity").asText());
        assertEquals(1, r.path("status").asInt());
        assertTrue(get(p + "?pageSize=1000", t).data().path("items").findValuesAsText("id").contains(id));
        // The PUT omits alarmSeverity and adds cooldownSeconds. Only the renamed ruleName and the
        // cooldown of 5 are asserted.
        r = put(p + "/" + id, t, Map.of("ruleName", "r2" + s, "matchEventType", "none" + s, "cooldownSeconds", 5)).data();
        assertEquals("r2" + s, r.path("ruleName").asText());
        assertEquals(5, r.path("cooldownSeconds").asInt());
        assertEquals(200, delete(p + "/" + id, t).status());
        assertEquals(404, get(p + "/" + id, t).status());
    }

    @Test
    void eventsRaiseAlarmsThroughEnabledRulesUntilCooldown() throws Exception {
        String t = adminToken(), et = "et" + s, p = "/api/event-records";
        // The statistics window below runs from one minute ago to nine minutes ahead, so every
        // event created in this test falls inside it.
        LocalDateTime from = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1);
        // Events of level warning or higher raise a Critical alarm, with a 60-second cooldown.
        String rule = create("/api/event-alarm-rules", t, Map.of("ruleName", "r" + s, "matchEventType", et,
                "matchMinLevel", "warning", "alarmSeverity", "Critical", "cooldownSeconds", 60));
        String ev = create(p, t, Map.of("eventType", et, "eventLevel", "error", "eventContent", "hot", "deviceId", "d1" + s));
        // This second error for d1 falls inside the cooldown, so d1 must end with a single alarm.
        create(p, t, Map.of("eventType", et, "eventLevel", "error", "eventContent", "hot again", "deviceId", "d1" + s));
        // Of the batch pair, the info event is below the warning minimum, while the warning event
        // meets it. d2 therefore gets exactly one alarm.
        Reply batch = post(p + "/batch", t, List.of(
                Map.of("eventType", et, "eventLevel", "info", "deviceId", "d2" + s),
                Map.of("eventType", et, "eventLevel", "warning", "deviceId", "d2" + s)));
        assertEquals(2, batch.data().size());
        // No alarm is raised while the rule is disabled (d3 = 0). After re-enabling, d4 still gets
        // its alarm even though it arrives within 60 seconds of the d1 and d2 alarms. So the test
        // expects the cooldown not to block a different device.
        post("/api/event-alarm-rules/" + rule + "/disable", t, null);
        create(p, t, Map.of("eventType", et, "eventLevel", "error", "deviceId", "d3" + s));
        post("/api/event-alarm-rules/" + rule + "/enable", t, null);
        create(p, t, Map.of("eventType", et, "eventLevel", "error", "deviceId", "d4" + s));
        delete("/api/event-alarm-rules/" + rule, t);

        List<String> devices = new ArrayList<>();
        for (String d : List.of("d1", "d2", "d3", "d4"))
            devices.add(d + "=" + items("/api/alarm-records?deviceId=" + d + s, t).size());
        assertEquals("[d1=1, d2=1, d3=0, d4=1]", devices.toString());
        JsonNode a = items("/api/alarm-records?deviceId=d1" + s, t).get(0);
        assertEquals("Critical", a.path("severity").asText());
        // The attributes field holds JSON as a string, so it is parsed a second time. The
        // sourceEventId inside must be the first d1 event, not the one suppressed by the cooldown.
        assertEquals(ev, objectMapper.readTree(a.path("attributes").asText()).path("sourceEventId").asText());

        // There are four error events: two for d1, one for d3 and one for d4. The batch events are
        // info and warning, so they are excluded.
        assertEquals(4, get(p + "?eventLevel=error&eventType=" + et, t).data().path("totalCount").asInt());
        assertEquals(1, get(p + "?keyword=again&deviceId=d1" + s, t).data().path("totalCount").asInt());
        JsonNode st = get(p + "/statistics?start=" + from + "&end=" + from.plusMinutes(10), t).data();
        // All events of this type number 2 (d1) + 2 (batch) + 1 (d3) + 1 (d4) = 6.
        assertEquals(6, st.path("byType").path(et).asInt());
        // Only end is given, set to a time before any of these events, so the count for this type
        // must be 0.
        assertEquals(0, get(p + "/statistics?end=" + from, t).data().path("byType").path(et).asInt());
    }

    @Test
    void newAlarmIsPushedAndDispatchedToEnabledActionConfigs() throws Exception {
        String t = adminToken(), dev = "dev" + s, p = "/api/alarm-action-configs";
        // The admin id becomes the notify receiver, and it is checked against app_notification
        // below.
        String admin = jdbc.queryForObject("select id from sys_user where username = 'admin'", String.class);
        // Four configs match the same device. Log has no filter. Notify sends to admin.
        // Push_to_client applies only from Major upward and asks for a popup. The fourth is a log
        // config that is disabled right after creation, so it must never produce a log row.
        List<String> cfgs = List.of(
                create(p, t, Map.of("configName", "l", "actionType", "log", "matchDeviceId", dev)),
                create(p, t, Map.of("configName", "n", "actionType", "notify", "matchDeviceId", dev,
                        "actionParams", "{\"receiverIds\":[\"" + admin + "\"]}")),
                create(p, t, Map.of("configName", "p", "actionType", "push_to_client", "matchDeviceId", dev,
                        "matchMinSeverity", "Major", "actionParams", "{\"clientActionType\":\"popup\"}")),
                create(p, t, Map.of("configName", "off", "actionType", "log", "matchDeviceId", dev)));
        post(p + "/" + cfgs.get(3) + "/disable", t, null);

        // The STOMP client thread fills this queue from both subscriptions, and the test thread
        // drains it in awaitFrames.
        BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
        WebSocketStompClient ws = new WebSocketStompClient(new StandardWebSocketClient());
        ws.setMessageConverter(new MappingJackson2MessageConverter());
        StompHeaders auth = new StompHeaders();
        // The bearer token travels in the STOMP CONNECT headers. The WebSocket handshake headers
        // stay empty.
        auth.add("Authorization", "Bearer " + t);
        StompSession session = ws.connectAsync("ws://localhost:" + port + "/ws", new WebSocketHttpHeaders(), auth,
                new StompSessionHandlerAdapter() {}).get(5, TimeUnit.SECONDS);
        StompFrameHandler h = new StompFrameHandler() {
            public Type getPayloadType(StompHeaders headers) { return JsonNode.class; }
            public void handleFrame(StompHeaders headers, Object payload) { frames.add((JsonNode) payload); }
        };
        session.subscribe("/topic/alarms", h);
        session.subscribe("/user/queue/notifications", h);
        // Gives the broker time to register both subscriptions before the alarm is created.
        // Without it, early pushes could be lost.
        Thread.sleep(500);

        String id = create("/api/alarm-records", t, Map.of("deviceId", dev, "deviceName", "cam",
                "alarmContent", "smoke " + s, "severity", "Critical"));
        // The three expected pushes, in any order, are the AlarmReceived broadcast for this alarm,
        // the push_to_client frame carrying the popup action, and the notification referencing the
        // alarm.
        awaitFrames(frames, List.of(
                f -> f.path("method").asText().equals("AlarmReceived") && f.at("/data/id").asText().equals(id),
                f -> f.at("/data/alarm/id").asText().equals(id) && f.at("/data/action/clientActionType").asText().equals("popup"),
                f -> f.path("method").asText().equals("NotificationReceived") && f.at("/data/referenceId").asText().equals(id)));
        session.disconnect();

        // There is one log row per enabled config, sorted by action type. The disabled config adds
        // no row.
        assertEquals(List.of("log:success", "notify:success", "push_to_client:success"), jdbc.queryForList(
                "select action_type || ':' || execute_result from app_alarm_action_log where alarm_id = ? order by action_type",
                String.class, id));
        assertEquals(List.of(admin), jdbc.queryForList(
                "select receiver_id from app_notification where reference_id = ?", String.class, id));
        // The module filter is a percent-encoded value. Exactly one operation log entry must match
        // it, and its description must mention the device name "cam".
        JsonNode logs = items("/api/operation-logs?module=%E5%91%8A%E8%AD%A6%E8%81%94%E5%8A%A8&keyword=smoke%20" + s, t);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).path("description").asText().contains("cam"));
        assertEquals(0, items("/api/operation-logs?module=other&keyword=smoke%20" + s, t).size());

        // A Warning alarm ranks below the Major minimum of the push config, so only log and notify
        // run.
        String minor = create("/api/alarm-records", t, Map.of("deviceId", dev, "severity", "Warning"));
        assertEquals(List.of("log", "notify"), jdbc.queryForList(
                "select action_type from app_alarm_action_log where alarm_id = ? order by action_type", String.class, minor));
        for (String c : cfgs) delete(p + "/" + c, t);
    }

    /**
     * Keeps polling until every predicate has been satisfied by at least one received frame.
     * Unrelated frames, for example from alarms in other tests, are kept but do not count. The
     * test fails if no frame arrives within 5 seconds of the previous one, and the failure message
     * lists everything seen.
     */
    static void awaitFrames(BlockingQueue<JsonNode> frames, List<Predicate<JsonNode>> want) throws InterruptedException {
        List<JsonNode> seen = new ArrayList<>();
        while (!want.stream().allMatch(w -> seen.stream().anyMatch(w))) {
            JsonNode f = frames.poll(5, TimeUnit.SECONDS);
            if (f == null) throw new AssertionError("未收到期望的推送: " + seen);
            seen.add(f);
        }
    }

    @Test
    void alarmLifecycleAndBatchCounts() throws Exception {
        String t = adminToken(), dev = "al" + s, p = "/api/alarm-records";
        // A newly created alarm starts out Active.
        String a = create(p, t, Map.of("deviceId", dev, "alarmContent", "door " + s, "severity", "Major"));
        assertEquals("Active", get(p + "/" + a, t).data().path("alarmStatus").asText());
        assertTrue(get(p + "/" + a + "/detail", t).data().has("extendedInfo"));
        // Combines keyword, severity, status and source filters. Only the test's own alarm carries
        // the keyword "door " + s.
        assertEquals(1, items(p + "?keyword=door%20" + s + "&severity=Major&alarmStatus=Active&alarmSource=device", t).size());
        assertEquals(0, items(p + "?deviceId=" + dev + "&severity=Critical", t).size());
        // The check uses >= because the statistics cover alarms from every test sharing the
        // database.
        assertTrue(get(p + "/statistics", t).data().path("major").asInt() >= 1);

        assertEquals(200, post(p + "/" + a + "/acknowledge", t, null).status());
        // Acknowledging an already acknowledged alarm is refused with 400.
        assertEquals(400, post(p + "/" + a + "/acknowledge", t, null).status());
        assertEquals("Acknowledged", get(p + "/" + a, t).data().path("alarmStatus").asText());
        post(p + "/" + a + "/resolve", t, Map.of("remark", "fixed"));
        JsonNode r = get(p + "/" + a, t).data();
        assertEquals("Resolved fixed admin", r.path("alarmStatus").asText() + " " + r.path("resolveRemark").asText()
                + " " + r.path("resolveName").asText());
        // A resolved alarm cannot be resolved again (400), and an unknown id gives 404.
        assertEquals(400, post(p + "/" + a + "/resolve", t, null).status());
        assertEquals(404, post(p + "/missing/acknowledge", t, null).status());
        assertTrue(get(p + "/statistics", t).data().path("resolvedToday").asInt() >= 1);

        String b = create(p, t, Map.of("deviceId", dev)), c = create(p, t, Map.of("deviceId", dev));
        // b and c are Active and get acknowledged. a is already Resolved and fails, giving "2/1"
        // with a as the failed id.
        JsonNode ack = post(p + "/batch-acknowledge", t, List.of(b, c, a)).data();
        assertEquals("2/1 " + a, ack.path("success") + "/" + ack.path("failed") + " " + ack.path("failedIds").get(0).asText());
        // Unlike batch-acknowledge, which takes a bare id list, batch-resolve takes an object with
        // ids and a shared remark. The unknown id is reported as failed.
        JsonNode res = post(p + "/batch-resolve", t, Map.of("ids", List.of(b, c, "missing"), "remark", "all")).data();
        assertEquals(2, res.path("success").asInt());
        assertEquals("missing", res.path("failedIds").get(0).asText());
        // Three resolved alarms remain for this device: a, b and c.
        assertEquals(3, items(p + "?deviceId=" + dev + "&alarmStatus=Resolved", t).size());
    }
}
