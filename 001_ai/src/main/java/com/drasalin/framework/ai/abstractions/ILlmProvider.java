package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.LlmChatMessage;
import com.drasalin.framework.ai.abstractions.models.LlmRequest;
import com.drasalin.framework.ai.abstractions.models.LlmResponse;
import com.drasalin.framework.ai.abstractions.models.LlmStreamChunk;
import com.drasalin.framework.ai.abstractions.models.LlmToolDefinition;
import com.drasalin.framework.ai.abstractions.models.LlmToolResponse;

import java.util.List;
import java.util.function.Consumer;

/**
 * LLM提供者接口
 *
 * 业务代码只依赖此接口，不直接调用特定提供商SDK
 */
public interface ILlmProvider {

    /**
     * 发送消息并获取回复（同步）
     */
    LlmResponse chat(LlmRequest request);

    /**
     * Function Calling：发送消息并获取回复（同步）
     * LLM可能返回文本回复或工具调用请求
     */
    LlmToolResponse chatWithTools(List<LlmChatMessage> messages, List<LlmToolDefinition> tools, boolean allowToolCalls);

    /**
     * 流式对话，逐块返回回复
     */
    void streamChat(LlmRequest request, Consumer<LlmStreamChunk> onChunk);

    /**
     * 检查LLM服务是否可用
     */
    boolean isAvailable();
}
