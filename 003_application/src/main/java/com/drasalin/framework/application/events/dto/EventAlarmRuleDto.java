/*
 * Data carrier for an event alarm rule: match criteria on event source, type, minimum level,
 * keyword, area and device, together with the alarm severity, source, type and auto-recover flag
 * it specifies. It also holds a cooldown in seconds, a sort order and the creation time.
 */
package com.drasalin.framework.application.events.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 事件告警规则 DTO。
 */
@Data
public class EventAlarmRuleDto {
    private String id;
    private String ruleName;
    private String description;
    private String matchEventSource;
    private String matchEventType;
    private String matchMinLevel;
    private String matchKeyword;
    private String matchAreaId;
    private String matchDeviceId;
    private String alarmSeverity;
    private String alarmSource;
    private String alarmType;
    private boolean autoRecoverable;
    private int cooldownSeconds;
    private int sortOrder;
    /** 状态：1 启用，0 禁用 */
    private int status;
    private LocalDateTime createTime;
}
