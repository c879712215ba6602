/*
 * Reports the outcome of a document upload: the document id, how many chunks were made, and a
 * status.
 */
package com.drasalin.framework.ai.rag.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UploadDocumentResult {
    /** 文档ID */
    private String documentId = "";
    /** 分块数量 */
    private int chunkCount;
    /** 状态 */
    private String status = "";

    /**
     * Keeps the empty-string defaults for id and status.
     */
    public UploadDocumentResult() {}

    /**
     * Null arguments replace the empty-string defaults.
     */
    public UploadDocumentResult(String documentId, int chunkCount, String status) {
        this.documentId = documentId;
        this.chunkCount = chunkCount;
        this.status = status;
    }
}
