/*
 * Metadata for a stored file that is to be recorded: names, path, size in bytes, content type,
 * extension, storage type, category and a reference id. fileSize reads 0 if unset.
 */
package com.drasalin.framework.application.files.dto;

import lombok.Data;

@Data
public class CreateFileRecordRequest {
    private String fileName;
    private String originalName;
    private String filePath;
    private long fileSize;
    private String contentType;
    private String fileExtension;
    private String storageType;
    private String category;
    private String referenceId;
}
