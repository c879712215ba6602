package com.drasalin.framework.domain.scheduling;

/**
 * 定时任务调度类型
 */
public enum ScheduleType {

    /**
     * 间隔执行
     * 每隔 N 分钟执行一次
     */
    INTERVAL,

    /**
     * 每日定时
     * 每天固定时间点执行
     */
    DAILY_AT,

    /**
     * Cron 表达式
     * 使用标准的 6 字段 Cron 表达式：秒 分 时 日 月 周
     */
    CRON
}
