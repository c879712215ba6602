/*
 * Supplies the business-side beans for the end-to-end tests. The message handler, scheduled tasks
 * and rule node executors declared in MessagingAndSchedulingTest.Parts are imported here, one AI
 * tool is declared, and all of them live in the shared test context.
 */
package com.drasalin.example;

import com.drasalin.framework.ai.abstractions.AiToolBase;
import com.drasalin.framework.ai.abstractions.models.ToolParameter;
import com.drasalin.framework.ai.abstractions.models.ToolResult;

import java.util.Map;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * 测试中扮演业务项目的部分（消息处理器、定时任务、规则节点、AI 工具等），所有端到端测试共用同一个上下文。
 */
@TestConfiguration
@Import(MessagingAndSchedulingTest.Parts.class)
public class BusinessBeans {

    /** 业务方的 AI 工具：按条件统计设备数量。 */
    @Component
    static class CountDevicesTool extends AiToolBase {
        @Override public String getName() { return "count_devices"; }
        @Override public String getDescription() { return "统计设备数量"; }
        @Override public Map<String, ToolParameter> getParameters() {
            return Map.of("query", new ToolParameter("string", "查询条件", true));
        }
        @Override protected ToolResult executeCore(Map<String, Object> p) {
            // The count is fixed at 42 whatever the query, and the query is echoed back so a
            // caller can check which argument reached the tool.
            return ToolResult.ok(Map.of("total", 42, "query", getRequiredString(p, "query")), "设备共 42 台");
        }
    }
}
