/*
 * Holds the data for creating an alarm, with device, area and optional AI or media details; Lombok
 * @Data generates accessors, equals, hashCode and toString.
 */
package com.drasalin.framework.application.alarms.dto;

import lombok.Data;

@Data
public class CreateAlarmRequest {
    private String deviceId;
    private String deviceName;
    private String deviceCode;
    private String areaId;
    private String areaName;
    private String alarmContent;
    private String severity;
    private String alarmType;
    private String alarmSource;
    /**
     * Boxed Boolean, so it stays null when not supplied.
     */
    private Boolean autoRecoverable;
    private String snapshotUrl;
    private String videoClipUrl;
    private String cameraId;
    private String aiModelId;
    private Double aiConfidence;
    private String iotMatrixEventId;
    private String attributes;
}
