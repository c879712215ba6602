/*
 * Manages file-record metadata by mapping between request and DTO objects and a generic repository
 * of FileRecord entities. create copies request fields onto a new entity, stamps creation audit
 * from the current user context, inserts it and returns a DTO built from that same entity. getById
 * loads one record or throws NotFoundException, and list adds optional equality filters and pages
 * the results. delete soft-deletes using the current user's id and name, and toDto is the one
 * entity-to-DTO mapping used by getById, list and create.
 */
package com.drasalin.framework.application.files;

import com.drasalin.framework.application.common.ICurrentUserContext;
import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.application.files.dto.CreateFileRecordRequest;
import com.drasalin.framework.application.files.dto.FileRecordDto;
import com.drasalin.framework.application.files.dto.FileRecordQueryRequest;
import com.drasalin.framework.domain.common.BaseEntity;
import com.drasalin.framework.domain.entities.FileRecord;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 文件记录服务实现，管理文件记录的元数据。
 */
@Service
public class FileRecordService implements IFileRecordService {

    private final IRepository<FileRecord> fileRecordRepo;
    /**
     * Supplies the user id and name that are written as audit data on create and on soft delete.
     */
    private final ICurrentUserContext currentUser;

    public FileRecordService(IRepository<FileRecord> fileRecordRepo, ICurrentUserContext currentUser) {
        this.fileRecordRepo = fileRecordRepo;
        this.currentUser = currentUser;
    }

    @Override
    public FileRecordDto getById(String id) {
        var entity = fileRecordRepo.getById(id);
        // A null from the repository becomes NotFoundException, so callers never receive a null
        // DTO.
        if (entity == null) {
            throw new NotFoundException("文件记录不存在: " + id);
        }
        return toDto(entity);
    }

    @Override
    public PagedResult<FileRecordDto> list(FileRecordQueryRequest req) {
        // Each filter is added only when its request value is non-null and non-blank, so a request
        // with no filters pages over all records.
        var page = fileRecordRepo.page(w -> {
            if (req.getCategory() != null && !req.getCategory().isBlank()) {
                w.eq(FileRecord::getCategory, req.getCategory());
            }
            if (req.getReferenceId() != null && !req.getReferenceId().isBlank()) {
                w.eq(FileRecord::getReferenceId, req.getReferenceId());
            }
            if (req.getStorageType() != null && !req.getStorageType().isBlank()) {
                w.eq(FileRecord::getStorageType, req.getStorageType());
            }
        }, req.getPage(), req.getPageSize(), BaseEntity::getCreateTime, false);

        var items = page.items().stream().map(this::toDto).collect(Collectors.toList());
        // The page and size are echoed from the request, not read back from the repository page;
        // only the items and totalCount come from the repository.
        return new PagedResult<>(items, page.totalCount(), req.getPage(), req.getPageSize());
    }

    @Override
    public FileRecordDto create(CreateFileRecordRequest req) {
        var entity = new FileRecord();
        entity.setFileName(req.getFileName());
        entity.setOriginalName(req.getOriginalName());
        entity.setFilePath(req.getFilePath());
        entity.setFileSize(req.getFileSize());
        entity.setContentType(req.getContentType());
        entity.setFileExtension(req.getFileExtension());
        entity.setStorageType(req.getStorageType());
        entity.setCategory(req.getCategory());
        entity.setReferenceId(req.getReferenceId());
        // Audit is set before insert so the stored row carries the creating user.
        entity.setCreateAudit(currentUser.getUserId(), currentUser.getUserName());
        fileRecordRepo.insert(entity);
        // The DTO is built from the same entity object that was passed to insert, so its id and
        // create time are whatever that object holds after insert returns.
        return toDto(entity);
    }

    @Override
    public void delete(String id) {
        // There is no existence check first; the id goes straight to softDelete, so callers see
        // whatever softDelete does with an unknown id.
        fileRecordRepo.softDelete(id, currentUser.getUserId(), currentUser.getUserName());
    }

    /**
     * Copies fields one by one; of the audit data, only create time reaches the DTO.
     */
    private FileRecordDto toDto(FileRecord e) {
        var dto = new FileRecordDto();
        dto.setId(e.getId());
        dto.setFileName(e.getFileName());
        dto.setOriginalName(e.getOriginalName());
        dto.setFilePath(e.getFilePath());
        dto.setFileSize(e.getFileSize());
        dto.setContentType(e.getContentType());
        dto.setFileExtension(e.getFileExtension());
        dto.setStorageType(e.getStorageType());
        dto.setCategory(e.getCategory());
        dto.setReferenceId(e.getReferenceId());
        dto.setCreateTime(e.getCreateTime());
        return dto;
    }
}
