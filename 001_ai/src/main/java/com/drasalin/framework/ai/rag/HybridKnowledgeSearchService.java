/*
 * Answers a query with knowledge chunks drawn only from the knowledge bases the caller may see,
 * combining an embedding-similarity route and a substring-match route. search resolves the allowed
 * bases and runs the lexical route on the common pool while the dense route runs on the calling
 * thread. It then hands both lists to rrfFuse. The fused pool goes to the pluggable reranker, and
 * an exception, an empty answer or only out-of-range indices there make search keep the fused
 * order. A failing route yields an empty list, so the other route still carries the result.
 */
package com.drasalin.framework.ai.rag;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IEmbeddingProvider;
import com.drasalin.framework.ai.abstractions.IKnowledgeBaseScopeResolver;
import com.drasalin.framework.ai.abstractions.IKnowledgeStore;
import com.drasalin.framework.ai.abstractions.IRerankerService;
import com.drasalin.framework.ai.abstractions.RerankHit;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 混合检索管线（dense + lexical → RRF 融合 → 可插拔 Reranker）。
 *
 * <p>流程：
 * <ol>
 *   <li>解析 visibleKbIds（无可见集 → 直接返回空，绝不裸查）</li>
 *   <li>dense 路：embedding(query) → knowledgeStore.search(topK = 20, minScore)</li>
 *   <li>lexical 路：query 切 token（停用词过滤 + 2/3-gram）→ SQL ILIKE 命中计数</li>
 *   <li>RRF 融合（k=60）：score(c) = Σ_routes 1/(k + rank_route(c)+1)</li>
 *   <li>可插拔 {@link IRerankerService}：返回空结果 → 跳过；否则按重排结果取 topK</li>
 *   <li>rerank 抛异常时记录警告并回退到 RRF 次序，不阻断 RAG 链路</li>
 * </ol>
 *
 * <p>Lexical 路是 PG FTS 的轻量替代，用 ILIKE 实现。dense 路继续用 store.search() 内置
 * minScore 阈值门槛。
 */
public class HybridKnowledgeSearchService {

    private static final Logger log = LoggerFactory.getLogger(HybridKnowledgeSearchService.class);

    /** dense / lexical 各取的候选数（融合前）。 */
    static final int CANDIDATE_PER_ROUTE = 20;
    /** 送进 reranker 的候选池大小（融合后）。 */
    static final int RERANK_POOL_SIZE = 20;
    /** RRF 常数。 */
    static final int RRF_K = 60;
    /** dense 召回 minScore 默认阈值；调用方未传 denseMinScore 时使用。 */
    static final double DENSE_MIN_SCORE = 0.30;

    /**
     * buildTerms drops terms equal to one of these words after n-gram expansion, so a longer term
     * that contains one is still kept.
     */
    private static final Set<String> STOP_WORDS = Set.of(
        "多少", "怎么", "什么", "如何", "可以", "需要", "是否", "我们", "这个", "那个", "一下", "请问");

    private final IEmbeddingProvider embedding;
    private final IKnowledgeStore store;
    private final IKnowledgeBaseScopeResolver scope;
    private final IRerankerService reranker;
    private final JdbcTemplate jdbc;
    private final ObjectMapper metadataMapper = new ObjectMapper();

    public HybridKnowledgeSearchService(IEmbeddingProvider embedding, IKnowledgeStore store,
                                        IKnowledgeBaseScopeResolver scope, IRerankerService reranker,
                                        JdbcTemplate jdbc) {
        this.embedding = embedding;
        this.store = store;
        this.scope = scope;
        this.reranker = reranker;
        this.jdbc = jdbc;
    }

    /**
     * @param query          问题
     * @param knowledgeBaseIds 限定知识库（null/空 = 所有可见）；可见集外静默剔除
     * @param topK           最终返回条数
     * @param denseMinScore  dense 相似度下限；null = {@link #DENSE_MIN_SCORE} 默认
     * @return 按融合 / 重排分数降序的 chunk 列表
     */
    public List<KnowledgeChunk> search(String query, List<String> knowledgeBaseIds, int topK, Double denseMinScore) {
        // Null or blank input returns before the scope resolver or any store is touched.
        if (query == null || query.isBlank()) return Collections.emptyList();

        // 可见集（默认）
        List<String> visible = scope.getVisibleKnowledgeBaseIds();
        // With no explicit bases the whole visible set is used. Otherwise requested ids outside it
        // are removed, so asking only for hidden bases leaves an empty list and the early return
        // below.
        List<String> effective = (knowledgeBaseIds == null || knowledgeBaseIds.isEmpty())
            ? visible
            : knowledgeBaseIds.stream().filter(visible::contains).toList();
        if (effective.isEmpty()) {
            log.info("Hybrid：当前上下文无可见知识库，返回空");
            return Collections.emptyList();
        }

        // Only the dense route applies this threshold; a lexical hit needs just one matching term.
        double minScore = denseMinScore != null ? denseMinScore : DENSE_MIN_SCORE;

        // dense / lexical 并行；lexical 任何失败返回空（降级为仅 dense）
        CompletableFuture<List<KnowledgeChunk>> fLex = CompletableFuture.supplyAsync(
            () -> searchLexical(query, effective));
        // The dense call runs here while the lexical query is in flight. searchLexical catches its
        // own SQL failures, so the join normally yields a list.
        List<KnowledgeChunk> dense = searchDense(query, effective, minScore);
        List<KnowledgeChunk> lexical = fLex.join();

        // RRF 融合 → 取前 max(topK, rerankPoolSize) 进入 reranker
        List<KnowledgeChunk> pool = rrfFuse(dense, lexical, Math.max(topK, RERANK_POOL_SIZE));

        // 可插拔 Reranker；抛错 / 返回空 → 纯 RRF 结果
        List<KnowledgeChunk> reranked = rerankOrNull(query, pool, topK);
        // The pool holds up to max(topK, 20) chunks. With topK 5, the reranker sees up to 20
        // candidates. A null from rerankOrNull means the first 5 by RRF score are returned, or all
        // of them when the pool is smaller.
        List<KnowledgeChunk> result = reranked != null ? reranked
            : pool.subList(0, Math.min(topK, pool.size()));

        log.info("Hybrid 检索: dense={} lexical={} → 融合池 {} → {} top {}",
            dense.size(), lexical.size(), pool.size(), reranked != null ? "rerank" : "RRF", result.size());
        return result;
    }

    /**
     * Returns null whenever the fused order should be kept: an empty pool, a reranker exception,
     * null or empty hits, or no hit with a usable index. Only chunk texts are sent, and each hit's
     * index points back into pool. That chunk's RRF score is then overwritten with the reranker
     * score.
     */
    private List<KnowledgeChunk> rerankOrNull(String query, List<KnowledgeChunk> pool, int topK) {
        if (pool.isEmpty()) return null;
        List<RerankHit> hits;
        try {
            hits = reranker.rerank(query,
                pool.stream().map(KnowledgeChunk::getContent).toList(), topK);
        } catch (Exception ex) {
            // 任何 rerank 失败 → 回退 RRF，绝不破坏 RAG 链路
            log.warn("Reranker 实现抛出异常，回退融合结果: {}", ex.getMessage());
            return null;
        }
        if (hits == null || hits.isEmpty()) return null;
        List<KnowledgeChunk> result = new ArrayList<>(hits.size());
        for (RerankHit h : hits) {
            // Out-of-range indices are skipped instead of failing; a repeated index adds the same
            // chunk object again.
            if (h.index() < 0 || h.index() >= pool.size()) continue; // 防越界
            KnowledgeChunk c = pool.get(h.index());
            c.setScore(h.score());
            result.add(c);
            if (result.size() >= topK) break;
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Embedding failures and store failures both end in an empty list, leaving lexical hits to
     * fill the pool. The store applies minScore and the 20-candidate cap.
     */
    private List<KnowledgeChunk> searchDense(String query, List<String> kbIds, double minScore) {
        try {
            float[] vec = embedding.embed(query);
            return store.search(vec, kbIds, CANDIDATE_PER_ROUTE, minScore);
        } catch (Exception ex) {
            log.warn("Hybrid dense 路失败，降级仅用 lexical: {}", ex.getMessage());
            return Collections.emptyList();
        }
    }

    /** Lexical：PG FTS 替代 —— 用 ILIKE 命中 query 中关键 token。空 token / 异常 → 返回空。 */
    private List<KnowledgeChunk> searchLexical(String query, List<String> kbIds) {
        if (jdbc == null) return Collections.emptyList();

        List<String> terms = buildTerms(query);
        // A query made only of stop words or single characters yields no terms, so no SQL runs.
        if (terms.isEmpty()) return Collections.emptyList();

        try {
            // (a + b + c) AS lex — 命中 term 个数（越多越相关）
            StringJoiner scoreParts = new StringJoiner(" + ");
            StringJoiner whereParts = new StringJoiner(" OR ");
            List<Object> args = new ArrayList<>();

            // kb 占位符：(?,?,...)
            StringJoiner kbPlaceholders = new StringJoiner(",", "(", ")");
            for (String kbId : kbIds) { kbPlaceholders.add("?"); args.add(kbId); }

            // score 部分（在 SELECT 中）和 where 部分（在 WHERE 中）各含一遍所有 term 的 ?
            List<Object> termArgs = new ArrayList<>();
            for (String t : terms) {
                scoreParts.add("(CASE WHEN content ILIKE ? THEN 1 ELSE 0 END)");
                whereParts.add("content ILIKE ?");
                // Each term is wrapped in % for substring matching; a % or _ inside a term also
                // acts as an ILIKE wildcard.
                termArgs.add("%" + t + "%");
            }
            // 按 ? 出现顺序拼参数：termArgs(score) + kbIds + termArgs(where)
            List<Object> allArgs = new ArrayList<>(termArgs);
            allArgs.addAll(args);
            allArgs.addAll(termArgs);

            // lex counts how many distinct terms a chunk contains. The OR filter keeps only rows
            // with at least one, and the 20 highest counts are returned.
            String sql = "SELECT id, document_id, knowledge_base_id, content, chunk_index, metadata::text, token_count, ("
                + scoreParts + ") AS lex FROM ai_chunk "
                + "WHERE knowledge_base_id IN " + kbPlaceholders
                + " AND (" + whereParts + ")"
                + " ORDER BY lex DESC LIMIT " + CANDIDATE_PER_ROUTE;

            return jdbc.query(sql, this::mapLexicalChunk, allArgs.toArray());
        } catch (Exception ex) {
            log.warn("Hybrid lexical 路失败，降级仅用 dense: {}", ex.getMessage());
            return Collections.emptyList();
        }
    }

    private KnowledgeChunk mapLexicalChunk(ResultSet rs, int rowNum) throws SQLException {
        KnowledgeChunk c = new KnowledgeChunk();
        c.setId(rs.getString(1));
        c.setDocumentId(rs.getString(2));
        c.setKnowledgeBaseId(rs.getString(3));
        c.setContent(rs.getString(4));
        c.setChunkIndex(rs.getInt(5));
        String metaJson = rs.getString(6);
        // Metadata text that does not parse as a string map is ignored, leaving the chunk's
        // metadata unset instead of failing the row.
        if (metaJson != null && !metaJson.isEmpty()) {
            try {
                c.setMetadata(metadataMapper.readValue(metaJson, new TypeReference<Map<String, String>>() {}));
            } catch (Exception ignored) {}
        }
        c.setTokenCount(rs.getInt(7));
        // 用 lex 命中数作 score，确保与 dense 同方向（0..N，越大越相关）
        c.setScore(rs.getInt(8));
        return c;
    }

    /**
     * 把 query 切成可做 ILIKE 匹配的 token：空白/标点切分 &gt; 1 字符；连续字符段用 2/3-gram 扩召回。
     */
    static List<String> buildTerms(String query) {
        if (query == null) return Collections.emptyList();
        String raw = query.trim();
        Set<String> terms = new LinkedHashSet<>();
        // 空白/标点切分出的词（≥2 字符）
        for (String w : raw.split("[\\s,，、/;；()（）。？?！!\\-]+")) {
            String t = w.trim();
            if (t.length() >= 2) terms.add(t);
        }
        // CJK / 任意连续字符串 → bi/tri-gram
        for (String seg : splitMeaningful(raw)) {
            if (seg.length() < 2) continue;
            // For "abcd" this adds the word abcd, bigrams ab, bc, cd and trigrams abc and bcd,
            // with the set dropping duplicates. The stable length sort keeps insertion order among
            // equal lengths, giving abcd, abc, bcd, ab, bc, cd, and at most 16 terms survive.
            for (int i = 0; i + 2 <= seg.length(); i++) terms.add(seg.substring(i, i + 2));
            for (int i = 0; i + 3 <= seg.length(); i++) terms.add(seg.substring(i, i + 3));
        }
        // 过滤 stop words / 长度 ≥ 2，按长度降序，限前 16
        return terms.stream()
            .filter(t -> t.length() >= 2 && !STOP_WORDS.contains(t))
            .sorted((a, b) -> b.length() - a.length())
            .limit(16)
            .toList();
    }

    /** 按非字母数字 / 非 CJK 字符切分出连续的字符串段。 */
    private static List<String> splitMeaningful(String s) {
        List<String> segments = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Letters, digits and chars in the CJK unified ideograph range extend the segment, and
            // any other char closes it, so "ab cd" gives ab and cd.
            boolean keep = Character.isLetterOrDigit(ch) || (ch >= '一' && ch <= '鿿');
            if (keep) {
                sb.append(ch);
            } else if (sb.length() > 0) {
                segments.add(sb.toString());
                sb.setLength(0);
            }
        }
        if (sb.length() > 0) segments.add(sb.toString());
        return segments;
    }

    /**
     * RRF 融合（k=60）。对每条 chunk：score = Σ_routes 1/(k + rank_route + 1)。
     * 同 chunk 在两路都出现时分数累加，单路独有时只有一项。topK 截断。
     */
    static List<KnowledgeChunk> rrfFuse(List<KnowledgeChunk> dense, List<KnowledgeChunk> lexical, int topK) {
        // rrf sums reciprocal-rank shares per chunk id. pick keeps the first object seen per id,
        // which is the dense one when both routes return the same id, so only its score is
        // replaced.
        Map<String, Double> rrf = new HashMap<>();
        Map<String, KnowledgeChunk> pick = new LinkedHashMap<>();
        for (List<KnowledgeChunk> route : List.of(dense, lexical)) {
            // Each route is re-sorted by its own score, highest first, so raw dense similarities
            // and lexical hit counts are never compared with each other.
            List<KnowledgeChunk> ranked = route.stream()
                .sorted((a, b) -> Double.compare(b.getScore(), a.getScore()))
                .toList();
            for (int rank = 0; rank < ranked.size(); rank++) {
                KnowledgeChunk c = ranked.get(rank);
                // With k 60, a chunk at dense rank 0 and lexical rank 2 gets 1/61 + 1/63 ≈ 0.0323.
                // That beats a chunk found only at dense rank 0, with 1/61 ≈ 0.0164.
                rrf.merge(c.getId(), 1.0 / (RRF_K + rank + 1), Double::sum);
                pick.putIfAbsent(c.getId(), c);
            }
        }
        // Equal fused scores come out in HashMap iteration order. Each returned chunk's score
        // field is set to its fused value.
        return rrf.entrySet().stream()
            .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
            .limit(topK)
            .map(e -> { KnowledgeChunk c = pick.get(e.getKey()); c.setScore(e.getValue()); return c; })
            .toList();
    }
}
