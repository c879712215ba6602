package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 角色-权限 关联实体
 */
@TableName("sys_role_permission")
public class RolePermission extends BaseEntity {

    /** 角色ID */
    @TableField("role_id")
    @Getter @Setter
    private String roleId;

    /** 权限ID */
    @TableField("permission_id")
    @Getter @Setter
    private String permissionId;
}
