/*
 * Exposes POST /api/ai/smart-chat, created only when jyd.ai.enabled is "true", the same switch as
 * AiChatController. It holds no state of its own: the request body is bound to a SmartChatRequest
 * and handed whole to the smart chat service, and that service's response becomes the response
 * body unchanged.
 */
package com.drasalin.framework.ai.web;

import com.drasalin.framework.ai.abstractions.ISmartChatService;
import com.drasalin.framework.ai.abstractions.models.SmartChatRequest;
import com.drasalin.framework.ai.abstractions.models.SmartChatResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 智能对话 REST API 控制器
 */
@RestController
@RequestMapping("/api/ai")
@ConditionalOnProperty(prefix = "jyd.ai", name = "enabled", havingValue = "true")
public class SmartChatController {

    private final ISmartChatService smartChat;

    public SmartChatController(ISmartChatService smartChat) {
        this.smartChat = smartChat;
    }

    /**
     * 智能对话接口
     *
     * @param request 请求体
     * @return 对话响应
     */
    @PostMapping("/smart-chat")
    public SmartChatResponse chat(@RequestBody SmartChatRequest request) {
        return smartChat.chat(request);
    }
}
