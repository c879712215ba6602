package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;

import lombok.Getter;
import lombok.Setter;

/**
 * 部门 — 组织架构树（支持 parentId 层级）。
 */
@Getter
@Setter
@TableName("sys_department")
public class Department extends BaseEntityWithStatus {

    /**
     * 父部门ID
     */
    @TableField("parent_id")
    private String parentId;

    /**
     * 部门名称
     */
    @TableField("department_name")
    private String departmentName;

    /**
     * 部门编码
     */
    @TableField("department_code")
    private String departmentCode;

    /**
     * 排序号
     */
    @TableField("sort_order")
    private Integer sortOrder = 0;

    /**
     * 负责人
     */
    @TableField("leader")
    private String leader;

    /**
     * 联系电话
     */
    @TableField("phone")
    private String phone;

    /**
     * 备注
     */
    @TableField("remark")
    private String remark;
}
