package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;

import lombok.Getter;
import lombok.Setter;

/**
 * 事件到告警转换规则
 * 定义哪些事件类型应自动生成告警，以及告警的等级和来源。
 */
@TableName("app_event_alarm_rule")
public class EventAlarmRule extends BaseEntityWithStatus {

    /** 规则名称 */
    @TableField("rule_name")
    @Getter @Setter
    private String ruleName = "";

    /** 规则描述 */
    @TableField("description")
    @Getter @Setter
    private String description;

    /** 匹配事件来源：device/access/ai/patrol/system，空=不限 */
    @TableField("match_event_source")
    @Getter @Setter
    private String matchEventSource;

    /** 匹配事件类型（支持多个，逗号分隔），空=不限 */
    @TableField("match_event_type")
    @Getter @Setter
    private String matchEventType;

    /** 匹配最低严重程度：Info/Warning/Critical/Fatal，空=不限 */
    @TableField("match_min_level")
    @Getter @Setter
    private String matchMinLevel;

    /** 匹配内容关键词 */
    @TableField("match_keyword")
    @Getter @Setter
    private String matchKeyword;

    /** 匹配区域（逗号分隔），空=不限 */
    @TableField("match_area_id")
    @Getter @Setter
    private String matchAreaId;

    /** 匹配设备（逗号分隔），空=不限 */
    @TableField("match_device_id")
    @Getter @Setter
    private String matchDeviceId;

    /** 生成的告警严重程度：Info/Warning/Critical/Fatal */
    @TableField("alarm_severity")
    @Getter @Setter
    private String alarmSeverity = "Warning";

    /** 生成的告警来源 */
    @TableField("alarm_source")
    @Getter @Setter
    private String alarmSource = "device";

    /** 生成的告警类型 */
    @TableField("alarm_type")
    @Getter @Setter
    private String alarmType;

    /** 告警是否产生后立即自动恢复（适用于状态变更如上线/离线） */
    @TableField("auto_recoverable")
    @Getter @Setter
    private boolean autoRecoverable = false;

    /** 告警冷却时间（秒），同规则内相同目标的告警不重复产生 */
    @TableField("cooldown_seconds")
    @Getter @Setter
    private int cooldownSeconds = 300;

    /** 排序顺序 */
    @TableField("sort_order")
    @Getter @Setter
    private int sortOrder = 0;
}
