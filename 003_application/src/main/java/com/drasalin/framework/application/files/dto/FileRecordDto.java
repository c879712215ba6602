/*
 * Stored-file metadata returned to clients: the same fields as the creation request, plus an id
 * and a creation time.
 */
package com.drasalin.framework.application.files.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class FileRecordDto {
    private String id;
    private String fileName;
    private String originalName;
    private String filePath;
    private long fileSize;
    private String contentType;
    private String fileExtension;
    private String storageType;
    private String category;
    private String referenceId;
    private LocalDateTime createTime;
}
