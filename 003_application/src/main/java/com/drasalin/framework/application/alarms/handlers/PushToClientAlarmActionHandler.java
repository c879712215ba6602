/*
 * Forwards an alarm to connected clients for them to act on. execute copies a fixed set of alarm
 * fields into a map, puts it next to the action's raw parameter map in one payload, and hands the
 * payload to the real-time pusher as an alarm push. Nothing is persisted. The server does not read
 * any parameter except clientActionType, which it only logs.
 */
package com.drasalin.framework.application.alarms.handlers;

import com.drasalin.framework.application.alarms.AlarmActionContext;
import com.drasalin.framework.application.alarms.AlarmActionResult;
import com.drasalin.framework.application.alarms.IAlarmActionHandler;
import com.drasalin.framework.application.common.IRealTimePusher;
import com.drasalin.framework.domain.entities.AlarmRecord;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 推送到客户端动作。
 *
 * 将告警信息与动作参数一并实时推送到客户端，由客户端决定如何执行。
 */
@Component
public class PushToClientAlarmActionHandler implements IAlarmActionHandler {

    private static final Logger log = LoggerFactory.getLogger(PushToClientAlarmActionHandler.class);

    private final IRealTimePusher pusher;

    public PushToClientAlarmActionHandler(IRealTimePusher pusher) {
        this.pusher = pusher;
    }

    @Override public String getActionType() { return "push_to_client"; }
    @Override public String getDisplayName() { return "推送到客户端"; }

    @Override
    public AlarmActionResult execute(AlarmActionContext context) {
        AlarmRecord alarm = context.getAlarm();

        // A HashMap is used, so alarm fields that are null are still sent as keys with null values
        // rather than left out.
        Map<String, Object> alarmInfo = new HashMap<>();
        alarmInfo.put("id", alarm.getId());
        alarmInfo.put("alarmContent", alarm.getAlarmContent());
        alarmInfo.put("severity", alarm.getSeverity());
        alarmInfo.put("alarmSource", alarm.getAlarmSource());
        alarmInfo.put("deviceId", alarm.getDeviceId());
        alarmInfo.put("deviceName", alarm.getDeviceName());
        alarmInfo.put("areaId", alarm.getAreaId());
        alarmInfo.put("areaName", alarm.getAreaName());
        alarmInfo.put("snapshotUrl", alarm.getSnapshotUrl());
        alarmInfo.put("videoClipUrl", alarm.getVideoClipUrl());
        alarmInfo.put("cameraId", alarm.getCameraId());

        Map<String, Object> payload = new HashMap<>();
        payload.put("alarm", alarmInfo);
        // The parameter map is sent as-is under "action". Its contents, including
        // clientActionType, are interpreted by the client.
        payload.put("action", context.getParameters());

        pusher.pushAlarm(payload);

        // clientActionType is read only for the log line. A missing key logs as null and does not
        // change the result.
        Object clientActionType = context.getParameters().get("clientActionType");
        log.info("告警动作已推送到客户端: clientActionType={}", clientActionType);
        return AlarmActionResult.ok("已推送到客户端");
    }
}
