package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户角色关联实体
 * 多对多关系：一个用户可拥有多个角色
 */
@Getter
@Setter
@TableName("sys_user_role")
public class UserRole extends BaseEntity {

    /** 用户ID */
    @TableField("user_id")
    private String userId;

    /** 角色ID */
    @TableField("role_id")
    private String roleId;
}
