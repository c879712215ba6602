package com.drasalin.framework.domain.scheduling;

/**
 * 定时任务处理器接口
 * 所有定时任务处理器必须实现此接口
 *
 * 实现类示例：
 * <pre>
 * {@code
 * @JydScheduledTask(intervalMinutes = 30)
 * @Slf4j
 * @Service
 * public class MyCleanupTask implements IScheduledTaskHandler {
 *     @Override
 *     public void execute() {
 *         log.info("开始清理过期数据...");
 *         // 业务逻辑
 *     }
 * }
 * }
 * </pre>
 *
 * 注意：
 * - 实现类必须同时标注 @JydScheduledTask 注解
 * - 实现类必须注册为 Spring Bean（标注 @Service 或 @Component）
 */
public interface IScheduledTaskHandler {

    /**
     * 执行定时任务的业务逻辑
     * <p>
     * 框架会在调度时自动调用此方法。
     */
    void execute();
}
