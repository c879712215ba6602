/*
 * Constants for the alarm_source column. DEVICE is AlarmRecord's default source. The private
 * constructor at the end prevents instances.
 */
package com.drasalin.framework.domain.entities;

/**
 * 告警来源常量。
 */
public final class AlarmSources {

    public static final String DEVICE = "device";
    public static final String AI = "ai";
    public static final String RULE = "rule";
    public static final String MANUAL = "manual";
    public static final String ACCESS = "access";
    public static final String PERIMETER = "perimeter";
    /**
     * 火灾告警
     */
    public static final String FIRE = "fire";

    private AlarmSources() {
    }
}
