package com.drasalin.framework.domain.messagequeue;

/**
 * 交换机类型
 */
public enum ExchangeType {
    /** 直连 */
    DIRECT,
    
    /** 主题 */
    TOPIC,
    
    /** 扇出 */
    FANOUT,
    
    /** 头 */
    HEADERS
}
