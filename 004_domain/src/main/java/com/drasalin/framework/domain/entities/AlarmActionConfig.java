package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;

import lombok.Getter;
import lombok.Setter;

/**
 * 告警联动配置。
 * <p>
 * 可维护的联动动作表：匹配条件 + 触发动作 + 参数。
 */
@Getter
@Setter
@TableName("app_alarm_action_config")
public class AlarmActionConfig extends BaseEntityWithStatus {

    /** 名称 */
    @TableField("config_name")
    private String configName = "";

    /** 描述 */
    @TableField("description")
    private String description;

    // ── 匹配条件 ──────────────────────────────────────────

    /** 匹配告警来源 */
    @TableField("match_alarm_source")
    private String matchAlarmSource;

    /** 匹配告警类型 */
    @TableField("match_alarm_type")
    private String matchAlarmType;

    /** 匹配最低严重度 */
    @TableField("match_min_severity")
    private String matchMinSeverity;

    /** 匹配区域ID */
    @TableField("match_area_id")
    private String matchAreaId;

    /** 匹配设备ID */
    @TableField("match_device_id")
    private String matchDeviceId;

    // ── 执行动作 ──────────────────────────────────────────

    /** 动作类型: notify / log / work_order 等 */
    @TableField("action_type")
    private String actionType = "";

    /** 动作参数 */
    @TableField("action_params")
    private String actionParams;

    /** 排序权重 */
    @TableField("sort_order")
    private int sortOrder = 0;
}
