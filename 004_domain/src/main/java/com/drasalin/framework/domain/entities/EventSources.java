/*
 * Holds the event-source strings as constants; DEVICE equals the default eventSource that a new
 * EventRecord starts with.
 */
package com.drasalin.framework.domain.entities;

/**
 * 事件来源标识常量
 */
public final class EventSources {

    /**
     * The private constructor stops anyone from creating an instance.
     */
    private EventSources() {}

    public static final String DEVICE  = "device";   // 设备事件
    public static final String ACCESS  = "access";   // 门禁刷卡/开门
    public static final String AI      = "ai";       // AI 分析结果
    public static final String PATROL  = "patrol";   // 巡更
    public static final String SYSTEM  = "system";   // 系统事件
}
