package com.drasalin.framework.domain.messagequeue;

/**
 * 消息处理器接口
 *
 * @param <TMessage> 消息类型
 */
public interface IMessageHandler<TMessage> {
    /**
     * 处理消息
     *
     * @param message 消息内容
     * @return 处理结果
     */
    MessageHandleResult handle(TMessage message);
}
