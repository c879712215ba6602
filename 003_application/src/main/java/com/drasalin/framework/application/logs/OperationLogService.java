/*
 * Pages operation log entries for a query and only reads data. It filters on an exact module, a
 * keyword searched in both action and description, and an inclusive create-time range. Each filter
 * is applied only when its value is present. Results are ordered by create time, and each entity
 * is mapped to an OperationLogDto carrying request, response-code, duration and error details. The
 * requested page and size are echoed into the PagedResult.
 */
package com.drasalin.framework.application.logs;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.logs.dto.OperationLogDto;
import com.drasalin.framework.application.logs.dto.OperationLogQueryRequest;
import com.drasalin.framework.domain.entities.OperationLog;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 操作日志服务实现，提供分页查询操作日志功能。
 */
@Service
public class OperationLogService implements IOperationLogService {

    private final IRepository<OperationLog> operationLogRepo;

    public OperationLogService(IRepository<OperationLog> operationLogRepo) {
        this.operationLogRepo = operationLogRepo;
    }

    @Override
    public PagedResult<OperationLogDto> list(OperationLogQueryRequest req) {
        var page = operationLogRepo.page(w -> {
            if (req.getModule() != null && !req.getModule().isBlank()) {
                w.eq(OperationLog::getModule, req.getModule());
            }
            // Wrapping the two like conditions in and(...) keeps their OR grouped as one condition
            // beside the module and time filters, so a keyword hit in either action or description
            // still has to satisfy those other filters.
            if (req.getKeyword() != null && !req.getKeyword().isBlank()) {
                w.and(x -> x.like(OperationLog::getAction, req.getKeyword())
                        .or().like(OperationLog::getDescription, req.getKeyword()));
            }
            // The time range applies to createTime, inclusive at both ends; a null bound leaves
            // that side open.
            if (req.getStartTime() != null) {
                w.ge(OperationLog::getCreateTime, req.getStartTime());
            }
            if (req.getEndTime() != null) {
                w.le(OperationLog::getCreateTime, req.getEndTime());
            }
        }, req.getPage(), req.getPageSize(), OperationLog::getCreateTime, false);

        var items = page.items().stream().map(this::toDto).collect(Collectors.toList());
        return new PagedResult<>(items, page.totalCount(), req.getPage(), req.getPageSize());
    }

    private OperationLogDto toDto(OperationLog e) {
        return new OperationLogDto(
                e.getId(), e.getUserId(), e.getUserName(),
                e.getModule(), e.getAction(), e.getDescription(),
                e.getRequestMethod(), e.getRequestUrl(),
                e.getResponseCode(), e.getIpAddress(),
                e.getDurationMs(), e.getErrorMessage(), e.getCreateTime());
    }
}
