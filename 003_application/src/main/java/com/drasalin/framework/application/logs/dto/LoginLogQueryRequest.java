/*
 * Paging and filter parameters for login logs, page 1 of 20 rows by default; the user name and
 * result filters stay null when omitted.
 */
package com.drasalin.framework.application.logs.dto;

import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.Data;

@Data
public class LoginLogQueryRequest {
    private int page = 1;
    private int pageSize = 20;
    /** 用户名（模糊匹配） */
    private String userName;
    /** 登录结果 */
    private String result;
    /**
     * Both time bounds bind from ISO-8601 date-time request parameters and stay null when absent.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime startTime;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime endTime;
}
