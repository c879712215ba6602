/*
 * Checks that business components declared in Parts are picked up and run by the framework inside
 * the started application, against real RabbitMQ and Redis. Handlers and tasks record what
 * happened in Redis lists or in counters, and the tests poll those records with await. Rule graphs
 * are run through RuleEngineService with Step executors that append to the static MARKS list. The
 * last two tests build their own small application contexts, so they can check that listeners and
 * scheduled tasks stop when such a context closes.
 */
package com.drasalin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasalin.framework.domain.messagequeue.IMessageHandler;
import com.drasalin.framework.domain.messagequeue.JydMessageQueueHandler;
import com.drasalin.framework.domain.messagequeue.MessageHandleResult;
import com.drasalin.framework.domain.scheduling.IScheduledTaskHandler;
import com.drasalin.framework.domain.scheduling.JydScheduledTask;
import com.drasalin.framework.domain.scheduling.ScheduleType;
import com.drasalin.framework.event.mq.MessageQueueAutoRegistrar;
import com.drasalin.framework.event.scheduling.ScheduledTaskAutoRegistrar;
import com.drasalin.framework.ruleengine.GraphData;
import com.drasalin.framework.ruleengine.GraphEdge;
import com.drasalin.framework.ruleengine.GraphNode;
import com.drasalin.framework.ruleengine.INodeExecutor;
import com.drasalin.framework.ruleengine.NodeContext;
import com.drasalin.framework.ruleengine.NodeExecuteResult;
import com.drasalin.framework.ruleengine.RuleEngineService;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 业务方的 MQ 处理器、定时任务与规则节点执行器在启动的应用中由框架自动注册并运行（真实 RabbitMQ / Redis）。
 */
class MessagingAndSchedulingTest extends ApiTestSupport {

    /**
     * LOCK is the Redis key the test expects the framework to hold while jyd-test-cron runs. RUNS
     * collects the lock value seen at each run.
     */
    static final String EXCHANGE = "jyd.test.orders", LOCK = "scheduled-task:jyd-test-cron", RUNS = "jyd-test:cron-runs";
    /**
     * A thread-safe list that the Step executor beans append to and that the tests read and clear.
     */
    static final List<String> MARKS = new CopyOnWriteArrayList<>();

    public record Parcel(String id, String action) {}

    /** 每次投递记入 Redis（同一队列可能有多个进程消费）；ok 成功，retry 首次要求重试，boom 抛异常。 */
    @JydMessageQueueHandler(queueName = "jyd.test.orders.q", exchangeName = EXCHANGE, routingKey = "order.*")
    record OrderHandler(StringRedisTemplate redis) implements IMessageHandler<Parcel> {
        public MessageHandleResult handle(Parcel o) {
            // n is the list length after this push. The first "retry" delivery sees n = 1 and asks
            // for a retry, the redelivery sees n = 2 and succeeds. "boom" is recorded once before
            // it throws.
            long n = redis.opsForList().rightPush("jyd-test:mq:" + o.id(), o.toString());
            redis.expire("jyd-test:mq:" + o.id(), Duration.ofMinutes(5));
            if ("boom".equals(o.action())) throw new IllegalStateException("boom");
            return "retry".equals(o.action()) && n < 2 ? MessageHandleResult.retry("again") : MessageHandleResult.ok();
        }
    }

    /** 每秒执行，把执行时锁键的值记入 Redis（各进程的同名任务共用一把锁）。 */
    @JydScheduledTask(name = "jyd-test-cron", scheduleType = ScheduleType.CRON, cronExpression = "* * * * * *",
            startupDelaySeconds = 0)
    record CronTask(StringRedisTemplate redis) implements IScheduledTaskHandler {
        public void execute() {
            // String.valueOf turns a missing lock into the text "null". The lock test looks for
            // exactly that text.
            redis.opsForList().rightPush(RUNS, String.valueOf(redis.opsForValue().get(LOCK)));
            redis.expire(RUNS, Duration.ofMinutes(1));
        }
    }

    @JydScheduledTask(name = "jyd-test-ticker", scheduleType = ScheduleType.CRON, cronExpression = "* * * * * *",
            startupDelaySeconds = 0)
    static class Ticker implements IScheduledTaskHandler {
        final AtomicInteger runs = new AtomicInteger();

        public void execute() { runs.incrementAndGet(); }
    }

    /** 未命名、同时首次触发且执行较久的间隔任务。 */
    abstract static class Slow implements IScheduledTaskHandler {
        final AtomicInteger runs = new AtomicInteger();

        /**
         * Each run lasts at least 800 ms. Both tasks share startup delay and interval, so their
         * first runs overlap. An interrupt is re-flagged on the thread instead of being swallowed.
         */
        public void execute() {
            try { Thread.sleep(800); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            runs.incrementAndGet();
        }
    }

    /**
     * No name is given. The test expects the lock key to be "scheduled-task:" plus the class name,
     * so SlowA and SlowB get separate locks.
     */
    @JydScheduledTask(intervalMinutes = 1, startupDelaySeconds = 2)
    static class SlowA extends Slow {}

    @JydScheduledTask(intervalMinutes = 1, startupDelaySeconds = 2)
    static class SlowB extends Slow {}

    /** 只注册在单独的上下文中，用来看上下文关闭后监听是否停止。 */
    @JydMessageQueueHandler(queueName = "jyd.test.stop.q", exchangeName = "jyd.test.stop", routingKey = "stop")
    static class StopHandler implements IMessageHandler<Parcel> {
        public MessageHandleResult handle(Parcel o) { return MessageHandleResult.ok(); }
    }

    @JydScheduledTask(name = "jyd-test-daily", scheduleType = ScheduleType.DAILY_AT, dailyHour = 23, dailyMinute = 59)
    static class DailyTask implements IScheduledTaskHandler {
        public void execute() {}
    }

    /** t.add：value 加上配置 n；t.gate：value ≥ n 才放行；其它：记下节点与 value。 */
    record Step(String type) implements INodeExecutor {
        public String getNodeType() { return type; }

        /**
         * "value" must be an Integer in the input data. A missing node config "n" counts as 0.
         */
        public NodeExecuteResult execute(NodeContext c) {
            int v = (Integer) c.getInputData().get("value");
            int n = Integer.parseInt(c.getNodeConfig().getOrDefault("n", "0"));
            return switch (type) {
                case "t.add" -> NodeExecuteResult.ok(Map.of("value", v + n));
                // conditionNotMet is what stops the branch below the gate, as the first graph test
                // shows.
                case "t.gate" -> v >= n ? NodeExecuteResult.ok() : NodeExecuteResult.conditionNotMet();
                default -> { MARKS.add(c.getNodeId() + "=" + v); yield NodeExecuteResult.ok(); }
            };
        }
    }

    /** 业务方的部分，经 {@link BusinessBeans} 导入共用上下文。 */
    static class Parts {
        @Bean OrderHandler orderHandler(StringRedisTemplate redis) { return new OrderHandler(redis); }
        @Bean CronTask cronTask(StringRedisTemplate redis) { return new CronTask(redis); }
        @Bean SlowA slowA() { return new SlowA(); }
        @Bean SlowB slowB() { return new SlowB(); }
        @Bean DailyTask dailyTask() { return new DailyTask(); }
        @Bean INodeExecutor testAdd() { return new Step("t.add"); }
        @Bean INodeExecutor testGate() { return new Step("t.gate"); }
        @Bean INodeExecutor testMark() { return new Step("t.mark"); }
    }

    @Autowired RabbitTemplate rabbit;
    @Autowired StringRedisTemplate redis;
    @Autowired RuleEngineService ruleEngine;
    /**
     * Injects both the SlowA and the SlowB bean.
     */
    @Autowired List<Slow> slow;

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then asserts the condition once more, so
     * a timeout fails the test.
     */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(ok.getAsBoolean());
    }

    /** 发布一条消息，等它到达并确认按类型收到，返回其投递记录。 */
    Supplier<List<String>> publish(String action) throws Exception {
        // The routing key order.created matches the handler's "order.*" binding. The payload is
        // sent as a JSON string, and the first record must equal the Parcel's toString, which
        // shows it was read back as a typed Parcel.
        Parcel o = new Parcel("o" + System.nanoTime(), action);
        rabbit.convertAndSend(EXCHANGE, "order.created", objectMapper.writeValueAsString(o));
        Supplier<List<String>> seen = () -> redis.opsForList().range("jyd-test:mq:" + o.id(), 0, -1);
        await(() -> !seen.get().isEmpty());
        assertEquals(o.toString(), seen.get().get(0));
        return seen;
    }

    @Test
    void messageArrivesTypedRetryIsRedeliveredExceptionIsDropped() throws Exception {
        publish("ok");
        Supplier<List<String>> retried = publish("retry");
        await(() -> retried.get().size() == 2);
        Supplier<List<String>> boom = publish("boom");
        // After 1.5 seconds, "boom" must still have exactly one delivery and "retry" no third one.
        Thread.sleep(1500);
        assertEquals(1, boom.get().size());
        assertEquals(2, retried.get().size());
    }

    @Test
    void cronTaskRunsUnderRedisLockAndSkipsWhileAnotherHolderHoldsIt() throws Exception {
        // Counting starts from the current length, because earlier runs and other processes may
        // already have appended to the list.
        long start = redis.opsForList().size(RUNS);
        await(() -> redis.opsForList().size(RUNS) >= start + 2);
        assertFalse(redis.opsForList().range(RUNS, start, -1).contains("null"), "执行时应持有锁");
        // A foreign lock value makes the task skip. The 300 ms pause lets a run already in
        // progress finish before the baseline is taken, and the next 2.5 s, about two cron ticks,
        // must add nothing.
        redis.opsForValue().set(LOCK, "other-holder", Duration.ofSeconds(10));
        Thread.sleep(300);
        long held = redis.opsForList().size(RUNS);
        Thread.sleep(2500);
        assertEquals(held, redis.opsForList().size(RUNS));
        // Once the lock is released, runs must resume.
        redis.delete(LOCK);
        await(() -> redis.opsForList().size(RUNS) > held);
    }

    /** 间隔任务执行后锁保留到过期，触发时刻不同的其它实例在本周期内跳过。 */
    @Test
    void unnamedIntervalTasksStartingTogetherBothRunAndKeepTheirLocks() throws Exception {
        await(() -> slow.stream().allMatch(s -> s.runs.get() >= 1));
        // The lock keys still exist after both tasks have run, because interval task locks are
        // kept until they expire.
        assertTrue(redis.hasKey("scheduled-task:" + SlowA.class.getName()));
        assertTrue(redis.hasKey("scheduled-task:" + SlowB.class.getName()));
    }

    @Test
    void ruleGraphPassesOutputsOnAndStopsBranchWhoseConditionFails() {
        GraphData g = new GraphData();
        // s and x have no edges. x has an unregistered type, and executeGraph must still return
        // true. With value 5: s marks 5, a adds 1 to make 6, the gate's 6 >= 5 passes, and r marks
        // 6. With value 3: a gives 4, the gate fails, so r does not run and only s=3 is marked.
        g.setNodes(List.of(node("s", "t.mark", "0"), node("a", "t.add", "1"), node("g", "t.gate", "5"),
                node("r", "t.mark", "0"), node("x", "t.unknown", "0")));
        g.setEdges(List.of(edge("a", "g"), edge("g", "r")));
        MARKS.clear();
        assertTrue(ruleEngine.executeGraph(g, Map.of("value", 5)));
        assertEquals(List.of("s=5", "r=6"), MARKS);
        MARKS.clear();
        ruleEngine.executeGraph(g, Map.of("value", 3));
        assertEquals(List.of("s=3"), MARKS);
    }

    @Test
    void ruleGraphRunsJoinedNodeOnceAndEndsLoops() {
        GraphData g = new GraphData();
        g.setNodes(List.of(node("s", "t.add", "1"), node("a", "t.mark", "0"), node("b", "t.mark", "0"),
                node("j", "t.mark", "0")));
        // s adds 1 and feeds a and b. Both lead to j, and j points back to a. The expected marks
        // show j runs once despite its two incoming edges, and the back edge does not run a again.
        g.setEdges(List.of(edge("s", "a"), edge("s", "b"), edge("a", "j"), edge("b", "j"), edge("j", "a")));
        MARKS.clear();
        assertTrue(ruleEngine.executeGraph(g, Map.of("value", 5)));
        assertEquals(List.of("a=6", "j=6", "b=6"), MARKS);
    }

    static GraphNode node(String id, String type, String n) {
        GraphNode node = new GraphNode();
        node.setId(id);
        node.setType(type);
        node.setConfig(Map.of("n", n));
        return node;
    }

    static GraphEdge edge(String from, String to) {
        GraphEdge e = new GraphEdge();
        e.setSourceId(from);
        e.setTargetId(to);
        return e;
    }

    @Test
    void messageListenersStopWhenContextCloses() throws Exception {
        // The factory lives outside the test context, so the test can still query the queue after
        // that context closes, and it is destroyed at the end.
        CachingConnectionFactory cf = new CachingConnectionFactory("127.0.0.1");
        RabbitAdmin admin = new RabbitAdmin(cf);
        AnnotationConfigApplicationContext app = new AnnotationConfigApplicationContext();
        // 连接工厂不归该上下文管理，关闭时连接保留，只看监听容器是否停止
        app.register(StopHandler.class);
        app.registerBean(MessageQueueAutoRegistrar.class, () -> new MessageQueueAutoRegistrar(app, cf, objectMapper));
        app.refresh();
        // The consumer count on the queue is 1 after refresh and must drop to 0 after close.
        await(() -> admin.getQueueInfo("jyd.test.stop.q").getConsumerCount() == 1);
        app.close();
        await(() -> admin.getQueueInfo("jyd.test.stop.q").getConsumerCount() == 0);
        // The queue is deleted so a later run starts without it.
        admin.deleteQueue("jyd.test.stop.q");
        cf.destroy();
    }

    @Test
    void scheduledTasksStopWhenContextCloses() throws Exception {
        AnnotationConfigApplicationContext app = new AnnotationConfigApplicationContext();
        // The context holds only Ticker and the registrar, so closing it affects no other
        // scheduled task.
        app.register(Ticker.class, ScheduledTaskAutoRegistrar.class);
        app.refresh();
        Ticker ticker = app.getBean(Ticker.class);
        await(() -> ticker.runs.get() >= 2);
        app.close();
        // The count is taken right after close and must not change over the next 2.5 s, about two
        // cron ticks.
        int runs = ticker.runs.get();
        Thread.sleep(2500);
        assertEquals(runs, ticker.runs.get());
    }
}
