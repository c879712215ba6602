/*
 * Paging and filter parameters for event queries, defaulting to page 1 with 20 rows; every filter
 * left unset stays null.
 */
package com.drasalin.framework.application.events.dto;

import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.Data;

/**
 * 事件分页查询请求。
 */
@Data
public class EventQueryRequest {
    private int page = 1;
    private int pageSize = 20;
    /** 关键词（匹配事件内容或事件类型） */
    private String keyword;
    private String eventSource;
    private String eventType;
    private String eventLevel;
    private String deviceId;
    private String areaId;
    /**
     * Time bounds are parsed from ISO-8601 date-time request parameters, with the date and time
     * joined by a T, and stay null when omitted.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime startTime;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime endTime;
}
