package com.drasalin.framework.domain.common;

import java.util.List;

/**
 * 分页查询结果封装，纯 JDK record，零框架依赖。
 * <ul>
 *   <li>{@link #items} — 当前页条目</li>
 *   <li>{@link #totalCount} — 总条数</li>
 * </ul>
 *
 * @param <T> 条目类型
 */
public record PageResult<T>(List<T> items, long totalCount) {}
