/*
 * Manages knowledge bases, their documents and chunks. Base records go through a generic
 * repository, document import is handed to KnowledgeImportService, and vector chunks and document
 * records are removed through the knowledge store. Chunk listings, keyword search and counts come
 * from direct SQL on ai_chunk. Status "deleted" hides a base from list, getById and update, while
 * delete removes rows outright. Each upload or document deletion is followed by refreshKbCounters,
 * so the stored document and chunk counts track the tables.
 */
package com.drasalin.framework.ai.rag;

import com.drasalin.framework.ai.abstractions.IKnowledgeStore;
import com.drasalin.framework.ai.rag.dto.ChunkInfo;
import com.drasalin.framework.ai.rag.dto.CreateKnowledgeBaseRequest;
import com.drasalin.framework.ai.rag.dto.DocumentInfo;
import com.drasalin.framework.ai.rag.dto.KnowledgeBaseInfo;
import com.drasalin.framework.ai.rag.dto.SearchResultInfo;
import com.drasalin.framework.ai.rag.dto.UpdateKnowledgeBaseRequest;
import com.drasalin.framework.ai.rag.dto.UploadDocumentResult;
import com.drasalin.framework.ai.rag.entities.KnowledgeBase;
import com.drasalin.framework.ai.rag.entities.KnowledgeDocument;
import com.drasalin.framework.domain.repositories.IRepository;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * 知识库管理服务（门面）。
 *
 * <p>管理 KB / 文档 / chunks 的 CRUD，并委托给 {@link KnowledgeImportService} 做
 * 解析 → 分块 → 向量化 → 持久化。
 */
public class KnowledgeBaseService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeBaseService.class);

    private final IRepository<KnowledgeBase> kbRepo;
    private final IRepository<KnowledgeDocument> docRepo;
    private final KnowledgeImportService importService;
    private final IKnowledgeStore store;
    private final JdbcTemplate jdbc;

    public KnowledgeBaseService(IRepository<KnowledgeBase> kbRepo,
                                IRepository<KnowledgeDocument> docRepo,
                                KnowledgeImportService importService,
                                IKnowledgeStore store,
                                JdbcTemplate jdbc) {
        this.kbRepo = kbRepo;
        this.docRepo = docRepo;
        this.importService = importService;
        this.store = store;
        this.jdbc = jdbc;
    }

    // ── 知识库 CRUD（走 IRepository<KnowledgeBase> 泛型仓储）──

    public KnowledgeBaseInfo create(CreateKnowledgeBaseRequest request) {
        KnowledgeBase entity = new KnowledgeBase();
        entity.setName(request.getName());
        entity.setDescription(request.getDescription());
        entity.setScope(request.getScope());
        entity.setAppCode(request.getAppCode());
        // New bases start as "active"; list, getById and update treat any status other than
        // "deleted" as present.
        entity.setStatus("active");
        kbRepo.insert(entity);
        log.info("Created knowledge base {} ({})", entity.getId(), request.getName());
        return toInfo(entity);
    }

    /**
     * Filtering happens in the repository, but sorting is in memory: newest creation time first,
     * with bases lacking one at the end.
     */
    public List<KnowledgeBaseInfo> list() {
        return kbRepo.list(w -> w.ne(KnowledgeBase::getStatus, "deleted")).stream()
            .sorted(Comparator.comparing(KnowledgeBase::getCreateTime, NULLS_LAST_DESC))
            .map(KnowledgeBaseService::toInfo).toList();
    }

    public KnowledgeBaseInfo getById(String id) {
        KnowledgeBase entity = kbRepo.firstOrDefault(w -> w.eq(KnowledgeBase::getId, id)
            .ne(KnowledgeBase::getStatus, "deleted"));
        return entity == null ? null : toInfo(entity);
    }

    /** 更新知识库基础信息（仅更新传入的非空字段）。 */
    public boolean update(String id, UpdateKnowledgeBaseRequest request) {
        KnowledgeBase entity = kbRepo.firstOrDefault(w -> w.eq(KnowledgeBase::getId, id)
            .ne(KnowledgeBase::getStatus, "deleted"));
        // Returns false both for an unknown id and for a base whose status is "deleted".
        if (entity == null) return false;
        // A null field means leave unchanged, so this method cannot clear a field to null.
        if (request.getName() != null) entity.setName(request.getName());
        if (request.getDescription() != null) entity.setDescription(request.getDescription());
        if (request.getScope() != null) entity.setScope(request.getScope());
        if (request.getAppCode() != null) entity.setAppCode(request.getAppCode());
        kbRepo.update(entity);
        return true;
    }

    /** 删除知识库（连带向量块 + 文档行，硬删除）。 */
    @Transactional
    public boolean delete(String id) {
        KnowledgeBase entity = kbRepo.getById(id);
        if (entity == null) return false;
        // Chunks go first, then document records, then the base row. When called through the
        // Spring proxy, @Transactional rolls all three back on a runtime exception.
        store.deleteByKnowledgeBase(id);
        store.deleteDocumentsByKnowledgeBase(id);
        kbRepo.hardDelete(w -> w.eq(KnowledgeBase::getId, id));
        log.info("Deleted knowledge base {} (hard delete)", id);
        return true;
    }

    // ── 文档管理 ──

    /**
     * 上传并导入文档：解析 → 分块 → 向量化 → 持久化。
     * 复用 {@link KnowledgeImportService}，完成后刷新知识库统计。
     */
    @Transactional
    public UploadDocumentResult uploadDocument(String kbId, InputStream stream,
                                               String fileName, long fileSize) {
        // Counters are refreshed after the import within the same transaction, so the counts
        // include the rows just written. If the import throws, no refresh runs.
        UploadDocumentResult result = importService.importDocument(kbId, stream, fileName, fileSize);
        refreshKbCounters(kbId);
        return result;
    }

    public List<DocumentInfo> listDocuments(String kbId) {
        return docRepo.list(w -> w.eq(KnowledgeDocument::getKnowledgeBaseId, kbId)).stream()
            .sorted(Comparator.comparing(KnowledgeDocument::getCreateTime, NULLS_LAST_DESC))
            .map(KnowledgeBaseService::toInfo).toList();
    }

    /** 删除文档及其向量块。 */
    @Transactional
    public boolean deleteDocument(String docId) {
        KnowledgeDocument doc = docRepo.getById(docId);
        if (doc == null) return false;
        // The base id is read first because the document record is gone after the deletions below,
        // yet its base's counters still need refreshing.
        String kbId = doc.getKnowledgeBaseId();
        store.deleteByDocument(docId);
        store.deleteDocumentRecord(docId);
        refreshKbCounters(kbId);
        log.info("Deleted document {} from KB {}", docId, kbId);
        return true;
    }

    // ── Chunks ──

    public List<ChunkInfo> getDocumentChunks(String docId) {
        // Chunks come back in chunk_index order with metadata as raw JSON text, not parsed. An
        // unknown docId yields an empty list.
        return jdbc.query("""
            SELECT id, chunk_index, content, token_count, metadata::text
            FROM ai_chunk WHERE document_id = ? ORDER BY chunk_index
            """, (rs, n) -> {
                ChunkInfo c = new ChunkInfo();
                c.setId(rs.getString(1));
                c.setChunkIndex(rs.getInt(2));
                c.setContent(rs.getString(3));
                c.setTokenCount(rs.getInt(4));
                c.setMetadata(rs.getString(5));
                return c;
            }, docId);
    }

    /** 单个知识库内的 chunk 关键字检索（ILIKE，无向量）。 */
    public List<SearchResultInfo> searchChunks(String kbId, String query, int limit) {
        // Clamps limit into 1..500; for example, 0 becomes 1 and 10000 becomes 500.
        limit = Math.max(1, Math.min(limit, 500));
        // The join to ai_document supplies the file name, and rows sort by file then chunk
        // position. Only the outer % are added, so a % or _ typed in query acts as a wildcard.
        return jdbc.query("""
            SELECT c.id, c.document_id, c.chunk_index, c.content, c.token_count, d.file_name
            FROM ai_chunk c
            JOIN ai_document d ON d.id = c.document_id
            WHERE c.knowledge_base_id = ? AND c.content ILIKE ?
            ORDER BY d.file_name, c.chunk_index
            LIMIT ?
            """, (rs, n) -> {
                SearchResultInfo r = new SearchResultInfo();
                r.setChunkId(rs.getString(1));
                r.setDocumentId(rs.getString(2));
                r.setChunkIndex(rs.getInt(3));
                r.setContent(rs.getString(4));
                r.setTokenCount(rs.getInt(5));
                r.setFileName(rs.getString(6));
                return r;
            }, kbId, "%" + query + "%", limit);
    }

    // ── 内部 ──

    /** 刷新知识库的文档数 / 分块数统计。 */
    private void refreshKbCounters(String kbId) {
        // A missing base makes this a no-op.
        KnowledgeBase kb = kbRepo.getById(kbId);
        if (kb == null) return;
        long docCount = docRepo.count(w -> w.eq(KnowledgeDocument::getKnowledgeBaseId, kbId));
        // The ::int cast lets the count map to Integer; a null result is stored as 0.
        Integer chunkCount = jdbc.queryForObject(
            "SELECT COUNT(*)::int FROM ai_chunk WHERE knowledge_base_id = ?", Integer.class, kbId);
        // The repository count is a long and is narrowed to int here.
        kb.setDocumentCount((int) docCount);
        kb.setChunkCount(chunkCount == null ? 0 : chunkCount);
        kbRepo.update(kb);
    }

    /**
     * nullsFirst over natural order, then reversed, sorts descending with nulls moved to the end.
     * For example, 10:00, null, 12:00 sort as 12:00, 10:00, null.
     */
    private static final Comparator<LocalDateTime> NULLS_LAST_DESC =
        Comparator.<LocalDateTime>nullsFirst(Comparator.naturalOrder()).reversed();

    /**
     * Copies the stored counters as they are; they are only as current as the last
     * refreshKbCounters call.
     */
    private static KnowledgeBaseInfo toInfo(KnowledgeBase entity) {
        KnowledgeBaseInfo info = new KnowledgeBaseInfo();
        info.setId(entity.getId());
        info.setName(entity.getName());
        info.setDescription(entity.getDescription());
        info.setScope(entity.getScope());
        info.setAppCode(entity.getAppCode());
        info.setStatus(entity.getStatus());
        info.setDocumentCount(entity.getDocumentCount());
        info.setChunkCount(entity.getChunkCount());
        info.setCreateTime(entity.getCreateTime());
        info.setUpdateTime(entity.getUpdateTime());
        return info;
    }

    private static DocumentInfo toInfo(KnowledgeDocument entity) {
        DocumentInfo info = new DocumentInfo();
        info.setId(entity.getId());
        info.setKnowledgeBaseId(entity.getKnowledgeBaseId());
        info.setFileName(entity.getFileName());
        info.setFileType(entity.getFileType());
        info.setFileSize(entity.getFileSize());
        info.setChunkCount(entity.getChunkCount());
        info.setStatus(entity.getStatus());
        info.setErrorMessage(entity.getErrorMessage());
        info.setCreateTime(entity.getCreateTime());
        info.setUpdateTime(entity.getUpdateTime());
        return info;
    }
}
