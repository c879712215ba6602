package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * 消息通知实体
 * 存储发送给用户的通知消息，支持已读/未读管理和优先级分类。
 */
@TableName("app_notification")
public class Notification extends BaseEntity {

    /** 通知标题 */
    @TableField("title")
    @Getter @Setter
    private String title = "";

    /** 通知内容 */
    @TableField("content")
    @Getter @Setter
    private String content;

    /** 通知类型：system/alert/workorder/patrol/ticket/announcement */
    @TableField("notification_type")
    @Getter @Setter
    private String notificationType = "system";

    /** 优先级：low/normal/high/urgent */
    @TableField("priority")
    @Getter @Setter
    private String priority = "normal";

    /** 接收人用户ID */
    @TableField("receiver_id")
    @Getter @Setter
    private String receiverId = "";

    /** 接收人姓名（显示用） */
    @TableField("receiver_name")
    @Getter @Setter
    private String receiverName;

    /** 是否已读 */
    @TableField("is_read")
    @Getter @Setter
    private boolean isRead = false;

    /** 阅读时间 */
    @TableField("read_time")
    @Getter @Setter
    private LocalDateTime readTime;

    /** 关联业务ID（工单/巡更/告警等ID） */
    @TableField("reference_id")
    @Getter @Setter
    private String referenceId;

    /** 关联业务类型：alert/workorder/patrol/ticket/notice */
    @TableField("reference_type")
    @Getter @Setter
    private String referenceType;
}
