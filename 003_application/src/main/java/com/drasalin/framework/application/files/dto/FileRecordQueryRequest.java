/*
 * Carries paging and optional filters for listing file records; page defaults to 1 and pageSize to
 * 20.
 */
package com.drasalin.framework.application.files.dto;

import lombok.Data;

@Data
public class FileRecordQueryRequest {
    private int page = 1;
    private int pageSize = 20;
    private String category;
    private String referenceId;
    private String storageType;
}
