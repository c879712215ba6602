package com.drasalin.framework.application.alarms.dto;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

/**
 * 告警详情DTO
 *
 */
@Data
public class AlarmDetailDto {

    /**
     * 告警ID
     */
    private String id;

    /**
     * 设备ID
     */
    private String deviceId;

    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 设备编号
     */
    private String deviceCode;

    /**
     * 区域ID
     */
    private String areaId;

    /**
     * 区域名称
     */
    private String areaName;

    /**
     * 告警类型
     */
    private String alarmType;

    /**
     * 告警来源
     */
    private String alarmSource;

    /**
     * 告警内容
     */
    private String alarmContent;

    /**
     * 告警级别
     */
    private String severity;

    /**
     * 告警状态
     */
    private String alarmStatus;

    /**
     * 是否可自动恢复
     */
    private boolean autoRecoverable;

    /**
     * 告警时间
     */
    private LocalDateTime alarmTime;

    /**
     * 确认时间
     */
    private LocalDateTime acknowledgeTime;

    /**
     * 确认人ID
     */
    private String acknowledgeBy;

    /**
     * 确认人名称
     */
    private String acknowledgeName;

    /**
     * 解决时间
     */
    private LocalDateTime resolveTime;

    /**
     * 解决人ID
     */
    private String resolveBy;

    /**
     * 解决人名称
     */
    private String resolveName;

    /**
     * 解决备注
     */
    private String resolveRemark;

    /**
     * 快照URL
     */
    private String snapshotUrl;

    /**
     * 视频片段URL
     */
    private String videoClipUrl;

    /**
     * AI模型ID
     */
    private String aiModelId;

    /**
     * AI置信度
     */
    private Double aiConfidence;

    /**
     * 摄像头ID
     */
    private String cameraId;

    /**
     * IoT Matrix事件ID
     */
    private String iotMatrixEventId;

    /**
     * 告警属性
     */
    private String attributes;

    /**
     * 扩展信息
     */
    private Map<String, Object> extendedInfo;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;
}
