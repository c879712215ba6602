package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户表
 */
@TableName("sys_user")
public class User extends BaseEntityWithStatus {

    /** 用户名（登录用） */
    @TableField("username")
    @Getter @Setter
    private String username;

    /** 密码哈希 */
    @TableField("password_hash")
    @Getter @Setter
    private String passwordHash;

    /** 真实姓名 */
    @TableField("real_name")
    @Getter @Setter
    private String realName;

    /** 邮箱 */
    @TableField("email")
    @Getter @Setter
    private String email;

    /** 手机号 */
    @TableField("phone")
    @Getter @Setter
    private String phone;

    /** 头像URL */
    @TableField("avatar")
    @Getter @Setter
    private String avatar;

    /** 性别（0=未知, 1=男, 2=女） */
    @TableField("gender")
    @Getter @Setter
    private Short gender;

    /** 登录失败次数（用于账户锁定） */
    @TableField("login_fail_count")
    @Getter @Setter
    private Integer loginFailCount = 0;

    /** 账户锁定截止时间 */
    @TableField("lock_until")
    @Getter @Setter
    private LocalDateTime lockUntil;

    /** 最后登录时间 */
    @TableField("last_login_time")
    @Getter @Setter
    private LocalDateTime lastLoginTime;

    /** 最后登录IP */
    @TableField("last_login_ip")
    @Getter @Setter
    private String lastLoginIp;

    /** 备注 */
    @TableField("remark")
    @Getter @Setter
    private String remark;
}
