package com.drasalin.framework.application.common;

import java.util.List;

/**
 * 分页响应 DTO：当前页条目、总条数、页码与每页条数。
 *
 * @param <T> 条目类型
 */
public record PagedResult<T>(List<T> items, long total, int page, int pageSize) {}
