package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * 登录日志
 * 记录每次登录尝试（成功/失败）。
 */
@TableName("sys_login_log")
public class LoginLog extends BaseEntity {

    /** 用户ID（用户不存在时为空） */
    @TableField("user_id")
    @Getter @Setter
    private String userId;

    /** 登录用户名 */
    @TableField("user_name")
    @Getter @Setter
    private String userName;

    /** 登录时间 */
    @TableField("login_time")
    @Getter @Setter
    private LocalDateTime loginTime;

    /** 客户端IP地址 */
    @TableField("ip_address")
    @Getter @Setter
    private String ipAddress;

    /** 客户端 User-Agent */
    @TableField("user_agent")
    @Getter @Setter
    private String userAgent;

    /** 登录结果 */
    @TableField("login_result")
    @Getter @Setter
    private String loginResult;

    /** 失败原因 */
    @TableField("fail_reason")
    @Getter @Setter
    private String failReason;
}
