/*
 * Base class for persisted entities. At construction each instance gets a random UUID string as
 * its id, a soft-delete flag of false, and a tenant id. The create and update audit columns are
 * marked for MyBatis-Plus fill, and the audit methods can also set them directly with UTC time.
 * markAsDeleted only changes fields in memory; the caller must still persist the entity.
 */
package com.drasalin.framework.domain.common;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * 所有领域实体的基类。
 * <p>
 * 包含：主键（UUID）、租户隔离、软删除、审计字段。
 * 审计字段通过 MyBatis-Plus 自动填充。
 */
@Getter
@Setter
public abstract class BaseEntity {

    /**
     * 主键 — 随机 UUID。
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id = UUID.randomUUID().toString();

    /**
     * 租户隔离。
     */
    @TableField("tenant_id")
    private String tenantId;

    /**
     * 软删除标记。
     */
    @TableLogic
    @TableField("is_deleted")
    private boolean deleted = false;

    // ── 审计字段 — 自动填充 ────────────────────────────────

    @TableField(value = "create_by", fill = FieldFill.INSERT)
    private String createBy;

    @TableField(value = "create_name", fill = FieldFill.INSERT)
    private String createName;

    @TableField(value = "create_time", fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * The update fields are filled on both insert and update, so a new row carries a last modifier
     * from the start.
     */
    @TableField(value = "update_by", fill = FieldFill.INSERT_UPDATE)
    private String updateBy;

    @TableField(value = "update_name", fill = FieldFill.INSERT_UPDATE)
    private String updateName;

    @TableField(value = "update_time", fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * 设置创建审计字段。
     */
    public void setCreateAudit(String userId, String userName) {
        // One timestamp is taken so that createTime and updateTime are exactly equal on creation.
        var now = LocalDateTime.now(ZoneOffset.UTC);
        this.createBy = userId;
        this.createName = userName;
        this.createTime = now;
        // On creation the creator is also recorded as the last modifier.
        this.updateBy = userId;
        this.updateName = userName;
        this.updateTime = now;
    }

    /**
     * 设置更新审计字段。
     */
    public void setUpdateAudit(String userId, String userName) {
        this.updateBy = userId;
        this.updateName = userName;
        // LocalDateTime holds no zone, so readers must treat this value as UTC.
        this.updateTime = LocalDateTime.now(ZoneOffset.UTC);
    }

    /**
     * 标记为已删除。
     */
    public void markAsDeleted(String userId, String userName) {
        this.deleted = true;
        // A soft delete counts as an update, so the update fields show who deleted the row and
        // when.
        setUpdateAudit(userId, userName);
    }
}
