/*
 * Holds one search hit: the matched chunk's text, index and token count, plus its document id and
 * file name.
 */
package com.drasalin.framework.ai.rag.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchResultInfo {
    /** 分块ID */
    private String chunkId = "";
    /** 文档ID */
    private String documentId = "";
    /** 分块索引 */
    private int chunkIndex;
    /** 分块内容 */
    private String content = "";
    /** Token数量 */
    private int tokenCount;
    /** 所属文件名 */
    private String fileName = "";
}
