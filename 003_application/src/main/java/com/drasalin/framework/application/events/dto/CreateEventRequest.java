package com.drasalin.framework.application.events.dto;

import lombok.Data;

/**
 * 创建事件请求 DTO。
 * <p>
 * 各来源通过此 DTO 创建事件记录。
 */
@Data
public class CreateEventRequest {
    /** 事件来源 */
    private String eventSource;

    /** 事件类型 */
    private String eventType;

    /** 事件内容 */
    private String eventContent;

    /** 事件级别 */
    private String eventLevel;

    /** 设备 ID */
    private String deviceId;

    /** 设备名称 */
    private String deviceName;

    /** 区域 ID */
    private String areaId;

    /** 区域名称 */
    private String areaName;

    /** 关联人员 ID */
    private String personId;

    /** 关联人员姓名 */
    private String personName;

    /** 关联截图 URL */
    private String snapshotUrl;

    /** 关联录像片段 URL */
    private String videoClipUrl;

    /** 附加属性 */
    private String attributes;
}
