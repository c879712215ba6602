package com.drasalin.framework.application.events.dto;

import lombok.Data;

/**
 * 创建/更新事件告警规则请求 DTO。
 */
@Data
public class CreateEventAlarmRuleRequest {
    // 规则基本信息
    private String ruleName;
    /**
     * The same request type is taken by both create and update, so any field added to this class
     * reaches both calls.
     */
    private String description;

    // ── 匹配条件 ──
    /** 匹配事件来源 */
    private String matchEventSource;
    /** 匹配事件类型 */
    private String matchEventType;
    /** 匹配最低事件级别 */
    private String matchMinLevel;
    /** 匹配关键词 */
    private String matchKeyword;
    /** 匹配区域 ID */
    private String matchAreaId;
    /** 匹配设备 ID */
    private String matchDeviceId;

    // ── 告警动作 ──
    /** 触发的告警严重等级 */
    private String alarmSeverity;
    /** 触发的告警来源 */
    private String alarmSource;
    /** 触发的告警类型 */
    private String alarmType;
    /** 是否可自动恢复 */
    private boolean autoRecoverable = false;

    /** 冷却时间（秒） */
    private int cooldownSeconds = 300;
    /** 排序顺序 */
    private int sortOrder = 0;
}
