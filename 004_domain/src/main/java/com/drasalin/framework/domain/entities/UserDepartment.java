package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户-部门 多对多关联实体
 */
@TableName("sys_user_department")
public class UserDepartment extends BaseEntity {

    /** 用户ID */
    @TableField("user_id")
    @Getter @Setter
    private String userId;

    /** 部门ID */
    @TableField("department_id")
    @Getter @Setter
    private String departmentId;
}
