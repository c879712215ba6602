/*
 * Declares paged querying of login logs, taking filters and paging from a LoginLogQueryRequest and
 * returning LoginLogDto items.
 */
package com.drasalin.framework.application.logs;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.logs.dto.LoginLogDto;
import com.drasalin.framework.application.logs.dto.LoginLogQueryRequest;

/** 登录日志查询 */
public interface ILoginLogService {
    PagedResult<LoginLogDto> list(LoginLogQueryRequest req);
}
