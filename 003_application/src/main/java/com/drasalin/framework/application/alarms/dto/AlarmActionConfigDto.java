/*
 * Data carrier for a linkage action configuration: match criteria on alarm source, type, minimum
 * severity, area and device, the action type with its parameters as a raw string, a sort order, a
 * status and the creation time.
 */
package com.drasalin.framework.application.alarms.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 联动动作配置 DTO
 */
@Data
public class AlarmActionConfigDto {
    private String id;
    private String configName;
    private String description;
    private String matchAlarmSource;
    private String matchAlarmType;
    private String matchMinSeverity;
    private String matchAreaId;
    private String matchDeviceId;
    private String actionType;
    private String actionParams;
    private int sortOrder;
    /** 状态：1 启用，0 禁用 */
    private int status;
    private LocalDateTime createTime;
}
