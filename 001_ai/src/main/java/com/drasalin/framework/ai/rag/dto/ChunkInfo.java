/*
 * Carries one chunk of a document: its id, position, text, token count and optional metadata.
 */
package com.drasalin.framework.ai.rag.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChunkInfo {
    /** 分块ID */
    private String id = "";
    /** 分块索引 */
    private int chunkIndex;
    /** 分块内容 */
    private String content = "";
    /** Token数量 */
    private int tokenCount;
    /** 元信息 */
    private String metadata;
}
