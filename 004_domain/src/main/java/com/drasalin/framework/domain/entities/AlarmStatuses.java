/*
 * Status values that AlarmRecord compares case-sensitively when it acknowledges or resolves an
 * alarm.
 */
package com.drasalin.framework.domain.entities;

/**
 * 告警状态常量。
 */
public final class AlarmStatuses {

    public static final String ACTIVE = "Active";
    public static final String ACKNOWLEDGED = "Acknowledged";
    public static final String RESOLVED = "Resolved";

    private AlarmStatuses() {
    }
}
