/*
 * Constants for the action_type values stored on alarm action configs and logs; the private
 * constructor prevents instances.
 */
package com.drasalin.framework.domain.entities;

/**
 * 告警动作类型常量。
 */
public final class AlarmActionTypes {

    public static final String NOTIFY = "notify";
    public static final String LOG = "log";
    public static final String PUSH_TO_CLIENT = "push_to_client";
    public static final String WORK_ORDER = "work_order";
    public static final String EMERGENCY_PLAN = "emergency_plan";
    public static final String DEVICE_CONTROL = "device_control";
    public static final String CAMERA_CAPTURE = "camera_capture";
    public static final String VOICE_BROADCAST = "voice_broadcast";

    private AlarmActionTypes() {}
}
