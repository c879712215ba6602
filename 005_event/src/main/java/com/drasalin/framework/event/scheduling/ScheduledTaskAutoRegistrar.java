/*
 * Schedules each enabled IScheduledTaskHandler bean whose class carries JydScheduledTask on a
 * four-thread scheduler built once all singletons exist, with a cron, fixed-delay or daily trigger
 * chosen from the annotation. Every run is wrapped to first take a lock keyed by task name through
 * IRedisService, valued with this instance's random id, and skips the run if the lock is refused.
 * With no IRedisService bean, a built-in implementation whose lock always succeeds is used, so
 * every instance runs every task. destroy shuts the scheduler down only if registration has
 * created it.
 */
package com.drasalin.framework.event.scheduling;

import com.drasalin.framework.application.redis.IRedisService;
import com.drasalin.framework.application.redis.ScoredMember;
import com.drasalin.framework.domain.scheduling.IScheduledTaskHandler;
import com.drasalin.framework.domain.scheduling.JydScheduledTask;
import com.drasalin.framework.domain.scheduling.ScheduleType;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Component;

/**
 * 定时任务自动注册器。
 * <p>
 * 在所有单例 Bean 实例化完成后（{@link SmartInitializingSingleton#afterSingletonsInstantiated()}），
 * 扫描所有标注了 {@link JydScheduledTask} 的 {@link IScheduledTaskHandler} 实现，
 * 根据其 {@link ScheduleType} 注册对应的定时调度任务。
 * </p>
 * <p>
 * 并发安全：由 {@link IRedisService} 负责分布式锁，本类仅通过
 * {@link IRedisService#lock(String, String, Duration)} / {@link IRedisService#unlock(String, String)}
 * 间接操作 Redis 锁，从而实现多实例互斥。
 *
 * <p>
 * 容器中没有可用的 {@link IRedisService} 时，使用内置的无操作锁实现（退化为单实例执行）；
 * 存在 {@link IRedisService} 时使用其锁，多实例部署下保证每个计划任务
 * 在同一时刻只由一个节点执行。
 * </p>
 * <p>
 * 该类不依赖 Redis，不会阻止 Spring 上下文启动。
 * </p>
 */
@Component
public class ScheduledTaskAutoRegistrar implements SmartInitializingSingleton, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskAutoRegistrar.class);

    /** 分布式锁最小有效期（秒），防止过短锁在任务执行完毕前意外释放。 */
    private static final long MIN_LOCK_SECONDS = 30;

    // ── 锁键前缀 ──
    private static final String LOCK_KEY_PREFIX = "scheduled-task:";

    private final ApplicationContext ctx;
    private final IRedisService redis;
    /**
     * Random per registrar, so this process locks and unlocks under a value distinct from other
     * instances.
     */
    private final String instanceId;
    /**
     * Null until afterSingletonsInstantiated runs, hence the null check in destroy.
     */
    private ThreadPoolTaskScheduler scheduler;

    @SuppressWarnings("null")
    public ScheduledTaskAutoRegistrar(ApplicationContext ctx,
                                       ObjectProvider<IRedisService> redisProvider) {
        this.ctx = ctx;
        var r = redisProvider.getIfAvailable();
        // getIfAvailable returns null when no IRedisService bean exists; the no-op fallback then
        // grants every lock.
        this.redis = r != null ? r : noOp();
        this.instanceId = UUID.randomUUID().toString();
    }

    @Override
    public void afterSingletonsInstantiated() {
        scheduler = new ThreadPoolTaskScheduler();
        // All tasks share four threads, so a fifth overlapping run waits for a free one.
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("jyd-sched-");
        scheduler.initialize();

        Map<String, IScheduledTaskHandler> handlers = ctx.getBeansOfType(IScheduledTaskHandler.class);

        for (IScheduledTaskHandler handler : handlers.values()) {
            var ann = handler.getClass().getAnnotation(JydScheduledTask.class);
            if (ann == null || !ann.enabled()) continue;

            var lockExpiry = computeLockExpiry(ann);
            var task = buildLockedTask(handler, ann, lockExpiry);
            // Used for CRON and DAILY_AT only; INTERVAL gets the same delay as the trigger's
            // initial delay.
            var startAt = Instant.now().plusSeconds(ann.startupDelaySeconds());

            switch (ann.scheduleType()) {
                case CRON -> {
                    var trigger = new CronTrigger(ann.cronExpression());
                    // A one-shot task at startAt registers the repeating cron task, so fire times
                    // before the startup delay ends are not run.
                    scheduler.schedule(() -> scheduler.schedule(task, trigger), startAt);
                }
                case INTERVAL -> {
                    // PeriodicTrigger is fixed-delay by default: with 5 minutes and a 60-second
                    // startup delay, the first run is one minute after registration and each next
                    // one 5 minutes after the previous run ends.
                    var trigger = new PeriodicTrigger(Duration.ofMinutes(ann.intervalMinutes()));
                    trigger.setInitialDelay(Duration.ofSeconds(ann.startupDelaySeconds()));
                    scheduler.schedule(task, trigger);
                }
                case DAILY_AT -> {
                    // Spring cron starts with seconds, so dailyHour 2 and dailyMinute 30 give "0
                    // 30 2 * * *", firing daily at 02:30:00 in the server's default time zone.
                    var trigger = new CronTrigger(String.format("0 %d %d * * *", ann.dailyMinute(), ann.dailyHour()));
                    scheduler.schedule(() -> scheduler.schedule(task, trigger), startAt);
                }
            }
            log.info("定时任务已注册: {} type={} lockExpiry={}s", ann.name(), ann.scheduleType(), lockExpiry.getSeconds());
        }
    }

    @Override
    public void destroy() {
        if (scheduler != null) scheduler.shutdown();
    }

    /**
     * 构建带 Redis 分布式锁保护的 Runnable 包装器。
     * <p>
     * 在多实例部署下，只有持有锁的实例会执行任务，其余实例跳过本轮。
     * 间隔任务各实例的触发时刻不对齐，其锁不在执行后释放，而是保留到过期（间隔的 80%），
     * 使每个周期只有一个实例执行。
     * </p>
     */
    private Runnable buildLockedTask(IScheduledTaskHandler handler, JydScheduledTask ann, Duration lockExpiry) {
        // An empty name falls back to the handler's fully qualified class name; handlers sharing a
        // non-empty name share one lock.
        var lockKey = LOCK_KEY_PREFIX + (ann.name().isEmpty() ? handler.getClass().getName() : ann.name());
        return () -> {
            // Tried on every fire with the same expiry; false means another holder has the key,
            // while the no-op service always returns true.
            boolean acquired = redis.lock(lockKey, instanceId, lockExpiry);
            if (!acquired) {
                log.debug("定时任务 [{}] 已由其他实例持有锁，跳过本轮。", ann.name());
                return;
            }
            try {
                handler.execute();
            } catch (Exception e) {
                log.error("定时任务执行失败: {}", ann.name(), e);
            } finally {
                // Being in finally, a failing CRON or DAILY_AT run still releases its key;
                // INTERVAL keys stay until expiry.
                if (ann.scheduleType() != ScheduleType.INTERVAL) redis.unlock(lockKey, instanceId);
            }
        };
    }

    /**
     * 根据调度配置计算合理的锁过期时间，防止过短导致任务未完成时锁被抢占。
     */
    private Duration computeLockExpiry(JydScheduledTask ann) {
        // An interval of zero or less skips the 80% rule and gets 30 seconds. For 10 minutes,
        // 10*60*0.8 gives 480 seconds; for 1 minute, 48 seconds, still above the 30-second floor.
        if (ann.scheduleType() == ScheduleType.INTERVAL && ann.intervalMinutes() > 0) {
            // 如果间隔为 N 分钟，锁过期时间取 N 分钟的 80%（但至少 MIN_LOCK_SECONDS）
            long expirySecs = Math.max((long)(ann.intervalMinutes() * 60 * 0.8), MIN_LOCK_SECONDS);
            return Duration.ofSeconds(expirySecs);
        }
        return Duration.ofSeconds(MIN_LOCK_SECONDS);
    }

    // ── 内置无操作 IRedisService（容器中没有 IRedisService 时使用）──
    //    加锁总是成功，确保 Redis 不可用时系统仍正常运行（单实例）。
    private static IRedisService noOp() {
        // Reads return null, false, zero or an empty collection and writes do nothing; only lock
        // and unlock report success, which is all buildLockedTask relies on.
        return new IRedisService() {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public <T> void set(String key, T value) {
            }

            @Override
            public <T> void set(String key, T value, Duration expiry) {
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return null;
            }

            @Override
            public boolean delete(String key) {
                return false;
            }

            @Override
            public boolean exists(String key) {
                return false;
            }

            @Override
            public long increment(String key, long delta) {
                return 0;
            }

            @Override
            public void setHashField(String key, String field, String value) {
            }

            @Override
            public void setHashField(String key, String field, String value, Duration hashExpiry) {
            }

            @Override
            public String getHashField(String key, String field) {
                return null;
            }

            @Override
            public boolean deleteHashField(String key, String field) {
                return false;
            }

            @Override
            public Map<String, String> getHashAll(String key) {
                return Collections.emptyMap();
            }

            @Override
            public boolean lock(String key, String value, Duration expiry) {
                // Always true, so nothing keeps two instances from running the same task at once.
                return true;
            }

            @Override
            public boolean unlock(String key, String value) {
                return true;
            }

            @Override
            public void sortedSetAdd(String key, String member, double score) {
            }

            @Override
            public List<ScoredMember> getSortedSetRangeByScore(String key, double min, double max) {
                return Collections.emptyList();
            }

            @Override
            public void sortedSetRemoveRangeByScore(String key, double min, double max) {
            }

            @Override
            public void listAppend(String key, List<String> values, Duration ttl) {
            }

            @Override
            public List<String> listRange(String key, long start, long end) {
                return Collections.emptyList();
            }

            @Override
            public boolean expire(String key, Duration ttl) {
                return false;
            }
        };
    }
}
