/*
 * Registers tools by name, advertises their definitions to the LLM and runs the tool calls it
 * returns. The constructor fills one case-insensitive map that getAvailableTools, getTool and
 * execute all read, so a call naming a tool in different case still resolves. Definitions come out
 * in that map's order, filtered by scope, with a no_action entry appended. execute parses the
 * call's JSON arguments, runs the tool and turns any exception into a failed result.
 */
package com.drasalin.framework.ai.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.AiToolScope;
import com.drasalin.framework.ai.abstractions.IAiTool;
import com.drasalin.framework.ai.abstractions.models.LlmToolCall;
import com.drasalin.framework.ai.abstractions.models.LlmToolDefinition;
import com.drasalin.framework.ai.abstractions.models.ToolResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches LLM tool calls to registered {@link IAiTool} instances,
 * catching exceptions.
 */
public class AiToolExecutor {

    private static final Logger log = LoggerFactory.getLogger(AiToolExecutor.class);

    /**
     * LLM 在"本轮无需调用工具"时使用的占位工具名。
     */
    public static final String NO_ACTION_TOOL_NAME = "no_action";

    /**
     * Case-insensitive ordering makes lookups ignore case and lists the tools alphabetically
     * regardless of case.
     */
    private final Map<String, IAiTool> tools = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ObjectMapper mapper;

    public AiToolExecutor(List<IAiTool> tools, ObjectMapper mapper) {
        for (IAiTool tool : tools) {
            // put returns the replaced tool, so a second name differing only in case overwrites
            // the first and is logged.
            IAiTool previous = this.tools.put(tool.getName(), tool);
            if (previous != null) {
                log.warn("Duplicate AI tool name (case-insensitive): {} — later registration wins",
                        tool.getName());
            }
        }
        this.mapper = mapper;
    }

    /**
     * 返回所有业务工具的清单。包含一个尾部追加的 {@link #NO_ACTION_TOOL_NAME} 占位工具，
     * 让 LLM 在可以直接用对话历史回答时显式声明、不误调用其他工具。
     */
    public List<LlmToolDefinition> getAvailableTools() {
        return getAvailableTools(AiToolScope.all());
    }

    /**
     * 按调用方授权范围返回工具清单：仅返回 scope 包含的工具 + 永远追加的
     * {@link #NO_ACTION_TOOL_NAME} 占位工具。
     */
    public List<LlmToolDefinition> getAvailableTools(AiToolScope scope) {
        List<LlmToolDefinition> defs = new ArrayList<>();
        for (IAiTool tool : tools.values()) {
            if (!scope.includes(tool.getName())) continue;
            LlmToolDefinition def = new LlmToolDefinition();
            def.setName(tool.getName());
            def.setDescription(tool.getDescription());
            def.setParameters(AiToolDefinitionBuilder.buildParameters(tool));
            defs.add(def);
        }
        // Appended after the filter, so it is present even when the scope admits no tools; it is a
        // definition only and has no registered tool behind it unless one shares its name.
        defs.add(noActionDefinition());
        return defs;
    }

    /** Look up a registered tool by name. */
    public IAiTool getTool(String name) {
        return tools.get(name);
    }

    /** 执行单条工具调用，不做权限校验。 */
    public ToolResult execute(LlmToolCall toolCall) {
        IAiTool tool = tools.get(toolCall.getName());
        if (tool == null) {
            log.warn("Unknown tool: {}", toolCall.getName());
            return ToolResult.fail("未知的工具: " + toolCall.getName());
        }

        try {
            Map<String, Object> parameters;
            // Null or empty argument text becomes an empty map; malformed JSON throws and is
            // reported through the catch below as a failed result.
            if (toolCall.getArguments() != null && !toolCall.getArguments().isEmpty()) {
                parameters = mapper.readValue(toolCall.getArguments(),
                        new TypeReference<Map<String, Object>>() {});
            } else {
                parameters = new HashMap<>();
            }

            log.info("Executing tool {} with {} parameters", toolCall.getName(), parameters.size());
            ToolResult result = tool.execute(parameters);

            if (result.getMetadata() == null) {
                result.setMetadata(new HashMap<>());
            }
            // Records the name as the LLM sent it, which may differ in case from the registered
            // name, plus the call id so the result can be matched to its call.
            result.getMetadata().put("toolName", toolCall.getName());
            result.getMetadata().put("toolCallId", toolCall.getId());

            return result;
        } catch (Exception ex) {
            log.error("Tool {} execution failed", toolCall.getName(), ex);
            return ToolResult.fail("工具 " + toolCall.getName() + " 执行失败: " + ex.getMessage());
        }
    }

    private static LlmToolDefinition noActionDefinition() {
        LlmToolDefinition def = new LlmToolDefinition();
        def.setName(NO_ACTION_TOOL_NAME);
        def.setDescription("当你可以直接根据对话历史回答用户问题时，调用此工具，不要查询数据库。");

        // A JSON-Schema-style object with one required string property, reason.
        Map<String, Object> props = Map.of(
                "reason", Map.of("type", "string", "description", "为什么不需要调用其他工具")
        );
        def.setParameters(Map.of(
                "type", "object",
                "properties", props,
                "required", List.of("reason")
        ));
        return def;
    }
}
