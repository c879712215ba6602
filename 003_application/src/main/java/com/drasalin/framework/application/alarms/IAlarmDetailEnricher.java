package com.drasalin.framework.application.alarms;

import com.drasalin.framework.domain.entities.AlarmRecord;

import java.util.Map;

/**
 * 告警详情扩展信息富化器。
 */
public interface IAlarmDetailEnricher {

    /**
     * 富化告警详情的扩展信息。
     *
     * @param alarm 告警实体
     * @return 扩展信息字典
     */
    Map<String, Object> enrich(AlarmRecord alarm);
}
