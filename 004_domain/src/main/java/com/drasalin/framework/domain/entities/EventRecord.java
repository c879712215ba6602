package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.Getter;
import lombok.Setter;

/**
 * 事件记录
 * 记录来自设备、门禁、AI、巡更等所有来源的统一事件。
 * 每条事件可独立存在，也可由规则引擎转换为告警。
 */
@TableName("app_event_record")
public class EventRecord extends BaseEntity {

    /** 事件来源标识：device/access/ai/patrol/system */
    @TableField("event_source")
    @Getter @Setter
    private String eventSource = "device";

    /** 事件类型：如 VideoLost/AccessRecord/HeadCountAlert/PatrolOvertime 等 */
    @TableField("event_type")
    @Getter @Setter
    private String eventType = "";

    /** 事件描述 */
    @TableField("event_content")
    @Getter @Setter
    private String eventContent = "";

    /** 严重程度：Info/Warning/Critical/Fatal */
    @TableField("event_level")
    @Getter @Setter
    private String eventLevel = "info";

    /** 事件发生时间 */
    @TableField("event_time")
    @Getter @Setter
    private LocalDateTime eventTime = LocalDateTime.now(ZoneOffset.UTC);

    /** 关联设备ID */
    @TableField("device_id")
    @Getter @Setter
    private String deviceId;

    /** 设备名称（冗余） */
    @TableField("device_name")
    @Getter @Setter
    private String deviceName;

    /** 关联区域ID */
    @TableField("area_id")
    @Getter @Setter
    private String areaId;

    /** 区域名称（冗余） */
    @TableField("area_name")
    @Getter @Setter
    private String areaName;

    /** 关联人员ID */
    @TableField("person_id")
    @Getter @Setter
    private String personId;

    /** 人员名称（冗余） */
    @TableField("person_name")
    @Getter @Setter
    private String personName;

    /** 抓拍图片URL */
    @TableField("snapshot_url")
    @Getter @Setter
    private String snapshotUrl;

    /** 视频片段URL */
    @TableField("video_clip_url")
    @Getter @Setter
    private String videoClipUrl;

    /** 扩展属性（JSON） */
    @TableField("attributes")
    @Getter @Setter
    private String attributes;
}
