package com.drasalin.framework.domain.messagequeue;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 消息队列处理器注解
 * 用于标记消息队列消费者类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JydMessageQueueHandler {
    
    /**
     * 队列名称
     */
    String queueName() default "";
    
    /**
     * 交换机名称
     * 可选，默认为空字符串
     */
    String exchangeName() default "";
    
    /**
     * 路由键
     * 可选，默认为空字符串
     */
    String routingKey() default "";
    
    /**
     * 交换机类型
     * 可选，默认为TOPIC
     */
    ExchangeType exchangeType() default ExchangeType.TOPIC;
    
    /**
     * 是否自动确认
     * 可选，默认为false（手动确认）
     */
    boolean autoAck() default false;
    
    /**
     * 预取数量
     * 可选，默认为1
     */
    int prefetchCount() default 1;
}
