package com.drasalin.framework.domain.repositories;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.drasalin.framework.domain.common.BaseEntity;
import com.drasalin.framework.domain.common.PageResult;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * 通用仓储接口
 */
public interface IRepository<T extends BaseEntity> {

    /**
     * 根据ID获取
     */
    T getById(String id);

    /**
     * 获取单个实体（不存在返回null）
     */
    T firstOrDefault(Consumer<LambdaQueryWrapper<T>> condition);

    /**
     * 获取列表
     */
    List<T> list();

    /**
     * 条件查询列表
     */
    List<T> list(Consumer<LambdaQueryWrapper<T>> condition);

    /**
     * 分页查询
     */
    PageResult<T> page(Consumer<LambdaQueryWrapper<T>> condition, int page, int limit, SFunction<T, ?> orderBy, boolean isAsc);

    /**
     * 统计数量
     */
    long count(Consumer<LambdaQueryWrapper<T>> condition);

    /**
     * 是否存在
     */
    boolean exists(Consumer<LambdaQueryWrapper<T>> condition);

    /**
     * 插入
     */
    T insert(T entity);

    /**
     * 批量插入
     */
    void insertBatch(Collection<T> entities);

    /**
     * 更新
     */
    T update(T entity);

    /**
     * 批量更新
     */
    void updateBatch(Collection<T> entities);

    /**
     * 软删除
     */
    void softDelete(String id, String deleterUserId, String deleterUserName);

    /**
     * 批量软删除
     */
    void softDeleteBatch(Collection<String> ids, String deleterUserId, String deleterUserName);

    /**
     * 硬删除
     */
    void hardDelete(String id);

    /**
     * 硬删除（条件）
     */
    void hardDelete(Consumer<LambdaQueryWrapper<T>> condition);
}
