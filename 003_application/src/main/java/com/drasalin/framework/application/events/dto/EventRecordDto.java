/*
 * Event record for clients: source, type, content, level and time, plus device, area and person
 * ids each paired with a display name, URLs for a snapshot and a video clip, and attributes as a
 * raw string.
 */
package com.drasalin.framework.application.events.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 事件记录 DTO。
 */
@Data
public class EventRecordDto {
    private String id;
    private String eventSource;
    private String eventType;
    private String eventContent;
    private String eventLevel;
    private LocalDateTime eventTime;
    private String deviceId;
    private String deviceName;
    private String areaId;
    private String areaName;
    private String personId;
    private String personName;
    private String snapshotUrl;
    private String videoClipUrl;
    private String attributes;
    private LocalDateTime createTime;
}
