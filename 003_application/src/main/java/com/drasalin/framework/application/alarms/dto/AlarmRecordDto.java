/*
 * Flat view of an alarm for clients. It pairs device and area ids with their names, and the device
 * also with its code. It tracks the alarm's life from raised to acknowledged to resolved, each
 * later step with a time, user id and display name, plus a resolve remark. It also carries the
 * autoRecoverable flag, the iotMatrixEventId and the attributes as a raw string.
 */
package com.drasalin.framework.application.alarms.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 告警记录 DTO
 */
@Data
public class AlarmRecordDto {
    private String id;
    private String deviceId;
    private String deviceName;
    private String deviceCode;
    private String areaId;
    private String areaName;
    private String alarmType;
    private String alarmSource;
    private String alarmContent;
    private String severity;
    private String alarmStatus;
    private boolean autoRecoverable;
    private LocalDateTime alarmTime;
    private LocalDateTime acknowledgeTime;
    private String acknowledgeBy;
    private String acknowledgeName;
    private LocalDateTime resolveTime;
    private String resolveBy;
    private String resolveName;
    private String resolveRemark;
    private String iotMatrixEventId;
    private String attributes;
    private LocalDateTime createTime;
}
