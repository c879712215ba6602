/*
 * Exposes knowledge retrieval as a tool named search_knowledge. It declares one required and three
 * optional parameters, turns the call's arguments into an IRagService.retrieve request, and
 * returns the hits as source, content and rounded score, with the service's prompt fragment as the
 * result message.
 */
package com.drasalin.framework.ai.rag;

import com.drasalin.framework.ai.abstractions.AiToolBase;
import com.drasalin.framework.ai.abstractions.IRagService;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;
import com.drasalin.framework.ai.abstractions.models.RagContext;
import com.drasalin.framework.ai.abstractions.models.ToolParameter;
import com.drasalin.framework.ai.abstractions.models.ToolResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 检索内置工具——让 AI 在生成回复时主动查询知识库获取相关背景。
 */
public class SearchKnowledgeTool extends AiToolBase {

    private final IRagService rag;

    public SearchKnowledgeTool(IRagService rag) {
        this.rag = rag;
    }

    @Override public String getName() { return "search_knowledge"; }

    @Override
    public String getDescription() {
        return "搜索知识库，查找行业手册、设备维修手册、应急预案、规章制度等文档中的相关信息。" +
               "当用户询问操作规程、故障处理方法、应急预案、规章制度、设备维修方法等知识性问题时使用此工具。";
    }

    @Override
    public Map<String, ToolParameter> getParameters() {
        // A LinkedHashMap keeps the parameters in the order they are declared here.
        Map<String, ToolParameter> params = new LinkedHashMap<>();
        params.put("query", new ToolParameter("string", "搜索关键词或问题描述", true));
        params.put("knowledge_base_id", new ToolParameter("string",
                "指定知识库ID（可选，不指定则搜索所有可见知识库）", false));
        params.put("top_k", new ToolParameter("integer",
                "返回结果数量（可选，使用配置默认值）", false));
        params.put("min_score", new ToolParameter("number",
                "最低相似度阈值 0~1（可选，使用配置默认值）", false));
        return params;
    }

    @Override
    protected ToolResult executeCore(Map<String, Object> parameters) {
        String query = getRequiredString(parameters, "query");
        String kbId = getString(parameters, "knowledge_base_id");
        // A single id becomes a one-element list; an absent or empty id becomes null, which places
        // no base restriction on the request.
        List<String> kbIds = (kbId != null && !kbId.isEmpty()) ? List.of(kbId) : null;
        // A top_k that comes out as 0 or less, including the fallback of 0 passed to getInt,
        // becomes null so the service default applies; likewise any negative min_score, including
        // the -1.0 fallback.
        Integer topK = parameters.containsKey("top_k") ? Integer.valueOf(getInt(parameters, "top_k", 0)) : null;
        if (topK != null && topK <= 0) topK = null;
        Double minScore = parameters.containsKey("min_score") ? Double.valueOf(getDouble(parameters, "min_score", -1.0)) : null;
        if (minScore != null && minScore < 0) minScore = null;

        RagContext context = rag.retrieve(query, kbIds, topK, minScore);

        // With no hits the result carries an empty list, a total of 0 and a fixed not-found
        // message.
        if (context.getChunksUsed() == 0) {
            return ToolResult.ok(Map.of("chunks", List.of(), "total", 0),
                    "未找到相关知识库内容");
        }

        List<Map<String, Object>> data = new ArrayList<>();
        for (KnowledgeChunk c : context.getChunks()) {
            // Scores are rounded to three decimals, e.g. 0.87654 becomes 876.54, rounds to 877 and
            // ends as 0.877; source falls back to "未知来源" as in the prompt fragment.
            data.add(Map.of(
                    "source", c.getMetadata() != null ? c.getMetadata().getOrDefault("source", "未知来源") : "未知来源",
                    "content", c.getContent(),
                    "score", Math.round(c.getScore() * 1000.0) / 1000.0
            ));
        }

        return ToolResult.ok(Map.of("chunks", data, "total", data.size()),
                context.getPromptFragment());
    }
}
