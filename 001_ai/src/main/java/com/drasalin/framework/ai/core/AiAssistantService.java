/*
 * Answers user questions through an LLM provider in three ways: a one-shot ask, a blocking
 * multi-turn chat, and a streaming chat that pushes events to a caller-supplied consumer. chat and
 * streamChat share one flow: pick a provider, load session history, optionally retrieve RAG
 * context, build the system prompt, then, outside "chat" mode, loop over chatWithTools calls,
 * executing requested tools and appending assistant and tool messages to a working list. A second,
 * plain-text list of the turn's messages is saved to conversation memory once the answer is known.
 * Both record a query metric on success and on failure, and exceptions inside their try blocks
 * become a failed response or an error event instead of propagating.
 */
package com.drasalin.framework.ai.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IAiAssistant;
import com.drasalin.framework.ai.abstractions.IAiMetricsService;
import com.drasalin.framework.ai.abstractions.IConversationMemory;
import com.drasalin.framework.ai.abstractions.ILlmProvider;
import com.drasalin.framework.ai.abstractions.ILlmProviderResolver;
import com.drasalin.framework.ai.abstractions.IRagService;
import com.drasalin.framework.ai.abstractions.models.AiChatRequest;
import com.drasalin.framework.ai.abstractions.models.AiQueryMetrics;
import com.drasalin.framework.ai.abstractions.models.AiRequest;
import com.drasalin.framework.ai.abstractions.models.AiResponse;
import com.drasalin.framework.ai.abstractions.models.AiResponseMetadata;
import com.drasalin.framework.ai.abstractions.models.AiStreamEvent;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;
import com.drasalin.framework.ai.abstractions.models.LlmChatMessage;
import com.drasalin.framework.ai.abstractions.models.LlmRequest;
import com.drasalin.framework.ai.abstractions.models.LlmResponse;
import com.drasalin.framework.ai.abstractions.models.LlmToolCall;
import com.drasalin.framework.ai.abstractions.models.LlmToolDefinition;
import com.drasalin.framework.ai.abstractions.models.LlmToolResponse;
import com.drasalin.framework.ai.abstractions.models.RagCitation;
import com.drasalin.framework.ai.abstractions.models.RagContext;
import com.drasalin.framework.ai.abstractions.models.ToolResult;
import com.drasalin.framework.ai.config.AiProperties;
import com.drasalin.framework.ai.llm.LlmTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI Assistant 推理引擎。
 *
 * <p>ask() — 单次分析；chat() — 多轮循环（最多 maxIterations 轮）；streamChat() — 流式响应。
 * 每轮先调 chatWithTools；若返回 toolCalls 则执行工具暂存结果，拼回 message 继续循环；
 * 若无 toolCalls 则该轮响应即最终回答。RAG 上下文通过 IRagService 注入。
 */
public class AiAssistantService implements IAiAssistant {

    private static final Logger log = LoggerFactory.getLogger(AiAssistantService.class);
    /**
     * Upper bound in characters on a serialized tool result placed into the model messages and
     * into memory; a 5000-character JSON result is cut to its first 4096 characters plus the
     * "...(truncated)" suffix.
     */
    private static final int TOOL_RESULT_MAX_LENGTH = 4096;

    private final ILlmProviderResolver providerResolver;
    private final AiToolExecutor toolExecutor;
    private final IConversationMemory memory;
    private final IAiMetricsService metrics;
    private final AiPromptBuilder promptBuilder;
    private final AiProperties.AssistantOptions options;
    private final ObjectMapper mapper;
    /**
     * May be null; every RAG branch checks for null, so RAG is skipped when no service is
     * supplied.
     */
    private final IRagService rag;

    public AiAssistantService(ILlmProviderResolver providerResolver,
                              AiToolExecutor toolExecutor,
                              IConversationMemory memory,
                              IAiMetricsService metrics,
                              AiPromptBuilder promptBuilder,
                              AiProperties.AssistantOptions options,
                              ObjectMapper mapper,
                              IRagService rag) {
        this.providerResolver = providerResolver;
        this.toolExecutor = toolExecutor;
        this.memory = memory;
        this.metrics = metrics;
        this.promptBuilder = promptBuilder;
        this.options = options;
        this.mapper = mapper;
        this.rag = rag;
    }

    /**
     * LLM 选路：显式指定 profileName 优先；否则若本轮含图片且配置了视觉档，走视觉档；
     * 最后回落默认档。
     */
    private ILlmProvider resolveLlm(AiChatRequest request) {
        // An empty model string counts as unset and falls through to the image and default routes.
        if (request.getModel() != null && !request.getModel().isEmpty()) {
            return providerResolver.getProvider(request.getModel());
        }
        // The image check runs only when no model was named, so an explicit profile always wins,
        // even for image input.
        if (hasImageParts(request)) {
            ILlmProvider vision = providerResolver.getVisionProvider();
            // A missing vision profile is not an error; the request drops to the default provider
            // below.
            if (vision != null) {
                log.info("Routing multimodal request to configured vision profile");
                return vision;
            }
        }
        // Passing null asks the resolver for its default profile.
        return providerResolver.getProvider(null);
    }

    private static boolean hasImageParts(AiChatRequest request) {
        // A null parts list gives false; a part counts only when its type is exactly "image_url"
        // and it carries a non-null image URL.
        return request.getContentParts() != null && request.getContentParts().stream()
                .anyMatch(p -> "image_url".equals(p.getType()) && p.getImageUrl() != null);
    }

    /** 当前对话是否为纯聊天模式（chat=纯对话无 RAG/工具，其他=RAG+工具） */
    private static boolean isChatMode(AiChatRequest request) {
        // equalsIgnoreCase returns false for null, so a request with no mode runs in the
        // RAG-and-tools analysis mode.
        return "chat".equalsIgnoreCase(request.getMode());
    }

    @Override
    public AiResponse ask(AiRequest request) {
        // Wall-clock start; the elapsed time reported in the metadata covers retrieval and the
        // model call.
        long start = System.currentTimeMillis();
        try {
            // RAG 上下文注入
            String ragFragment = null;
            int ragChunksUsed = 0;
            // ask passes null for top-K and minimum score, so retrieval uses whatever the RAG
            // service does with unset values.
            if (request.isUseRag() && rag != null) {
                // A blank knowledge-base id becomes null rather than a one-element list.
                List<String> kbIds = isBlank(request.getKnowledgeBaseId())
                        ? null : List.of(request.getKnowledgeBaseId());
                RagContext ctx = rag.retrieve(request.getPrompt(), kbIds, null, null);
                ragFragment = ctx.getPromptFragment();
                ragChunksUsed = ctx.getChunksUsed();
            }

            // Extra caller context is appended after the prompt under a fixed label; a blank
            // context leaves the prompt untouched.
            String prompt = isBlank(request.getContext())
                    ? request.getPrompt()
                    : request.getPrompt() + "\n\n上下文信息：\n" + request.getContext();

            LlmRequest llmRequest = new LlmRequest();
            // The second argument false selects the non-chat prompt, whether or not a RAG fragment
            // was found.
            llmRequest.setSystemPrompt(promptBuilder.build(ragFragment, false));
            llmRequest.setUserMessage(prompt);
            // ask always uses a fixed temperature of 0.3.
            llmRequest.setTemperature(0.3);

            // ask ignores model and image routing and always goes to the default provider with no
            // tools.
            LlmResponse llmResponse = providerResolver.getProvider(null).chat(llmRequest);

            AiResponse resp = new AiResponse();
            // Success mirrors the provider's flag, and the provider content is copied even when
            // that flag is false.
            resp.setSuccess(llmResponse.isSuccess());
            resp.setContent(llmResponse.getContent());
            resp.getMetadata().setPromptTokens(llmResponse.getPromptTokens());
            resp.getMetadata().setCompletionTokens(llmResponse.getCompletionTokens());
            resp.getMetadata().setExecutionTimeMs(System.currentTimeMillis() - start);
            resp.getMetadata().setRagChunksUsed(ragChunksUsed);
            return resp;
        } catch (Exception ex) {
            // Unlike chat and streamChat, ask records no metric and returns no timing or token
            // metadata on failure.
            log.error("ask failed", ex);
            AiResponse resp = new AiResponse();
            resp.setSuccess(false);
            resp.setContent("AI 分析失败: " + ex.getMessage());
            return resp;
        }
    }

    @Override
    public AiResponse chat(AiChatRequest request) {
        // Resolved outside the try block, so an exception from provider resolution propagates to
        // the caller instead of becoming a failed response.
        ILlmProvider llm = resolveLlm(request);
        long start = System.currentTimeMillis();
        List<String> usedTools = new ArrayList<>();
        int totalPromptTokens = 0;
        int totalCompletionTokens = 0;
        // Starts at 0 so a failure before the loop reports zero iterations in the metric.
        int iterations = 0;
        boolean chatMode = isChatMode(request);

        try {
            // History is capped at the configured maximum message count before it is added to the
            // working list.
            List<LlmChatMessage> history = memory.getHistory(request.getSessionId(), options.getMaxHistoryMessages());

            // RAG 上下文注入（chat 模式跳过）
            String ragFragment = null;
            int ragChunksUsed = 0;
            // Retrieval needs analysis mode, the request's RAG flag and a RAG service; here top-K
            // and minimum score come from the request.
            if (!chatMode && request.isUseRag() && rag != null) {
                List<String> kbIds = isBlank(request.getKnowledgeBaseId())
                        ? null : List.of(request.getKnowledgeBaseId());
                RagContext ctx = rag.retrieve(request.getQuery(), kbIds,
                        request.getRagTopK(), request.getRagMinScore());
                ragFragment = ctx.getPromptFragment();
                ragChunksUsed = ctx.getChunksUsed();
            }

            // In chat mode the fragment is forced to null and the builder is told the mode.
            String systemPrompt = promptBuilder.build(chatMode ? null : ragFragment, chatMode);

            // 构建工作消息列表（system + history + user[multimodal]）
            List<LlmChatMessage> messages = new ArrayList<>();
            // Working list order is system prompt, prior history, then this turn's user message
            // with any attachments.
            messages.add(new LlmChatMessage("system", systemPrompt));
            messages.addAll(history);
            messages.add(buildUserMessage(request));

            String finalContent = null;
            // 暂存本轮新增消息，以纯文本形式持久化
            List<LlmChatMessage> turnMessages = new ArrayList<>();
            // Memory keeps only the query text; image parts are not persisted.
            turnMessages.add(new LlmChatMessage("user", request.getQuery()));

            if (!chatMode) {
                // 业务分析模式：完整 tool calling 循环（chat 模式跳过）
                List<LlmToolDefinition> toolDefs = toolExecutor.getAvailableTools();
                // Only the first chatWithTools call passes true; once tools have run, later calls
                // pass false.
                boolean allowToolCalls = true;
                // Cache lives for this request only and maps a call signature to its serialized,
                // possibly truncated, result.
                Map<String, String> toolResultCache = new HashMap<>();

                // With maxIterations of 0 or less the body never runs, finalContent stays null and
                // the fallback message below is used.
                for (iterations = 1; iterations <= request.getMaxIterations(); iterations++) {
                    LlmToolResponse response = llm.chatWithTools(messages, toolDefs, allowToolCalls);
                    totalPromptTokens += response.getPromptTokens();
                    totalCompletionTokens += response.getCompletionTokens();

                    // A response without tool calls ends the loop and its content becomes the
                    // answer.
                    if (response.getToolCalls() == null || response.getToolCalls().isEmpty()) {
                        finalContent = response.getContent();
                        break;
                    }

                    // Any no_action call ends the loop, and any other calls in the same response
                    // are not executed.
                    if (response.getToolCalls().stream().anyMatch(tc -> "no_action".equals(tc.getName()))) {
                        log.info("Model chose no_action, generating final answer without tools");
                        if (!isBlank(response.getContent())) {
                            finalContent = response.getContent();
                        } else {
                            // When no_action comes with blank content, a tool-free follow-up over
                            // the working messages produces the answer, and its tokens are added.
                            LlmResponse followUp = llm.chat(bareChatRequest(systemPrompt, messages));
                            totalPromptTokens += followUp.getPromptTokens();
                            totalCompletionTokens += followUp.getCompletionTokens();
                            finalContent = followUp.getContent();
                        }
                        break;
                    }

                    allowToolCalls = false;
                    // The assistant message carries the tool calls so the tool messages that
                    // follow can be matched to them by id.
                    LlmChatMessage assistantMsg = new LlmChatMessage("assistant", response.getContent());
                    assistantMsg.setToolCalls(response.getToolCalls());
                    messages.add(assistantMsg);

                    StringBuilder toolSummary = new StringBuilder();
                    boolean anyNewExecution = false;
                    for (LlmToolCall toolCall : response.getToolCalls()) {
                        if (toolSummary.length() > 0) toolSummary.append(", ");
                        toolSummary.append(toolCall.getName()).append("(").append(toolCall.getArguments()).append(")");

                        String sig = LlmTextUtils.toolCallSignature(toolCall);
                        String cached = toolResultCache.get(sig);
                        String resultJson;
                        if (cached != null) {
                            // A repeated signature reuses the cached JSON, is not added to
                            // usedTools and does not count as a new execution.
                            log.info("Agent loop iteration {}: duplicate {}, reusing cached result", iterations, toolCall.getName());
                            resultJson = cached;
                        } else {
                            log.info("Agent loop iteration {}: calling {}", iterations, toolCall.getName());
                            usedTools.add(toolCall.getName());
                            ToolResult toolResult = toolExecutor.execute(toolCall);
                            // The whole ToolResult is serialized with the injected ObjectMapper; a
                            // serialization failure falls to the catch block.
                            resultJson = mapper.writeValueAsString(toolResult);
                            if (resultJson.length() > TOOL_RESULT_MAX_LENGTH) {
                                resultJson = resultJson.substring(0, TOOL_RESULT_MAX_LENGTH) + "...(truncated)";
                            }
                            // The truncated text is what gets cached, so a repeat call sees
                            // exactly what the model saw first time.
                            toolResultCache.put(sig, resultJson);
                            anyNewExecution = true;
                        }

                        LlmChatMessage toolMsg = new LlmChatMessage("tool", resultJson);
                        toolMsg.setToolCallId(toolCall.getId());
                        messages.add(toolMsg);
                        // Memory is plain text, so tool output is stored as an assistant message
                        // with a prefix instead of a tool-role message.
                        turnMessages.add(new LlmChatMessage("assistant", "[工具返回]: " + resultJson));
                    }

                    // Inserts the call summary before the results just appended: with the user
                    // message plus two results the size is 3, minus 2 calls gives index 1, so the
                    // summary sits between the user message and the results.
                    turnMessages.add(turnMessages.size() - response.getToolCalls().size(),
                            new LlmChatMessage("assistant", "[调用工具: " + toolSummary + "]"));

                    // If every call this iteration was cached, asking the model again would likely
                    // repeat them, so a tool-free call finalizes the answer.
                    if (!anyNewExecution) {
                        log.info("Iteration {}: all tool calls were duplicates, finalizing answer", iterations);
                        LlmResponse wrapUp = llm.chat(bareChatRequest(systemPrompt, messages));
                        totalPromptTokens += wrapUp.getPromptTokens();
                        totalCompletionTokens += wrapUp.getCompletionTokens();
                        finalContent = wrapUp.getContent();
                        break;
                    }
                }
                // Exhausting the loop leaves iterations one past the limit (4 when the limit is
                // 3); this clamps it back to 3.
                iterations = Math.min(iterations, request.getMaxIterations());
                // Null here means the limit was reached, or never entered, without a final answer.
                if (finalContent == null) {
                    finalContent = "已达到最大推理轮数，请尝试简化您的问题。";
                }
            } else {
                // 纯聊天模式：单轮直接回复，无工具/RAG
                LlmRequest llmRequest = new LlmRequest();
                llmRequest.setSystemPrompt(systemPrompt);
                llmRequest.setUserMessage(request.getQuery());
                llmRequest.setHistory(history);
                llmRequest.setContentParts(request.getContentParts());
                LlmResponse response = llm.chat(llmRequest);
                // Assigned rather than added, since no earlier calls happened in this mode.
                totalPromptTokens = response.getPromptTokens();
                totalCompletionTokens = response.getCompletionTokens();
                finalContent = response.getContent();
                iterations = 1;
            }

            // 持久化本轮到内存
            finalContent = LlmTextUtils.cleanModelArtifacts(finalContent == null ? "" : finalContent);
            // Content that is blank after cleaning is replaced by a fixed apology, so an empty
            // string is never returned or saved.
            if (finalContent.isBlank()) {
                finalContent = "抱歉，我没能生成有效回答，请换个说法再试一次。";
            }
            turnMessages.add(new LlmChatMessage("assistant", finalContent));
            // Saved only after the answer exists; a failure earlier leaves memory for this turn
            // unchanged.
            memory.saveMessages(request.getSessionId(), turnMessages);

            long elapsed = System.currentTimeMillis() - start;
            // The metric uses the clamped iteration count and token totals summed over every model
            // call in the turn.
            recordMetric(request, true, iterations, totalPromptTokens, totalCompletionTokens, elapsed, usedTools, null);

            AiResponse resp = new AiResponse();
            resp.setSuccess(true);
            resp.setContent(finalContent);
            AiResponseMetadata md = resp.getMetadata();
            md.setSessionId(request.getSessionId());
            md.setIterations(iterations);
            md.setUsedTools(usedTools);
            md.setPromptTokens(totalPromptTokens);
            md.setCompletionTokens(totalCompletionTokens);
            md.setExecutionTimeMs(elapsed);
            md.setRagChunksUsed(ragChunksUsed);
            return resp;

        } catch (Exception ex) {
            // The metric still gets the counts and tools gathered before the failure, and the
            // response carries the exception message.
            log.error("chat failed for session {}", request.getSessionId(), ex);
            recordMetric(request, false, iterations, totalPromptTokens, totalCompletionTokens,
                    System.currentTimeMillis() - start, usedTools, ex.getMessage());
            AiResponse resp = new AiResponse();
            resp.setSuccess(false);
            resp.setContent("AI 对话失败: " + ex.getMessage());
            return resp;
        }
    }

    @Override
    public void streamChat(AiChatRequest request, Consumer<AiStreamEvent> onEvent) {
        // As in chat, provider resolution sits outside the try block, so its exceptions reach the
        // caller and no error event is sent.
        ILlmProvider llm = resolveLlm(request);
        long start = System.currentTimeMillis();
        List<String> usedTools = new ArrayList<>();
        int totalPromptTokens = 0;
        int totalCompletionTokens = 0;
        int iterations = 0;
        // Declared before the try block so the done event can report it.
        int ragChunksUsed = 0;
        boolean chatMode = isChatMode(request);

        try {
            List<LlmChatMessage> history = memory.getHistory(request.getSessionId(), options.getMaxHistoryMessages());

            // RAG 上下文注入 + 推送 citations（chat 模式跳过）
            String ragFragment = null;
            if (!chatMode && request.isUseRag() && rag != null) {
                List<String> kbIds = isBlank(request.getKnowledgeBaseId())
                        ? null : List.of(request.getKnowledgeBaseId());
                RagContext ctx = rag.retrieve(request.getQuery(), kbIds,
                        request.getRagTopK(), request.getRagMinScore());
                ragFragment = ctx.getPromptFragment();
                ragChunksUsed = ctx.getChunksUsed();

                // The rag_context event is sent before any model call, and only when at least one
                // chunk was used.
                if (ctx.getChunksUsed() > 0) {
                    List<RagCitation> citations = new ArrayList<>();
                    for (KnowledgeChunk c : ctx.getChunks()) {
                        RagCitation cit = new RagCitation();
                        cit.setDocumentId(c.getDocumentId());
                        cit.setKnowledgeBaseId(c.getKnowledgeBaseId());
                        // File name comes from the chunk's "source" metadata, with a fixed label
                        // when metadata or that key is absent.
                        cit.setFileName(c.getMetadata() != null
                                ? c.getMetadata().getOrDefault("source", "未知来源")
                                : "未知来源");
                        cit.setChunkIndex(c.getChunkIndex());
                        cit.setChunkId(c.getId());
                        // Rounds the score to three decimals: 0.87654 times 1000 is 876.54, rounds
                        // to 877, and dividing by 1000 gives 0.877.
                        cit.setScore(Math.round(c.getScore() * 1000d) / 1000d);
                        citations.add(cit);
                    }
                    AiStreamEvent evt = new AiStreamEvent();
                    evt.setType("rag_context");
                    evt.setContent("检索到 " + ctx.getChunksUsed() + " 条相关知识");
                    evt.setCitations(citations);
                    onEvent.accept(evt);
                }
            }

            String systemPrompt = promptBuilder.build(chatMode ? null : ragFragment, chatMode);
            List<LlmChatMessage> messages = new ArrayList<>();
            messages.add(new LlmChatMessage("system", systemPrompt));
            messages.addAll(history);
            messages.add(buildUserMessage(request));
            List<LlmChatMessage> turnMessages = new ArrayList<>();
            turnMessages.add(new LlmChatMessage("user", request.getQuery()));

            if (!chatMode) {
                // 业务分析模式：tool calling 循环（chat 模式跳过）
                List<LlmToolDefinition> toolDefs = toolExecutor.getAvailableTools();
                boolean allowToolCalls = true;
                Map<String, String> toolResultCache = new HashMap<>();

                // Unlike chat, the loop is skipped entirely when no tools are available, leaving
                // iterations at 1, then clamped by the limit.
                for (iterations = 1; iterations <= request.getMaxIterations() && !toolDefs.isEmpty(); iterations++) {
                    LlmToolResponse response = llm.chatWithTools(messages, toolDefs, allowToolCalls);
                    totalPromptTokens += response.getPromptTokens();
                    totalCompletionTokens += response.getCompletionTokens();

                    // The content of a tool-free response is discarded here; the answer is always
                    // produced by the streaming call below.
                    if (response.getToolCalls() == null || response.getToolCalls().isEmpty()) break;
                    if (response.getToolCalls().stream().anyMatch(tc -> "no_action".equals(tc.getName()))) {
                        log.debug("Model chose no_action, skipping tool execution");
                        break;
                    }
                    // Only the first chatWithTools call passes true, matching chat.
                    allowToolCalls = false;

                    LlmChatMessage assistantMsg = new LlmChatMessage("assistant", response.getContent());
                    assistantMsg.setToolCalls(response.getToolCalls());
                    messages.add(assistantMsg);

                    StringBuilder toolSummary = new StringBuilder();
                    boolean anyNewExecution = false;
                    for (LlmToolCall toolCall : response.getToolCalls()) {
                        if (toolSummary.length() > 0) toolSummary.append(", ");
                        toolSummary.append(toolCall.getName()).append("(").append(toolCall.getArguments()).append(")");

                        String sig = LlmTextUtils.toolCallSignature(toolCall);
                        String cached = toolResultCache.get(sig);
                        String resultJson;
                        if (cached != null) {
                            resultJson = cached;
                        } else {
                            usedTools.add(toolCall.getName());
                            // tool_call and tool_result events bracket each new execution; cached
                            // repeats send no events.
                            AiStreamEvent callEvt = new AiStreamEvent();
                            callEvt.setType("tool_call");
                            callEvt.setToolCall(toolCall);
                            onEvent.accept(callEvt);

                            ToolResult toolResult = toolExecutor.execute(toolCall);

                            AiStreamEvent resultEvt = new AiStreamEvent();
                            resultEvt.setType("tool_result");
                            resultEvt.setToolResult(toolResult);
                            onEvent.accept(resultEvt);

                            resultJson = mapper.writeValueAsString(toolResult);
                            if (resultJson.length() > TOOL_RESULT_MAX_LENGTH) {
                                resultJson = resultJson.substring(0, TOOL_RESULT_MAX_LENGTH) + "...(truncated)";
                            }
                            toolResultCache.put(sig, resultJson);
                            anyNewExecution = true;
                        }

                        LlmChatMessage toolMsg = new LlmChatMessage("tool", resultJson);
                        toolMsg.setToolCallId(toolCall.getId());
                        messages.add(toolMsg);
                        turnMessages.add(new LlmChatMessage("assistant", "[工具返回]: " + resultJson));
                    }
                    turnMessages.add(turnMessages.size() - response.getToolCalls().size(),
                            new LlmChatMessage("assistant", "[调用工具: " + toolSummary + "]"));

                    // An all-duplicate iteration only leaves the loop here, because the streaming
                    // call below writes the answer.
                    if (!anyNewExecution) {
                        log.info("Stream iteration {}: all tool calls were duplicates, finalizing", iterations);
                        break;
                    }
                }
                iterations = Math.min(iterations, request.getMaxIterations());
            }

            // 最终回答流式输出
            LlmRequest streamRequest = bareChatRequest(systemPrompt, messages);

            StringBuilder fullContent = new StringBuilder();
            // A two-element array, because the lambda can only capture effectively final locals;
            // index 0 is prompt tokens and index 1 is completion tokens.
            int[] tokens = new int[2]; // [0]=prompt, [1]=completion
            llm.streamChat(streamRequest, chunk -> {
                if (chunk.getContent() != null) {
                    fullContent.append(chunk.getContent());
                    // Each non-null piece is forwarded at once, so the consumer sees raw text
                    // before artifact cleaning.
                    onEvent.accept(AiStreamEvent.text(chunk.getContent()));
                }
                // Token counts are read only from completion chunks, and null counts add 0.
                if (chunk.isComplete()) {
                    tokens[0] += chunk.getPromptTokens() != null ? chunk.getPromptTokens() : 0;
                    tokens[1] += chunk.getCompletionTokens() != null ? chunk.getCompletionTokens() : 0;
                }
            });
            totalPromptTokens += tokens[0];
            totalCompletionTokens += tokens[1];

            // Only the saved copy is cleaned; unlike chat there is no apology fallback, so a blank
            // answer is saved as empty.
            String cleaned = LlmTextUtils.cleanModelArtifacts(fullContent.toString());
            turnMessages.add(new LlmChatMessage("assistant", cleaned));
            memory.saveMessages(request.getSessionId(), turnMessages);

            long elapsed = System.currentTimeMillis() - start;
            recordMetric(request, true, iterations, totalPromptTokens, totalCompletionTokens, elapsed, usedTools, null);

            // done is the last event and carries the same metadata fields that chat puts on its
            // response.
            AiStreamEvent done = new AiStreamEvent();
            done.setType("done");
            AiResponseMetadata md = new AiResponseMetadata();
            md.setSessionId(request.getSessionId());
            md.setIterations(iterations);
            md.setUsedTools(usedTools);
            md.setPromptTokens(totalPromptTokens);
            md.setCompletionTokens(totalCompletionTokens);
            md.setExecutionTimeMs(elapsed);
            md.setRagChunksUsed(ragChunksUsed);
            done.setMetadata(md);
            onEvent.accept(done);

        } catch (Exception ex) {
            // An exception thrown by the consumer while streaming also lands here and triggers an
            // error event.
            log.error("streamChat failed for session {}", request.getSessionId(), ex);
            recordMetric(request, false, iterations, totalPromptTokens, totalCompletionTokens,
                    System.currentTimeMillis() - start, usedTools, ex.getMessage());
            // A failure while delivering the error event is only logged, so streamChat itself does
            // not throw from this block.
            try {
                onEvent.accept(AiStreamEvent.error("AI 对话失败: " + ex.getMessage()));
            } catch (Exception consumerEx) {
                log.warn("stream error event delivery failed: {}", consumerEx.getMessage());
            }
        }
    }

    /**
     * Builds a tool-free request: the system prompt goes in its own field and every non-system
     * working message becomes history, with no separate user message.
     */
    private LlmRequest bareChatRequest(String systemPrompt, List<LlmChatMessage> messages) {
        // 工作消息已含本轮 user 消息（连同附件）及其后的工具结果，不再另行追加
        LlmRequest r = new LlmRequest();
        r.setSystemPrompt(systemPrompt);
        // Dropping system-role messages keeps the prompt from being sent twice; Stream.toList
        // yields an unmodifiable list.
        r.setHistory(messages.stream().filter(m -> !"system".equals(m.getRole())).toList());
        return r;
    }

    /**
     * 构建当前轮 user 消息（附带结构化 content_parts，多模态直通 provider 适配）。
     */
    private static LlmChatMessage buildUserMessage(AiChatRequest request) {
        // Attachments go on the message itself, so whatever the provider does with content parts
        // applies to this turn.
        LlmChatMessage msg = new LlmChatMessage("user", request.getQuery());
        msg.setContentParts(request.getContentParts());
        return msg;
    }

    private void recordMetric(AiChatRequest request, boolean success, int iterations,
                              int promptTokens, int completionTokens, long elapsedMs,
                              List<String> usedTools, String error) {
        // The metric records the query text and the tools that actually ran, not cached repeats or
        // attachments.
        AiQueryMetrics m = new AiQueryMetrics();
        m.setSessionId(request.getSessionId());
        m.setQuery(request.getQuery());
        m.setSuccess(success);
        m.setIterations(iterations);
        m.setPromptTokens(promptTokens);
        m.setCompletionTokens(completionTokens);
        m.setExecutionTimeMs(elapsedMs);
        m.setUsedTools(usedTools);
        m.setErrorMessage(error);
        metrics.recordQuery(m);
    }

    private static boolean isBlank(String s) {
        // Null and whitespace-only strings both count as blank.
        return s == null || s.isBlank();
    }
}
