package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;

import lombok.Getter;
import lombok.Setter;

/**
 * 权限实体（菜单/按钮/API资源）
 */
@TableName("sys_permission")
public class Permission extends BaseEntityWithStatus {

    /** 父权限ID */
    @TableField("parent_id")
    @Getter @Setter
    private String parentId;

    /** 权限名称 */
    @TableField("permission_name")
    @Getter @Setter
    private String permissionName;

    /** 权限编码 */
    @TableField("permission_code")
    @Getter @Setter
    private String permissionCode;

    /** 权限类型（menu=菜单, button=按钮, api=接口） */
    @TableField("permission_type")
    @Getter @Setter
    private String permissionType = "menu";

    /** 路由路径 */
    @TableField("path")
    @Getter @Setter
    private String path;

    /** 组件路径 */
    @TableField("component")
    @Getter @Setter
    private String component;

    /** 图标 */
    @TableField("icon")
    @Getter @Setter
    private String icon;

    /** 排序序号 */
    @TableField("sort_order")
    @Getter @Setter
    private Integer sortOrder = 0;

    /** 是否可见 */
    @TableField("is_visible")
    @Getter @Setter
    private Boolean isVisible = true;

    /** 是否外链 */
    @TableField("is_external")
    @Getter @Setter
    private Boolean isExternal = false;

    /** 备注 */
    @TableField("remark")
    @Getter @Setter
    private String remark;
}
