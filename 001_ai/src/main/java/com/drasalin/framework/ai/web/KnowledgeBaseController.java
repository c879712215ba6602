/*
 * REST endpoints under /api/ai/knowledge-bases that delegate to KnowledgeBaseService. They are
 * registered only when jyd.ai.embedding.base-url is present and not "false". A null lookup maps to
 * 404. Boolean results from update and delete map to a success status or 404. Upload validation
 * failures and IllegalArgumentException map to 400 with an {"error": message} body. Other
 * exceptions are not caught here.
 */
package com.drasalin.framework.ai.web;

import com.drasalin.framework.ai.rag.KnowledgeBaseService;
import com.drasalin.framework.ai.rag.dto.ChunkInfo;
import com.drasalin.framework.ai.rag.dto.CreateKnowledgeBaseRequest;
import com.drasalin.framework.ai.rag.dto.DocumentInfo;
import com.drasalin.framework.ai.rag.dto.KnowledgeBaseInfo;
import com.drasalin.framework.ai.rag.dto.SearchResultInfo;
import com.drasalin.framework.ai.rag.dto.UpdateKnowledgeBaseRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** 知识库 REST API 控制器 — 知识库 CRUD、文档上传/删除、分块查看与检索 */
@RestController
@RequestMapping("/api/ai/knowledge-bases")
@ConditionalOnProperty(prefix = "jyd.ai.embedding", name = "base-url")
public class KnowledgeBaseController {

    private final KnowledgeBaseService service;

    public KnowledgeBaseController(KnowledgeBaseService service) {
        this.service = service;
    }

    /** 创建知识库 */
    @PostMapping
    public KnowledgeBaseInfo create(@RequestBody CreateKnowledgeBaseRequest request) {
        return service.create(request);
    }

    /** 知识库列表 */
    @GetMapping
    public List<KnowledgeBaseInfo> list() {
        return service.list();
    }

    /** 知识库详情 */
    @GetMapping("/{id}")
    public ResponseEntity<KnowledgeBaseInfo> get(@PathVariable String id) {
        KnowledgeBaseInfo info = service.getById(id);
        // A null result from the service means the id is unknown.
        return info == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(info);
    }

    /** 更新知识库 */
    @PutMapping("/{id}")
    public ResponseEntity<KnowledgeBaseInfo> update(@PathVariable String id,
                                                    @RequestBody UpdateKnowledgeBaseRequest request) {
        // After a successful update, the base is reloaded so the response shows its stored state
        // rather than the request.
        return service.update(id, request) ? ResponseEntity.ok(service.getById(id)) : ResponseEntity.notFound().build();
    }

    /** 删除知识库（连带文档与分块） */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable String id) {
        // Success returns 204 with no body.
        return service.delete(id) ? ResponseEntity.noContent().build() : ResponseEntity.notFound().build();
    }

    /** 上传文档（multipart，字段名 file）：解析 → 分块 → 向量化 → 入库 */
    @PostMapping("/{id}/documents")
    public ResponseEntity<?> upload(@PathVariable String id,
                                    @RequestParam("file") MultipartFile file) throws IOException {
        // The base is checked first, so an unknown id returns 404 even when the file is also
        // invalid.
        if (service.getById(id) == null) {
            return ResponseEntity.notFound().build();
        }
        // An empty upload, or one without an original filename, returns 400 before the service is
        // called.
        if (file.isEmpty() || file.getOriginalFilename() == null || file.getOriginalFilename().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "文件为空"));
        }
        // The stream is closed after uploadDocument returns. The multipart size is passed along
        // with the stream.
        try (InputStream in = file.getInputStream()) {
            return ResponseEntity.ok(service.uploadDocument(id, in, file.getOriginalFilename(), file.getSize()));
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException becomes 400. IOException and other runtime errors
            // propagate from this method.
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
    }

    /** 知识库下的文档列表 */
    @GetMapping("/{id}/documents")
    public List<DocumentInfo> listDocuments(@PathVariable String id) {
        // Passes the id to the service without a prior existence check, unlike get and upload.
        return service.listDocuments(id);
    }

    /** 删除文档（连带分块） */
    @DeleteMapping("/{id}/documents/{documentId}")
    public ResponseEntity<Void> deleteDocument(@PathVariable String id, @PathVariable String documentId) {
        return service.deleteDocument(documentId) ? ResponseEntity.noContent().build() : ResponseEntity.notFound().build();
    }

    /** 文档的分块列表 */
    @GetMapping("/{id}/documents/{documentId}/chunks")
    public List<ChunkInfo> getDocumentChunks(@PathVariable String id, @PathVariable String documentId) {
        return service.getDocumentChunks(documentId);
    }

    /** 知识库内分块关键字检索 */
    @GetMapping("/{id}/search")
    public List<SearchResultInfo> search(@PathVariable String id,
                                         @RequestParam("query") String query,
                                         @RequestParam(value = "limit", defaultValue = "20") int limit) {
        // limit defaults to 20 when the request omits it.
        return service.searchChunks(id, query, limit);
    }
}
