package com.drasalin.framework.application.logs.dto;

import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.Data;

/**
 * Paging and filter parameters for operation logs, page 1 of 20 rows by default; the module and
 * keyword filters stay null when omitted.
 */
@Data
public class OperationLogQueryRequest {
    private int page = 1;
    private int pageSize = 20;
    private String module;
    /** 关键词（匹配操作或描述） */
    private String keyword;
    /**
     * Both time bounds bind from ISO-8601 date-time request parameters and stay null when absent.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime startTime;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime endTime;
}
