/*
 * Checks real-time push over STOMP on a WebSocket at /ws. `connect` builds a fresh client per call
 * and puts the JWT only in the STOMP CONNECT headers, because the handshake headers are left
 * empty. It returns the pending session future, which the tests resolve with a 10-second limit.
 * One test subscribes to /topic/alarms, creates an alarm over HTTP and waits for the frame
 * carrying that alarm's id. The other test expects the connection to fail without a token or with
 * a token that has been logged out.
 */
package com.drasalin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/** STOMP 实时推送：CONNECT 帧携带 JWT，订阅 /topic/alarms 收到经 HTTP 新建的告警。 */
class StompPushTest extends ApiTestSupport {

    private CompletableFuture<StompSession> connect(String token) {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The Jackson converter lets the subscription handler receive payloads as JsonNode through
        // getPayloadType.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        StompHeaders headers = new StompHeaders();
        // With a null token no Authorization header is sent, which is the refused case in the
        // second test.
        if (token != null) headers.add("Authorization", "Bearer " + token);
        return client.connectAsync("ws://localhost:" + port + "/ws", new WebSocketHttpHeaders(), headers,
                new StompSessionHandlerAdapter() {});
    }

    @Test
    void alarmCreatedOverHttpIsPushedToSubscriber() throws Exception {
        String admin = adminToken();
        StompSession session = connect(admin).get(10, TimeUnit.SECONDS);
        BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
        // Frames arrive on the client's own thread, so they are handed to the test thread through
        // the blocking queue.
        session.subscribe("/topic/alarms", new StompSessionHandlerAdapter() {
            @Override public Type getPayloadType(StompHeaders h) { return JsonNode.class; }
            @Override public void handleFrame(StompHeaders h, Object payload) { received.add((JsonNode) payload); }
        });
        // Gives the subscription time to register on the server before the alarm is created;
        // without the pause the push could be sent before anyone is subscribed.
        Thread.sleep(500);
        String id = post("/api/alarm-records", admin, Map.of("deviceId", "dev-ws", "alarmContent", "推送测试",
                "severity", "high", "alarmType", "test")).data().path("id").asText();
        JsonNode m;
        // Skips pushes for other alarms until one carries this alarm's id at /data/id. Each poll
        // waits up to 10 seconds, and a null result ends the loop as a timeout.
        do m = received.poll(10, TimeUnit.SECONDS); while (m != null && !id.equals(m.at("/data/id").asText()));
        assertNotNull(m, "未收到告警推送");
        // The pushed envelope names the event in `method` and carries the alarm itself under
        // `data`.
        assertEquals("AlarmReceived", m.path("method").asText());
        session.disconnect();
    }

    /** 无令牌或已注销的令牌均不能建立 STOMP 连接。 */
    @Test
    void connectWithoutValidTokenIsRefused() throws Exception {
        // A refused connection completes the future exceptionally, so get throws
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> connect(null).get(10, TimeUnit.SECONDS));
        // Takes the token from a direct login so that it can be logged out, and then checks that a
        // connection with it is refused as well.
        String token = login("admin", "admin123").data().path("accessToken").asText();
        post("/api/auth/logout", token, null);
        assertThrows(ExecutionException.class, () -> connect(token).get(10, TimeUnit.SECONDS));
    }
}
