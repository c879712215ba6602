package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * 智能聊天响应
 */
@Getter
@Setter
public class SmartChatResponse {

    /** 本轮智能链路是否成功完成。 */
    private boolean success;

    /** 原始用户输入。 */
    private String query = "";

    /** 最终回复内容。 */
    private String content = "";

    /** 意图分类结果。 */
    private IntentDecision intent = new IntentDecision();

    /** 实际执行的工具名。 */
    private String toolUsed;

    /** 工具是否执行成功。 */
    private boolean toolSuccess;

    /** 工具执行失败时的错误信息。 */
    private String toolError;

    /** 原始工具结果对象。 */
    private ToolResult toolResult;

    /** 意图分类耗时，单位毫秒。 */
    private long classifyTimeMs;

    /** 工具执行耗时，单位毫秒。 */
    private long toolTimeMs;

    /** 结果总结耗时，单位毫秒。 */
    private long summarizeTimeMs;

    /** 总耗时，单位毫秒。 */
    private long totalTimeMs;
}
