package com.drasalin.framework.api.realtime;

import com.drasalin.framework.application.common.IRealTimePusher;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * 基于 Spring STOMP 实现实时推送。
 * <p>{@code @Primary} 使 Spring 优先注入此实现。</p>
 * <p>推送数据以 {@code { "method": "", "data": {} }} 结构封装。</p>
 */
@Primary
@Component
public class StompRealTimePusher implements IRealTimePusher {

    private static final Logger log = LoggerFactory.getLogger(StompRealTimePusher.class);

    private final SimpMessagingTemplate messagingTemplate;

    public StompRealTimePusher(SimpMessagingTemplate messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
    }

    @Override
    public void pushToDevice(String deviceId, String method, Object data) {
        // deviceId is appended as given, so it becomes part of the topic path, e.g. "d1" gives
        // /topic/device/d1.
        String destination = "/topic/device/" + deviceId;
        // Map.of rejects nulls, so a null method or data throws NullPointerException here, before
        // the try, and reaches the caller.
        Map<String, Object> envelope = Map.of("method", method, "data", data);
        try {
            // Send failures are only logged. A failed push never fails the caller's operation.
            messagingTemplate.convertAndSend(destination, envelope);
        } catch (Exception ex) {
            log.warn("STOMP 推送失败: destination={}, error={}", destination, ex.getMessage());
        }
    }

    @Override
    public void pushToArea(String areaId, String method, Object data) {
        String destination = "/topic/area/" + areaId;
        Map<String, Object> envelope = Map.of("method", method, "data", data);
        try {
            messagingTemplate.convertAndSend(destination, envelope);
        } catch (Exception ex) {
            log.warn("STOMP 推送失败: destination={}, error={}", destination, ex.getMessage());
        }
    }

    @Override
    public void pushAlarm(Object alarmData) {
        // A null alarmData also throws from Map.of instead of being logged.
        Map<String, Object> envelope = Map.of("method", "AlarmReceived", "data", alarmData);
        try {
            messagingTemplate.convertAndSend("/topic/alarms", envelope);
        } catch (Exception ex) {
            log.warn("STOMP 告警推送失败: error={}", ex.getMessage());
        }
    }

    @Override
    public void pushEvent(Object eventData) {
        Map<String, Object> envelope = Map.of("method", "EventReceived", "data", eventData);
        try {
            messagingTemplate.convertAndSend("/topic/events", envelope);
        } catch (Exception ex) {
            log.warn("STOMP 事件推送失败: error={}", ex.getMessage());
        }
    }

    @Override
    public void pushNotification(String userId, Object notification) {
        Map<String, Object> envelope = Map.of("method", "NotificationReceived", "data", notification);
        try {
            // userId must equal the Principal name set at STOMP CONNECT (the JWT uid), or no
            // session receives the message.
            messagingTemplate.convertAndSendToUser(userId, "/queue/notifications", envelope);
        } catch (Exception ex) {
            log.warn("STOMP 通知推送失败: userId={}, error={}", userId, ex.getMessage());
        }
    }
}
