/*
 * Alarm entity whose status, acknowledge and resolve fields have package-private setters, so
 * callers outside the package change them through acknowledge and resolve. A new record defaults
 * to source device, severity "Warning", status Active and the current UTC alarm time. acknowledge
 * requires Active. resolve accepts any status except Resolved, so Active → Resolved is allowed
 * without acknowledging first.
 */
package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;
import com.drasalin.framework.domain.common.BusinessException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * 统一告警记录。
 * <p>
 * 状态流转：Active → Acknowledged → Resolved，仅能通过领域行为修改。
 */
@Getter
@Setter
@TableName("app_alarm_record")
public class AlarmRecord extends BaseEntity {

    /**
     * 设备ID
     */
    @TableField("device_id")
    private String deviceId;

    /**
     * 设备名称
     */
    @TableField("device_name")
    private String deviceName;

    /**
     * 设备编码
     */
    @TableField("device_code")
    private String deviceCode;

    /**
     * 区域ID
     */
    @TableField("area_id")
    private String areaId;

    /**
     * 区域名称
     */
    @TableField("area_name")
    private String areaName;

    /**
     * 告警类型
     */
    @TableField("alarm_type")
    private String alarmType;

    /**
     * 告警来源，默认 device
     */
    @TableField("alarm_source")
    private String alarmSource = AlarmSources.DEVICE;

    /**
     * 告警内容
     */
    @TableField("alarm_content")
    private String alarmContent = "";

    /**
     * 严重度
     */
    @TableField("severity")
    private String severity = "Warning";

    /**
     * 告警状态
     */
    @Setter(AccessLevel.PACKAGE)
    @TableField("alarm_status")
    private String alarmStatus = AlarmStatuses.ACTIVE;

    /**
     * 是否自动复位
     */
    @TableField("auto_recoverable")
    private boolean autoRecoverable = true;

    /**
     * 报警时间
     */
    @TableField("alarm_time")
    private LocalDateTime alarmTime = LocalDateTime.now(ZoneOffset.UTC);

    // ── 确认信息 ──────────────────────────────────────────

    @Setter(AccessLevel.PACKAGE)
    @TableField("acknowledge_time")
    private LocalDateTime acknowledgeTime;

    /**
     * The acknowledge fields are written only by acknowledge and stay null if the alarm is
     * resolved directly.
     */
    @Setter(AccessLevel.PACKAGE)
    @TableField("acknowledge_by")
    private String acknowledgeBy;

    @Setter(AccessLevel.PACKAGE)
    @TableField("acknowledge_name")
    private String acknowledgeName;

    // ── 解决信息 ──────────────────────────────────────────

    @Setter(AccessLevel.PACKAGE)
    @TableField("resolve_time")
    private LocalDateTime resolveTime;

    /**
     * The resolve fields are written only by resolve.
     */
    @Setter(AccessLevel.PACKAGE)
    @TableField("resolve_by")
    private String resolveBy;

    @Setter(AccessLevel.PACKAGE)
    @TableField("resolve_name")
    private String resolveName;

    @Setter(AccessLevel.PACKAGE)
    @TableField("resolve_remark")
    private String resolveRemark;

    // ── IoT Matrix 集成 ────────────────────────────────────

    /**
     * 关联的 IoT Matrix 事件ID
     */
    @TableField("iot_matrix_event_id")
    private String iotMatrixEventId;

    /**
     * 关联AI模型ID
     */
    @TableField("ai_model_id")
    private String aiModelId;

    /**
     * AI检测置信度
     */
    @TableField("ai_confidence")
    private Double aiConfidence;

    /**
     * 快照路径
     */
    @TableField("snapshot_url")
    private String snapshotUrl;

    /**
     * 视频片段路径
     */
    @TableField("video_clip_url")
    private String videoClipUrl;

    /**
     * 关联摄像头ID
     */
    @TableField("camera_id")
    private String cameraId;

    /**
     * 扩展属性
     */
    @TableField("attributes")
    private String attributes;

    // ── 领域行为 ──────────────────────────────────────────

    /**
     * 确认告警。
     */
    public void acknowledge(String userId, String userName) {
        // The constant is compared against the field, so a null status fails the check and throws
        // instead of raising a NullPointerException. For example, an "Acknowledged" alarm throws
        // with a message that ends in its current status.
        if (!AlarmStatuses.ACTIVE.equals(this.alarmStatus)) {
            throw new BusinessException("只有活跃状态的告警可以确认，当前状态: " + this.alarmStatus);
        }
        // The status changes before the stamps are written, but no check runs between them, so the
        // whole transition applies together.
        this.alarmStatus = AlarmStatuses.ACKNOWLEDGED;
        this.acknowledgeTime = LocalDateTime.now(ZoneOffset.UTC);
        this.acknowledgeBy = userId;
        this.acknowledgeName = userName;
    }

    /**
     * 解决告警。
     */
    public void resolve(String userId, String userName, String remark) {
        // Only an already Resolved alarm is rejected. Active and Acknowledged can both be
        // resolved, and a null status passes because RESOLVED.equals(null) is false.
        if (AlarmStatuses.RESOLVED.equals(this.alarmStatus)) {
            throw new BusinessException("告警已恢复");
        }
        this.alarmStatus = AlarmStatuses.RESOLVED;
        this.resolveTime = LocalDateTime.now(ZoneOffset.UTC);
        this.resolveBy = userId;
        this.resolveName = userName;
        // The remark is stored as given and may be null; any earlier remark is overwritten.
        this.resolveRemark = remark;
    }
}
