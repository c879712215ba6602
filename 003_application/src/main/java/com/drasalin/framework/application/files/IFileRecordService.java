/*
 * Declares the file-record operations: fetch one by id, page through records with optional
 * filters, create a metadata record, and delete by id.
 */
package com.drasalin.framework.application.files;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.files.dto.CreateFileRecordRequest;
import com.drasalin.framework.application.files.dto.FileRecordDto;
import com.drasalin.framework.application.files.dto.FileRecordQueryRequest;

/** 文件记录查询和管理 */
public interface IFileRecordService {
    FileRecordDto getById(String id);
    PagedResult<FileRecordDto> list(FileRecordQueryRequest req);
    FileRecordDto create(CreateFileRecordRequest req);
    void delete(String id);
}
