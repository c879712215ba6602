/*
 * Turns one uploaded file into a stored, searchable document: the file extension picks a parser,
 * TextChunker splits the parsed text, every chunk is embedded in one batch call, and the results
 * go through IKnowledgeStore as a document row followed by its chunk rows. The store, embedding
 * provider and parser list are set at construction and shared by every call. A file that yields no
 * chunks still gets a document row, with a chunk count of zero.
 */
package com.drasalin.framework.ai.rag;

import com.drasalin.framework.ai.abstractions.IEmbeddingProvider;
import com.drasalin.framework.ai.abstractions.IKnowledgeStore;
import com.drasalin.framework.ai.abstractions.models.KnowledgeChunk;
import com.drasalin.framework.ai.rag.dto.UploadDocumentResult;
import com.drasalin.framework.ai.rag.parser.IDocumentParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * 知识库文档导入服务——解析 → 分块 → 向量化 → 存储。
 */
public class KnowledgeImportService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeImportService.class);

    private final IKnowledgeStore store;
    private final IEmbeddingProvider embedding;
    private final List<IDocumentParser> parsers;

    public KnowledgeImportService(IKnowledgeStore store, IEmbeddingProvider embedding,
                                   List<IDocumentParser> parsers) {
        this.store = store;
        this.embedding = embedding;
        this.parsers = parsers;
    }

    /**
     * 导入文档：解析→分块→向量化→存储到知识库。
     *
     * @param knowledgeBaseId 目标知识库ID
     * @param stream 文件内容流
     * @param fileName 文件名（含扩展名）
     * @param fileSize 文件大小（字节）
     * @return 导入结果
     */
    @Transactional
    public UploadDocumentResult importDocument(String knowledgeBaseId, InputStream stream,
                                                String fileName, long fileSize) {
        String ext = extensionOf(fileName);

        // The first parser whose supported set contains the extension wins, so list order decides
        // ties; the extension keeps its leading dot and is lower-cased, e.g. "Manual.PDF" looks
        // for ".pdf", and a name with no dot looks for the empty string.
        IDocumentParser parser = parsers.stream()
                .filter(p -> p.getSupportedExtensions().contains(ext))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("不支持的文件格式: " + ext));

        // 1. 解析
        log.info("Parsing document {} for knowledge base {}", fileName, knowledgeBaseId);

        String text;
        // Any parser failure, checked or not, is rethrown as IllegalStateException that names the
        // file and keeps the original cause.
        try {
            text = parser.parse(stream, fileName);
        } catch (Exception e) {
            throw new IllegalStateException("文档解析失败: " + fileName + " — " + e.getMessage(), e);
        }

        // 2. 分块
        List<TextChunker.TextChunk> textChunks = TextChunker.chunkText(text);

        String documentId = UUID.randomUUID().toString();

        if (textChunks.isEmpty()) {
            log.warn("No chunks generated from {}", fileName);
            // The stored file type drops the leading dot, so ".pdf" is recorded as "pdf"; the
            // embedding provider is never called in this branch.
            store.insertDocument(documentId, knowledgeBaseId, fileName,
                    ext.replaceFirst("^\\.", ""), fileSize, 0);
            return new UploadDocumentResult(documentId, 0, "completed");
        }

        // 3. 批量向量化
        List<String> texts = textChunks.stream().map(TextChunker.TextChunk::getContent).toList();
        // Embeddings are matched to chunks by position, so the provider must return one vector per
        // text in the same order.
        List<float[]> embeddings = embedding.embedBatch(texts);

        // 4. 组装知识块
        List<KnowledgeChunk> chunks = new ArrayList<>(textChunks.size());
        for (int i = 0; i < textChunks.size(); i++) {
            TextChunker.TextChunk tc = textChunks.get(i);
            KnowledgeChunk chunk = new KnowledgeChunk();
            // Chunk ids are UUIDs with the dashes removed, while the document id keeps its dashed
            // form.
            chunk.setId(UUID.randomUUID().toString().replace("-", ""));
            chunk.setDocumentId(documentId);
            chunk.setKnowledgeBaseId(knowledgeBaseId);
            chunk.setContent(tc.getContent());
            chunk.setEmbedding(embeddings.get(i));
            chunk.setChunkIndex(tc.getIndex());
            chunk.setTokenCount(tc.getTokenCount());
            chunk.setMetadata(Map.of("source", fileName));
            chunks.add(chunk);
        }

        // 5. 插入文档记录
        store.insertDocument(documentId, knowledgeBaseId, fileName,
                ext.replaceFirst("^\\.", ""), fileSize, chunks.size());

        // 6. 批量存储向量
        store.storeChunks(knowledgeBaseId, chunks);

        log.info("Imported {} chunks from {}", chunks.size(), fileName);
        return new UploadDocumentResult(documentId, chunks.size(), "completed");
    }

    private static String extensionOf(String fileName) {
        // Takes the suffix from the last dot, so "a.tar.GZ" gives ".gz" and ".env" gives ".env".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot).toLowerCase();
    }
}
