/*
 * Assembles the system prompt from up to three sections in fixed order: the domain prompt, the RAG
 * fragment, then a chat-mode notice telling the model to answer in plain language with no tool
 * names, function calls or JSON.
 */
package com.drasalin.framework.ai.core;

/**
 * AI 系统提示词构建器。负责把 domainPrompt、RAG 检索片段和对话模式提示
 * 拼成一段发给 LLM 的 system prompt。
 */
public class AiPromptBuilder {

    private final String domainPrompt;

    public AiPromptBuilder(String domainPrompt) {
        this.domainPrompt = domainPrompt;
    }

    /**
     * @param ragFragment 来自 RAG 检索的上下文片段，可为 null
     * @param chatMode    是否纯对话模式（当前轮没有任何可用工具）
     */
    public String build(String ragFragment, boolean chatMode) {
        StringBuilder sb = new StringBuilder();
        if (domainPrompt != null && !domainPrompt.isEmpty()) {
            sb.append(domainPrompt).append("\n\n");
        }
        if (ragFragment != null && !ragFragment.isEmpty()) {
            sb.append(ragFragment).append("\n\n");
        }
        if (chatMode) {
            sb.append("【当前为纯对话模式】本轮没有可用工具，也不会执行任何工具调用。")
              .append("请直接用自然语言回答用户，绝对不要输出工具名（如 no_action、query_* 等）、")
              .append("函数调用或 JSON 结构。\n\n");
        }
        // Each section ends in a blank line; trim drops the trailing one, and with every section
        // absent the result is an empty string.
        return sb.toString().trim();
    }
}
