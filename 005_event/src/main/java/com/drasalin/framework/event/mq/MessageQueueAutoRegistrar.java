/*
 * Turns each IMessageHandler bean whose class carries JydMessageQueueHandler into a running
 * RabbitMQ consumer once all singletons exist. For each one it declares a durable exchange, queue
 * and binding, then starts a listener container that parses every body with the shared
 * ObjectMapper into the handler's generic type and acks or nacks from the handler's result. The
 * started containers go into a list that destroy walks at shutdown.
 */
package com.drasalin.framework.event.mq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.domain.messagequeue.IMessageHandler;
import com.drasalin.framework.domain.messagequeue.JydMessageQueueHandler;
import com.drasalin.framework.domain.messagequeue.MessageHandleResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.HeadersExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;

/**
 * RabbitMQ 消息队列处理器自动注册器。
 * <p>
 * 在所有单例 Bean 实例化完成后（{@link SmartInitializingSingleton#afterSingletonsInstantiated()}），
 * 扫描所有标注了 {@link JydMessageQueueHandler} 的 {@link IMessageHandler} 实现，自动完成：
 * <ol>
 *   <li>声明交换机（类型由注解的 exchangeType 决定）。</li>
 *   <li>声明队列。</li>
 *   <li>绑定交换机与队列。</li>
 *   <li>配置并启动 {@link SimpleMessageListenerContainer} 监听队列消息。</li>
 * </ol>
 * 开发者无需手动注册消费者，只需实现 {@link IMessageHandler} 并添加注解即可。
 * </p>
 */
@Component
public class MessageQueueAutoRegistrar implements SmartInitializingSingleton, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(MessageQueueAutoRegistrar.class);

    private final ApplicationContext ctx;
    private final ConnectionFactory connectionFactory;
    private final ObjectMapper objectMapper;
    /**
     * Holds every container started by afterSingletonsInstantiated; they are not beans, so this
     * list is the only way destroy can reach them.
     */
    private final List<SimpleMessageListenerContainer> containers = new ArrayList<>();

    public MessageQueueAutoRegistrar(ApplicationContext ctx,
                                      ConnectionFactory connectionFactory,
                                      ObjectMapper objectMapper) {
        this.ctx = ctx;
        this.connectionFactory = connectionFactory;
        this.objectMapper = objectMapper;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "null"})
    public void afterSingletonsInstantiated() {
        RabbitAdmin admin = new RabbitAdmin(connectionFactory);
        Map<String, IMessageHandler> handlers = ctx.getBeansOfType(IMessageHandler.class);

        for (IMessageHandler handler : handlers.values()) {
            JydMessageQueueHandler ann = handler.getClass().getAnnotation(JydMessageQueueHandler.class);
            // Beans of the interface without the annotation are skipped and never consumed.
            if (ann == null) continue;

            // 1. 声明交换机（根据 ann.exchangeType 选择类型）
            Exchange exchange = switch (ann.exchangeType()) {
                // Every exchange kind is durable (true) and not auto-deleted (false).
                case DIRECT  -> new DirectExchange(ann.exchangeName(), true, false);
                case FANOUT  -> new FanoutExchange(ann.exchangeName(), true, false);
                case HEADERS -> new HeadersExchange(ann.exchangeName(), true, false);
                case TOPIC   -> new TopicExchange(ann.exchangeName(), true, false);
            };
            // 2. 声明队列
            Queue queue = new Queue(ann.queueName(), true, false, false);
            // 3. 绑定队列到交换机
            admin.declareExchange(exchange);
            // The queue is durable, non-exclusive and not auto-deleted; exchange and queue are
            // declared before the binding because the binding needs both to exist.
            admin.declareQueue(queue);
            admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(ann.routingKey()).noargs());

            // 4. 解析消息体类型，注册监听容器
            Class<?> msgType = GenericTypeResolver.resolveTypeArgument(handler.getClass(), IMessageHandler.class);
            // msgType is the type argument the handler class gives IMessageHandler, e.g. a handler
            // declared as IMessageHandler<Foo> has every body parsed as Foo.
            SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(
                connectionFactory);
            container.setQueueNames(ann.queueName());
            container.setPrefetchCount(ann.prefetchCount());
            // NONE lets the broker treat a message as delivered once sent; MANUAL leaves every ack
            // and nack to the listener below, with prefetchCount capping unacked messages per
            // consumer.
            container.setAcknowledgeMode(ann.autoAck() ? AcknowledgeMode.NONE : AcknowledgeMode.MANUAL);
            container.setMessageListener((ChannelAwareMessageListener) (message, channel) -> {
                // Acks and nacks are sent only in manual mode with a channel present; otherwise
                // the handler simply runs and failures are logged.
                boolean manual = !ann.autoAck() && channel != null;
                try {
                    Object payload = objectMapper.readValue(message.getBody(), msgType);
                    MessageHandleResult result = handler.handle(payload);
                    if (manual) {
                        // Only a failed result that asks for retry is nacked with requeue=true; a
                        // null result, a success, or a failure without retry is acked and leaves
                        // the queue.
                        if (result != null && !result.isSuccess() && result.isShouldRetry()) {
                            channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, true);
                        } else {
                            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                        }
                    }
                } catch (Exception e) {
                    // Reached when parsing into msgType fails or the handler throws; the nack
                    // below uses requeue=false, so the message is not put back on the queue.
                    log.error("MQ handler 处理失败 queue={}", ann.queueName(), e);
                    if (manual) {
                        try {
                            channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);
                        } catch (Exception ex) {
                            log.error("basicNack 失败", ex);
                        }
                    }
                }
            });
            // Each container consumes as soon as it starts, while the loop may still be
            // registering later handlers.
            container.start();
            containers.add(container);
            log.info("MQ 处理器已注册: {} -> exchange={} queue={} routingKey={}",
                handler.getClass().getSimpleName(), ann.exchangeName(), ann.queueName(), ann.routingKey());
        }
    }

    /** 上下文关闭时停止自建的监听容器，释放消费线程与连接。 */
    @Override
    public void destroy() {
        containers.forEach(SimpleMessageListenerContainer::destroy);
    }
}
