package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * 智能聊天请求
 */
@Getter
@Setter
public class SmartChatRequest {

    /** 用户本轮自然语言输入。 */
    private String query = "";

    /** 会话 ID。 */
    private String sessionId;
}
