/*
 * Adds a short status column that defaults to 1, where only the value 1 counts as enabled.
 */
package com.drasalin.framework.domain.common;

import com.baomidou.mybatisplus.annotation.TableField;

import lombok.Getter;
import lombok.Setter;

/**
 * 带状态的实体基类 — 用于支持启用/禁用的实体。
 * <p>
 * 状态码: 1=启用
 */
@Getter
@Setter
public abstract class BaseEntityWithStatus extends BaseEntity {

    @TableField("status")
    private short status = 1;

    /**
     * 是否已启用（status == 1）
     */
    public boolean isEnabled() {
        // Any other value, such as 0, reads as disabled.
        return status == 1;
    }
}
