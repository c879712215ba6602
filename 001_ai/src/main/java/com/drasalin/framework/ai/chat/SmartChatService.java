/*
 * Answers one chat question with up to two LLM calls. The first call, made at low temperature,
 * asks the model to pick one tool and return JSON, which parseIntent turns into an IntentDecision.
 * chat then branches on that tool name: ask_data is rendered straight to markdown,
 * search_knowledge runs the hybrid search, a named read-only tool is executed, and chit_chat or
 * unknown runs no tool. Every path except ask_data ends in summarizeAnswer, a second LLM call. All
 * fields are fixed in the constructor, and each stage's time is written onto the response.
 */
package com.drasalin.framework.ai.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.AiToolScope;
import com.drasalin.framework.ai.abstractions.IAiDomainPromptProvider;
import com.drasalin.framework.ai.abstractions.IAiTool;
import com.drasalin.framework.ai.abstractions.IAskDataService;
import com.drasalin.framework.ai.abstractions.ILlmProvider;
import com.drasalin.framework.ai.abstractions.ILlmProviderResolver;
import com.drasalin.framework.ai.abstractions.ISmartChatService;
import com.drasalin.framework.ai.abstractions.models.AskDataResult;
import com.drasalin.framework.ai.abstractions.models.IntentDecision;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;
import com.drasalin.framework.ai.abstractions.models.LlmRequest;
import com.drasalin.framework.ai.abstractions.models.SmartChatRequest;
import com.drasalin.framework.ai.abstractions.models.SmartChatResponse;
import com.drasalin.framework.ai.abstractions.models.ToolResult;
import com.drasalin.framework.ai.llm.LlmTextUtils;
import com.drasalin.framework.ai.rag.HybridKnowledgeSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能对话两阶段编排默认实现（{@link ISmartChatService}）。
 *
 * <h3>阶段 1：意图分类</h3>
 * 把用户问题 + 可用工具清单喂给 LLM，要求返回严格 JSON：
 * {@code {tool, params, reason}}；工具清单由本类自动组合：
 * <ul>
 *   <li>{@link IAiTool} 实现（{@link AiToolScope#readOnly} 过滤，写工具被屏蔽）</li>
 *   <li>{@link HybridKnowledgeSearchService}（注册为虚拟工具 {@code search_knowledge}）</li>
 *   <li>{@link IAskDataService}（注册为虚拟工具 {@code ask_data}）</li>
 *   <li>{@code chit_chat}（无工具闲聊，params 为空）</li>
 * </ul>
 *
 * <h3>阶段 2：工具执行 + 综合回答</h3>
 * <ul>
 *   <li>{@code ask_data}：直接格式化 {@link AskDataResult} 为 markdown，不再经第二次 LLM。</li>
 *   <li>{@code search_knowledge}：调混合检索工具；拼成 RAG 上下文。</li>
 *   <li>{@code chit_chat}：纯聊天，不调工具，直接交给 LLM 回答。</li>
 *   <li>其他 {@link IAiTool}：执行工具，把结果喂回 LLM 做二次综合总结。</li>
 * </ul>
 * 兜底：意图为 unknown → 直接把问题交给 LLM 自由回答；工具未注册或执行异常 → 返回提示文本（非阻断）。
 */
public class SmartChatService implements ISmartChatService {

    private static final Logger log = LoggerFactory.getLogger(SmartChatService.class);

    /** 第二次综合 prompt 中嵌入的工具结果最大字符数（防爆 token）。 */
    static final int TOOL_DATA_MAX_LENGTH = 6000;
    /** ask_data 直出 markdown 时表格最多显示的行数。 */
    static final int ASK_DATA_MAX_SHOW_ROWS = 20;

    /**
     * Resolved once in the constructor; both the intent call and the answer call go through this
     * same provider.
     */
    private final ILlmProvider llm;
    /**
     * Holds only tools the read-only scope admits; when hybrid is present, any registered tool
     * named search_knowledge is dropped so the virtual entry is the only one listed and routed.
     */
    private final List<IAiTool> readonlyTools;
    private final HybridKnowledgeSearchService hybrid;   // 可空
    private final IAskDataService askData;               // 可空
    private final IAiDomainPromptProvider domainPromptProvider; // 可空
    private final ObjectMapper mapper;

    public SmartChatService(
            ILlmProviderResolver llmProviderResolver,
            List<IAiTool> tools,
            HybridKnowledgeSearchService hybrid,
            IAskDataService askData,
            IAiDomainPromptProvider domainPromptProvider,
            ObjectMapper mapper) {
        // Passes null to the resolver, so the provider used is whatever it returns when no key is
        // given.
        this.llm = llmProviderResolver.getProvider(null);
        AiToolScope scope = AiToolScope.readOnly();
        // The tools list must not be null, since it is streamed here; filtering happens once, so
        // classifyIntent and chat both see the same set.
        this.readonlyTools = tools.stream()
                .filter(t -> scope.includes(t.getName()))
                .filter(t -> hybrid == null || !"search_knowledge".equals(t.getName()))
                .toList();
        this.hybrid = hybrid;
        this.askData = askData;
        this.domainPromptProvider = domainPromptProvider;
        this.mapper = mapper;
    }

    @Override
    public SmartChatResponse chat(SmartChatRequest request) {
        // t0 is read before the try, so total time is also filled in when a stage throws.
        long t0 = System.currentTimeMillis();
        SmartChatResponse result = new SmartChatResponse();
        result.setQuery(request.getQuery());

        try {
            // ═══ 阶段 1：意图分类（调 LLM） ═══
            long t1 = System.currentTimeMillis();
            // An exception from the LLM call here escapes to the outer catch, which marks the
            // whole response as failed.
            IntentDecision intent = classifyIntent(request.getQuery());
            result.setIntent(intent);
            result.setClassifyTimeMs(System.currentTimeMillis() - t1);
            log.info("SmartChat 意图分类: tool={} reason={}", intent.getTool(), intent.getReason());

            // ═══ 阶段 2：分流执行 ═══
            ToolResult toolResult = null;
            String directContent = null;
            long t2 = System.currentTimeMillis();
            // A tool name that matches no branch and no read-only tool falls to the last branch,
            // logs a warning and leaves toolResult null.
            String tool = intent.getTool();

            // Every sub-case of this branch sets directContent, so the second LLM call is skipped
            // for ask_data even when it fails.
            if ("ask_data".equals(tool)) {
                if (askData == null) {
                    directContent = "⚠️ 问数功能未启用。";
                } else {
                    try {
                        // A missing or blank question parameter falls back to the user's original
                        // query.
                        String q = stringParam(intent, "question");
                        if (q == null || q.isBlank()) q = request.getQuery();
                        AskDataResult ask = askData.ask(q);
                        result.setToolUsed("ask_data");
                        result.setToolSuccess(ask.isSuccess());
                        // A result with isSuccess false is still passed to buildAskDataMarkdown,
                        // which turns it into a warning line.
                        if (!ask.isSuccess()) result.setToolError(ask.getMessage());
                        directContent = buildAskDataMarkdown(ask);
                    } catch (Exception ex) {
                        log.warn("SmartChat 问数异常", ex);
                        result.setToolError(ex.getMessage());
                        directContent = "⚠️ AI 问数失败：" + ex.getMessage();
                    }
                }
            } else if ("search_knowledge".equals(tool)
                    && hybrid != null) {
                // Only reached when hybrid exists; with hybrid null, search_knowledge falls to the
                // IAiTool branch, where a registered read-only tool of that name is not filtered
                // out.
                try {
                    toolResult = hybridSearch(intent, request.getQuery());
                    result.setToolUsed("search_knowledge");
                    result.setToolSuccess(toolResult.isSuccess());
                    result.setToolResult(toolResult);
                } catch (Exception ex) {
                    log.warn("SmartChat 混合检索异常", ex);
                    // toolResult stays null here, so summarizeAnswer returns the "not registered
                    // or failed" text instead of calling the LLM.
                    result.setToolError(ex.getMessage());
                }
            } else if ("chit_chat".equals(tool) || "unknown".equals(tool)) {
                // chit_chat / unknown：不调工具，由综合回答阶段直接交给 LLM 回答
            } else {
                // IAiTool 分支
                IAiTool selected = readonlyTools.stream()
                        .filter(t -> t.getName().equals(tool))
                        .findFirst().orElse(null);
                // findFirst picks the first tool with the matching name; later tools with the same
                // name are never used.
                if (selected != null) {
                    try {
                        toolResult = selected.execute(intent.getParams());
                        result.setToolUsed(tool);
                        result.setToolSuccess(toolResult.isSuccess());
                        result.setToolResult(toolResult);
                    } catch (Exception ex) {
                        log.warn("SmartChat 工具调用异常 tool={}", tool, ex);
                        result.setToolError(ex.getMessage());
                    }
                } else {
                    log.warn("SmartChat 意图选了不存在的工具: {}", tool);
                }
            }
            // Tool time also covers ask_data's markdown rendering, because directContent is built
            // inside this window.
            result.setToolTimeMs(System.currentTimeMillis() - t2);

            // ═══ 阶段 3：综合回答（ask_data 已是 directContent，跳过 LLM） ═══
            long t3 = System.currentTimeMillis();
            // directContent is non-null only on the ask_data path; every other path goes through
            // summarizeAnswer.
            result.setContent(directContent != null
                    ? directContent
                    : summarizeAnswer(request.getQuery(), intent, toolResult));
            result.setSummarizeTimeMs(System.currentTimeMillis() - t3);

            // Success means the pipeline ran to the end; the tool's own outcome is reported
            // separately through toolSuccess and toolError.
            result.setSuccess(true);
        } catch (Exception ex) {
            log.error("SmartChat 失败 query={}", request.getQuery(), ex);
            result.setSuccess(false);
            result.setContent("AI 处理失败：" + ex.getMessage());
        }

        result.setTotalTimeMs(System.currentTimeMillis() - t0);
        return result;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  阶段 1：意图分类
    // ═══════════════════════════════════════════════════════════════════

    private IntentDecision classifyIntent(String query) {
        // 1) 拼工具清单描述
        StringBuilder toolsDesc = new StringBuilder();
        // Each tool becomes one markdown bullet; a parameter hint uses the text of its description
        // before the first Chinese full stop, or its type when the description is empty, e.g. key
        // status with type string gives "status: string".
        for (IAiTool t : readonlyTools) {
            toolsDesc.append("- **").append(t.getName()).append("**: ")
                     .append(t.getDescription()).append('\n');
            if (!t.getParameters().isEmpty()) {
                StringBuilder hints = new StringBuilder();
                t.getParameters().forEach((k, v) -> {
                    if (hints.length() > 0) hints.append(", ");
                    String desc = v.getDescription() == null || v.getDescription().isEmpty()
                            ? v.getType() : v.getDescription().split("。")[0];
                    hints.append(k).append(": ").append(desc);
                });
                toolsDesc.append("  参数:`{ ").append(hints).append(" }`\n");
            }
        }
        // Virtual entries are listed only when their backing service is wired in, matching the
        // guards in chat.
        if (hybrid != null) {
            toolsDesc.append("- **search_knowledge**: 检索知识库（制度/手册/规章/操作规程等文档）。")
                     .append("参数:`{ query: 重写后的检索关键词, top_k: 返回条数（可选） }`\n");
        }
        if (askData != null) {
            toolsDesc.append("- **ask_data**: 开放式数据分析——统计/排名/趋势/分组/对比等任意维度组合。")
                     .append("参数:`{ question: 重写后的完整数据问题 }`\n");
        }
        toolsDesc.append("- **chit_chat**: 用户在闲聊/问候，不需要任何工具\n");

        // 2) 选择规则（按当前装配决定，避免文字提到不存在的工具）
        StringBuilder rules = new StringBuilder();
        // Rules are assembled from the current wiring, so the prompt never names ask_data or
        // search_knowledge when they are absent.
        rules.append("- 涉及业务数据的数量/列表/查询 → 对应的查询类工具（按工具说明匹配）\n");
        if (askData != null) {
            rules.append("- 涉及排名/趋势/分组/任意维度统计（预设查询工具覆盖不了的分析）→ ask_data\n");
        }
        if (hybrid != null) {
            rules.append("- 涉及制度/规章/手册/操作规程等知识 → search_knowledge\n");
        }
        rules.append("- 闲聊/问候/无具体诉求 → chit_chat");

        // formatted treats only this template's three %s as placeholders, so percent signs inside
        // the query or tool descriptions pass through as text.
        String prompt = """
                你是 AI 助手的意图路由器。你的唯一任务：把用户问题映射到下面**最相关的一个**工具。

                ## 可用工具
                %s
                ## 用户问题
                "%s"

                ## 输出规则
                **只输出一个 JSON 对象，不要 markdown 标记，不要任何解释**。格式:
                {"tool": "<name>", "params": {<key-value>}, "reason": "<8字内>"}

                ## 选择规则
                %s

                现在分类用户问题，只输出 JSON:
                """.formatted(toolsDesc, query, rules);

        LlmRequest req = new LlmRequest();
        req.setSystemPrompt("你是工具路由器，只输出 JSON");
        req.setUserMessage(prompt);
        // A low temperature and a 400-token cap suit a short, repeatable JSON reply.
        req.setTemperature(0.1);
        req.setMaxTokens(400);

        // parseIntent does not throw on bad JSON, so a malformed reply yields a decision without a
        // usable tool rather than an exception.
        return parseIntent(llm.chat(req).getContent());
    }

    private ToolResult hybridSearch(IntentDecision intent, String fallbackQuery) {
        // 优先用 LLM 改写后的 query（params["query"])；缺失则用 intent.reason；再缺失用原问题
        Object qv = intent.getParams().get("query");
        // Query fallback order is the params query, then the decision's reason, then the user's
        // original text; each blank value moves on to the next.
        String q = qv == null ? "" : qv.toString();
        if (q.isBlank()) q = intent.getReason();
        if (q.isBlank()) q = fallbackQuery;

        // top_k defaults to 4 and is clamped to 1..8: "20" gives 8, "0" gives 1, and "abc" or
        // "3.5" fail parseInt and keep 4.
        int topK = 4;
        Object tv = intent.getParams().get("top_k");
        if (tv != null) {
            try { topK = Math.max(1, Math.min(8, Integer.parseInt(tv.toString()))); }
            catch (NumberFormatException ignored) {}
        }

        List<KnowledgeChunk> chunks = hybrid.search(q, null, topK, null);
        List<Map<String, Object>> data = new ArrayList<>();
        for (KnowledgeChunk c : chunks) {
            // Map.of rejects null values, so each chunk needs non-null content and source; the
            // score is rounded to four places, e.g. 0.123456 → 1234.56 → 1235 → 0.1235.
            data.add(Map.of(
                    "content", c.getContent(),
                    "source", c.getMetadata() != null
                            ? c.getMetadata().getOrDefault("source", "知识库")
                            : "知识库",
                    "score", Math.round(c.getScore() * 10000.0) / 10000.0
            ));
        }
        // An empty hit list still returns ok, so the answer prompt receives an empty array and the
        // model is told to say there is no data.
        String msg = chunks.isEmpty() ? "知识库未检索到相关内容"
                : "混合检索命中 " + chunks.size() + " 个知识片段";
        return ToolResult.ok(data, msg);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  阶段 3：综合回答
    // ═══════════════════════════════════════════════════════════════════

    private String summarizeAnswer(String query, IntentDecision intent, ToolResult toolResult) {
        // An empty or null domain prompt falls back to the generic assistant prompt.
        String resolved = domainPromptProvider != null ? domainPromptProvider.getSystemPrompt() : null;
        String domain = resolved != null && !resolved.isEmpty()
                ? resolved
                : "你是 AI 助手，简洁直接回答用户问题。";
        String tool = intent.getTool();

        // 闲聊分支（chit_chat / unknown）
        if ("chit_chat".equals(tool) || "unknown".equals(tool)) {
            LlmRequest req = new LlmRequest();
            req.setSystemPrompt(domain);
            req.setUserMessage(query);
            req.setTemperature(0.7);
            req.setMaxTokens(800);
            String content = llm.chat(req).getContent();
            return content == null ? "" : content;
        }

        // toolResult is null when a tool threw, the hybrid search threw, or the chosen tool name
        // was not found.
        if (toolResult == null) {
            return "⚠️ 工具 `" + tool + "` 未注册或调用失败。";
        }

        // 业务/知识检索分支：组装综合 prompt
        String toolDataJson;
        // Tool data is pretty-printed JSON; if serialization fails, String.valueOf is used
        // instead, which also copes with null data.
        try {
            toolDataJson = mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(toolResult.getData());
        } catch (Exception e) {
            // 兜底用 toString，避免 NPE
            toolDataJson = String.valueOf(toolResult.getData());
        }
        // Caps the embedded data at 6000 characters, e.g. a 9000-character dump keeps its first
        // 6000 plus a truncation marker.
        if (toolDataJson.length() > TOOL_DATA_MAX_LENGTH) {
            toolDataJson = toolDataJson.substring(0, TOOL_DATA_MAX_LENGTH) + "...(已截断)";
        }

        // The summary section is added only when the tool returned a non-empty summary.
        String contentHint = (toolResult.getSummary() == null || toolResult.getSummary().isEmpty())
                ? "" : "\n\n摘要:\n" + toolResult.getSummary();

        String prompt = """
                用户问："%s"

                我已经替你调用了 `%s` 工具，返回数据：

                ```json
                %s
                ```%s

                ## 请基于以上数据用中文回答用户，要求:
                - 直接给答案，**不要套话开场白**
                - 数据用 markdown 表格 / 列表 / 加粗展示，可读性优先
                - **不编造工具未返回的数据**；工具返回为空就说"暂无相关数据"
                - 如果是 `search_knowledge` 检索的知识库内容，末尾加一行 `📎 来源:<文档名>`
                """.formatted(query, tool, toolDataJson, contentHint);

        LlmRequest req = new LlmRequest();
        req.setSystemPrompt(domain);
        req.setUserMessage(prompt);
        // A temperature of 0.4 sits between routing (0.1) and small talk (0.7), and 1500 tokens
        // leaves room for tables.
        req.setTemperature(0.4);
        req.setMaxTokens(1500);
        String content = llm.chat(req).getContent();
        return content == null ? "" : content;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  工具函数
    // ═══════════════════════════════════════════════════════════════════

    private static String stringParam(IntentDecision intent, String key) {
        // Returns the raw value's text form, so a number parameter comes back as, e.g., "5".
        Object v = intent.getParams().get(key);
        return v == null ? null : v.toString();
    }

    /**
     * 解析意图 JSON（先经 {@link LlmTextUtils#extractJson} 提取 JSON 片段）。
     * 解析失败时不抛异常，返回 reason 含错误描述的 IntentDecision。
     */
    public static IntentDecision parseIntent(String llmOutput) {
        IntentDecision d = new IntentDecision();
        // extractJson pulls the JSON fragment out of the reply; null means none was found and the
        // decision carries only a reason.
        String json = LlmTextUtils.extractJson(llmOutput);
        if (json == null) {
            d.setReason("LLM 未输出 JSON");
            return d;
        }
        try {
            // A local ObjectMapper is created here because this method is static and cannot reach
            // the injected mapper.
            JsonNode root = new ObjectMapper().readTree(json);
            JsonNode tool = root.get("tool");
            // A missing or blank tool leaves the tool unset and puts the cause in reason.
            if (tool == null || tool.asText().isBlank()) {
                d.setReason("缺少 tool 字段");
                return d;
            }
            d.setTool(tool.asText());
            d.setReason(root.has("reason") ? root.get("reason").asText("") : "");

            JsonNode params = root.get("params");
            // Non-object params, e.g. an array, are ignored and params are left unset.
            if (params != null && params.isObject()) {
                Map<String, Object> map = new HashMap<>();
                params.fields().forEachRemaining(e -> map.put(e.getKey(), toJavaValue(e.getValue())));
                d.setParams(map);
            }
            return d;
        } catch (Exception ex) {
            d.setReason("JSON 解析失败: " + ex.getMessage());
            return d;
        }
    }

    private static Object toJavaValue(JsonNode v) {
        // Checks run from the narrowest type outward: 5 becomes Integer, 5000000000 becomes Long,
        // 1.5 becomes Double, JSON null becomes "", and objects or arrays become their JSON text.
        if (v.isInt()) return v.asInt();
        if (v.isLong()) return v.asLong();
        if (v.isNumber()) return v.asDouble();
        if (v.isBoolean()) return v.asBoolean();
        if (v.isTextual()) return v.asText();
        if (v.isNull()) return "";
        return v.toString();
    }

    /** AskDataResult 渲染成 markdown 报告（含 markdown 表格 + ```sql``` 代码块）。成功/失败/空表三种输出。 */
    public static String buildAskDataMarkdown(AskDataResult r) {
        // Failure returns just the warning line, with no table and no SQL block.
        if (!r.isSuccess()) {
            return "⚠️ 问数失败：" + (r.getMessage() == null ? "未知错误" : r.getMessage());
        }
        StringBuilder sb = new StringBuilder();
        // Zero rows give a short notice, but the SQL block below is still appended.
        if (r.getRowCount() == 0) {
            sb.append("查询无数据。\n");
        } else {
            sb.append("查询返回 **").append(r.getRowCount()).append("** 行")
              .append(r.isTruncated() ? "（已达上限截断）" : "")
              .append("：\n\n");
            // table header
            sb.append("| ");
            // Header cells are escaped the same way as data cells so a pipe in a column name
            // cannot split the table.
            for (String col : r.getColumns()) sb.append(escapeMdCell(col)).append(" | ");
            sb.append('\n').append("|");
            // The separator row has one cell per column, e.g. three columns give "| --- | --- |
            // --- |".
            sb.append(" --- |".repeat(r.getColumns().size()));
            sb.append('\n');
            int shown = 0;
            for (List<Object> row : r.getRows()) {
                // The check uses the count before incrementing, so rows 0 to 19 are printed and
                // the 21st row breaks out: exactly 20 rows at most.
                if (shown++ >= ASK_DATA_MAX_SHOW_ROWS) break;
                sb.append("| ");
                for (Object v : row) {
                    sb.append(escapeMdCell(v == null ? "-" : v.toString())).append(" | ");
                }
                sb.append('\n');
            }
            // The note compares the reported row count with the limit, not the number of rows
            // actually in the list.
            if (r.getRowCount() > ASK_DATA_MAX_SHOW_ROWS) {
                sb.append("\n*…仅显示前 ").append(ASK_DATA_MAX_SHOW_ROWS).append(" 行*\n");
            }
        }
        sb.append("\n```sql\n").append(r.getSql()).append("\n```\n");
        return sb.toString();
    }

    private static String escapeMdCell(String s) {
        // Keeps each value inside one markdown cell, e.g. "a|b\nc" becomes "a\|b c".
        return s.replace("|", "\\|").replace("\r", " ").replace("\n", " ");
    }
}
