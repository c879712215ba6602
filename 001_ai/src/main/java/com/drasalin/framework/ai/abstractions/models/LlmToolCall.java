package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * LLM 返回的工具调用请求
 */
@Getter
@Setter
public class LlmToolCall {

    /** 调用 ID（回填到 tool 消息的 tool_call_id） */
    private String id;

    /** 工具名称 */
    private String name;

    /** 参数 JSON 字符串 */
    private String arguments;

    public LlmToolCall() {}

    public LlmToolCall(String id, String name, String arguments) {
        this.id = id;
        this.name = name;
        this.arguments = arguments;
    }
}
