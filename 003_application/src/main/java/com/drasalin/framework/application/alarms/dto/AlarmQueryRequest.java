/*
 * Paging and filter parameters for alarm queries, defaulting to page 1 with 20 rows; every filter
 * left unset stays null.
 */
package com.drasalin.framework.application.alarms.dto;

import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.Data;

/**
 * 告警分页查询请求
 */
@Data
public class AlarmQueryRequest {
    private int page = 1;
    private int pageSize = 20;
    /** 关键词（匹配告警内容或设备名称） */
    private String keyword;
    private String severity;
    private String alarmStatus;
    private String alarmSource;
    private String deviceId;
    private String areaId;
    /**
     * Both time bounds are parsed from ISO-8601 date-time request parameters, with the date and
     * time joined by a T, and stay null when omitted.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime startTime;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime endTime;
}
