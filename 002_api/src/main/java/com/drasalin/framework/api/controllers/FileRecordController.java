/*
 * Provides lookup, query, creation and deletion of file records under /api/files, each delegated
 * to IFileRecordService with the result wrapped by ApiResponse.success. Only record metadata
 * passes through these endpoints; no file content is read or written here.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.files.IFileRecordService;
import com.drasalin.framework.application.files.dto.CreateFileRecordRequest;
import com.drasalin.framework.application.files.dto.FileRecordQueryRequest;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件记录控制器
 */
@RestController
@RequestMapping("/api/files")
public class FileRecordController {

    private final IFileRecordService fileRecordService;

    public FileRecordController(IFileRecordService fileRecordService) {
        this.fileRecordService = fileRecordService;
    }

    @GetMapping("/{id}")
    public ApiResponse getById(@PathVariable String id) {
        return ApiResponse.success(fileRecordService.getById(id));
    }

    /**
     * Filters come from query parameters bound onto FileRecordQueryRequest, not from a request
     * body.
     */
    @GetMapping
    public ApiResponse list(FileRecordQueryRequest request) {
        return ApiResponse.success(fileRecordService.list(request));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateFileRecordRequest request) {
        return ApiResponse.success(fileRecordService.create(request));
    }

    /**
     * Answers with an empty success body; whether an unknown id is an error depends on the
     * service.
     */
    @DeleteMapping("/{id}")
    public ApiResponse delete(@PathVariable String id) {
        fileRecordService.delete(id);
        return ApiResponse.success(null);
    }
}
