package com.drasalin.framework.application.events.dto;

import java.util.Map;

import lombok.Data;

/**
 * 事件统计 DTO。
 */
@Data
public class EventStatisticsDto {
    /** 总数 */
    private int total;
    /** 按来源统计 */
    private Map<String, Long> bySource;
    /** 按类型统计 */
    private Map<String, Long> byType;
    /** 按级别统计 */
    private Map<String, Long> byLevel;
}
