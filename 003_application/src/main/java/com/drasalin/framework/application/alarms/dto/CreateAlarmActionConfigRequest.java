/*
 * Holds the fields for creating an alarm action configuration; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.drasalin.framework.application.alarms.dto;

import lombok.Data;

@Data
public class CreateAlarmActionConfigRequest {
    private String configName;
    private String description;
    private String matchAlarmSource;
    private String matchAlarmType;
    private String matchMinSeverity;
    private String matchAreaId;
    private String matchDeviceId;
    private String actionType;
    private String actionParams;
    /**
     * Primitive int, so an unset value stays 0.
     */
    private int sortOrder = 0;
}
