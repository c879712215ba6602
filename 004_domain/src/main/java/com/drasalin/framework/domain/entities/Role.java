package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;

import lombok.Getter;
import lombok.Setter;

/**
 * 角色实体
 */
@TableName("sys_role")
public class Role extends BaseEntityWithStatus {

    /** 角色名称 */
    @TableField("role_name")
    @Getter @Setter
    private String roleName;

    /** 角色编码 */
    @TableField("role_code")
    @Getter @Setter
    private String roleCode;

    /** 描述 */
    @TableField("description")
    @Getter @Setter
    private String description;

    /** 排序序号 */
    @TableField("sort_order")
    @Getter @Setter
    private Integer sortOrder = 0;
}
