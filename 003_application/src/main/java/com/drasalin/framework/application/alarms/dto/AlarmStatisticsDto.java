/*
 * Alarm counters: total active alarms, one count per named severity, and today's acknowledgement
 * and resolution counts held as longs.
 */
package com.drasalin.framework.application.alarms.dto;

import lombok.Data;

/**
 * 告警统计 DTO
 */
@Data
public class AlarmStatisticsDto {
    /** 活动告警总数 */
    private int totalActive;
    private int critical;
    private int major;
    private int minor;
    private int warning;
    /** 今日确认数 */
    private long acknowledgedToday;
    /** 今日解决数 */
    private long resolvedToday;
}
