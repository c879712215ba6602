package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.Getter;
import lombok.Setter;

/**
 * 告警联动执行日志。
 * <p>
 * 每条联动执行结果。
 */
@Getter
@Setter
@TableName("app_alarm_action_log")
public class AlarmActionLog extends BaseEntity {

    /** 关联告警ID */
    @TableField("alarm_id")
    private String alarmId = "";

    /** 关联配置ID */
    @TableField("config_id")
    private String configId = "";

    /** 动作类型 */
    @TableField("action_type")
    private String actionType = "";

    /** 执行结果，默认 success */
    @TableField("execute_result")
    private String executeResult = "success";

    /** 结果消息 */
    @TableField("result_message")
    private String resultMessage;

    /** 错误详情 */
    @TableField("error_detail")
    private String errorDetail;

    /** 执行时间 */
    @TableField("execute_time")
    private LocalDateTime executeTime = LocalDateTime.now(ZoneOffset.UTC);

    /** 执行耗时（毫秒） */
    @TableField("duration_ms")
    private long durationMs;
}
