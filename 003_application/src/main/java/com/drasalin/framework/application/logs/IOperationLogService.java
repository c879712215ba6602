/*
 * Declares paged querying of operation logs, taking filters and paging from an
 * OperationLogQueryRequest and returning OperationLogDto items.
 */
package com.drasalin.framework.application.logs;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.logs.dto.OperationLogDto;
import com.drasalin.framework.application.logs.dto.OperationLogQueryRequest;

/** 操作日志查询 */
public interface IOperationLogService {
    PagedResult<OperationLogDto> list(OperationLogQueryRequest req);
}
