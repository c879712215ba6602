package com.drasalin.framework.domain.scheduling;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定时任务注解
 * <p>
 * 标注在实现 {@link IScheduledTaskHandler} 接口的类上，
 * 框架启动时自动扫描并注册为动态定时任务。
 *
 * <pre>
 * 调度类型说明：
 * - INTERVAL  间隔执行：每隔 intervalMinutes 分钟执行一次
 * - DAILY_AT  每日定时：每天 dailyHour:dailyMinute 执行
 * - CRON      Cron 表达式：使用 cronExpression 配置
 * </pre>
 *
 * 使用示例：
 * <pre>
 * {@code
 * // 每30分钟执行一次
 * @JydScheduledTask(intervalMinutes = 30, description = "清理过期缓存")
 * @Slf4j
 * @Service
 * public class CacheCleanupTask implements IScheduledTaskHandler {
 *     @Override
 *     public void execute() {
 *         log.info("执行缓存清理...");
 *     }
 * }
 * }
 * </pre>
 *
 * <pre>
 * {@code
 * // 每天凌晨2点执行
 * @JydScheduledTask(
 *     name = "daily-summary",
 *     scheduleType = ScheduleType.DAILY_AT,
 *     dailyHour = 2,
 *     description = "生成每日统计报表"
 * )
 * @Slf4j
 * @Service
 * public class DailySummaryTask implements IScheduledTaskHandler {
 *     @Override
 *     public void execute() {
 *         log.info("生成每日统计报表...");
 *     }
 * }
 * }
 * </pre>
 *
 * <pre>
 * {@code
 * // 使用 Cron 表达式（每5分钟）
 * @JydScheduledTask(
 *     name = "weather-push",
 *     scheduleType = ScheduleType.CRON,
 *     cronExpression = "0 *&#47;5 * * * *",
 *     description = "天气推送"
 * )
 * @Slf4j
 * @Service
 * public class WeatherPushTask implements IScheduledTaskHandler {
 *     @Override
 *     public void execute() {
 *         log.info("执行天气推送...");
 *     }
 * }
 * }
 * </pre>
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JydScheduledTask {

    /**
     * 任务名称（可选）
     *
     * @return 任务名称
     */
    String name() default "";

    /**
     * 调度类型
     *
     * @return 调度类型
     */
    ScheduleType scheduleType() default ScheduleType.INTERVAL;

    /**
     * 间隔分钟数
     * <p>
     * 仅当 scheduleType = INTERVAL 时生效。
     * 表示每隔多少分钟执行一次。默认 5 分钟。
     *
     * @return 间隔分钟数
     */
    int intervalMinutes() default 5;

    /**
     * 每日执行小时
     * <p>
     * 仅当 scheduleType = DAILY_AT 时生效。
     * 取值范围 0-23。配合 {@link #dailyMinute()} 使用。
     * 默认 0（即 00:00）。
     *
     * @return 执行小时（0-23）
     */
    int dailyHour() default 0;

    /**
     * 每日执行分钟
     * <p>
     * 仅当 scheduleType = DAILY_AT 时生效。
     * 取值范围 0-59。默认 0（即整点）。
     *
     * @return 执行分钟（0-59）
     */
    int dailyMinute() default 0;

    /**
     * Cron 表达式
     * <p>
     * 仅当 scheduleType = CRON 时生效。
     * 标准的 6 字段 Cron 表达式：秒 分 时 日 月 周
     *
     * @return Cron 表达式
     */
    String cronExpression() default "";

    /**
     * 启动延迟秒数
     * <p>
     * 应用启动后延迟多少秒再开始执行首次调度。
     * 默认 10 秒。
     *
     * @return 启动延迟秒数
     */
    int startupDelaySeconds() default 10;

    /**
     * 是否启用
     * <p>
     * 设为 false 可临时禁用此定时任务，无需删除代码。
     * 默认 true。
     *
     * @return true=启用
     */
    boolean enabled() default true;

    /**
     * 描述
     *
     * @return 描述信息
     */
    String description() default "";
}
