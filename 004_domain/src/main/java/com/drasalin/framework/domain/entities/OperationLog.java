package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 操作日志
 * 记录系统关键操作，用于安全审计和问题追溯。
 */
@TableName("sys_operation_log")
public class OperationLog extends BaseEntity {

    /** 操作用户ID */
    @TableField("user_id")
    @Getter @Setter
    private String userId;

    /** 操作用户名（冗余，方便查询） */
    @TableField("user_name")
    @Getter @Setter
    private String userName;

    /** 操作模块：Equipment/Alert/WorkOrder/Patrol/Ticket/Announcement/RuleEngine/Auth/AI/System */
    @TableField("module")
    @Getter @Setter
    private String module;

    /** 操作类型：Create/Update/Delete/Login/Logout/Ack/Resolve/等 */
    @TableField("action")
    @Getter @Setter
    private String action = "";

    /** 操作描述 */
    @TableField("description")
    @Getter @Setter
    private String description;

    /** 请求方法：GET/POST/PUT/DELETE */
    @TableField("request_method")
    @Getter @Setter
    private String requestMethod;

    /** 请求URL路径 */
    @TableField("request_url")
    @Getter @Setter
    private String requestUrl;

    /** 请求参数/内容 */
    @TableField("request_body")
    @Getter @Setter
    private String requestBody;

    /** 响应状态码 */
    @TableField("response_code")
    @Getter @Setter
    private int responseCode = 200;

    /** 客户端IP地址 */
    @TableField("ip_address")
    @Getter @Setter
    private String ipAddress;

    /** 请求耗时（毫秒） */
    @TableField("duration_ms")
    @Getter @Setter
    private long durationMs;

    /** 错误信息（失败时记录） */
    @TableField("error_message")
    @Getter @Setter
    private String errorMessage;

    /** TraceId（分布式链路追踪） */
    @TableField("trace_id")
    @Getter @Setter
    private String traceId;
}
