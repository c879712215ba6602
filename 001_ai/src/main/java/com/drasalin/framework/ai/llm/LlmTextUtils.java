/*
 * Static helpers for raw model output. cleanModelArtifacts strips reasoning blocks and special
 * tokens. extractJson builds on it to cut out the span from the first brace to the last.
 * toolCallSignature rewrites a call's JSON arguments with keys sorted, so calls that differ only
 * in key order or whitespace compare equal.
 */
package com.drasalin.framework.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.drasalin.framework.ai.abstractions.models.LlmToolCall;

import java.util.regex.Pattern;

/**
 * LLM 输出文本处理工具。
 */
public final class LlmTextUtils {

    /**
     * Key sorting takes effect only when maps are written, which is why toolCallSignature first
     * converts the tree to plain Java objects.
     */
    private static final ObjectMapper SORTED = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private static final Pattern THINK_BLOCK = Pattern.compile("(?s)<think>.*?</think>");
    private static final Pattern SPECIAL_TOKEN = Pattern.compile("<\\|[^|>]{1,40}\\|>");

    private LlmTextUtils() {}

    /**
     * 从模型输出中提取 JSON 对象片段（兼容 ```json 围栏、前后多余文字）；找不到时返回 null。
     */
    public static String extractJson(String text) {
        if (text == null) return null;
        String s = cleanModelArtifacts(text);
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        // For example, "好的 {"a":1} 完毕" gives {"a":1}. With two separate objects, the text between
        // them is included as well.
        return start >= 0 && end > start ? s.substring(start, end + 1) : null;
    }

    /**
     * 工具调用签名：工具名 + 规范化（键排序）后的参数，用于同一轮内去重。
     */
    public static String toolCallSignature(LlmToolCall call) {
        String args = call.getArguments() == null ? "" : call.getArguments().trim();
        try {
            if (!args.isEmpty()) {
                JsonNode node = SORTED.readTree(args);
                // For example, {"b":1, "a":2} and {"a":2,"b":1} both become {"a":2,"b":1}.
                // Combined with the lowercased name, this forms the deduplication key.
                args = SORTED.writeValueAsString(SORTED.treeToValue(node, Object.class));
            }
        } catch (Exception ignored) {
            // 非 JSON 参数按原文比较
        }
        return (call.getName() == null ? "" : call.getName().toLowerCase()) + ":" + args;
    }

    /**
     * 清理模型输出中的推理块（&lt;think&gt;）与特殊 token 残留。
     */
    public static String cleanModelArtifacts(String text) {
        if (text == null) return "";
        String s = THINK_BLOCK.matcher(text).replaceAll("");
        // After complete blocks are removed, an unmatched closing tag drops everything before it
        // and an unmatched opening tag drops everything after it. This covers reasoning output
        // whose opening or closing tag is missing.
        int close = s.lastIndexOf("</think>");
        if (close >= 0) s = s.substring(close + "</think>".length());
        int open = s.indexOf("<think>");
        if (open >= 0) s = s.substring(0, open);
        return SPECIAL_TOKEN.matcher(s).replaceAll("").trim();
    }
}
