/*
 * Fallback alarm detail enricher that adds nothing. It is registered only when no other
 * IAlarmDetailEnricher bean exists, ignoring itself in that check, and enrich returns an empty
 * immutable map for any alarm.
 */
package com.drasalin.framework.application.alarms;

import com.drasalin.framework.domain.entities.AlarmRecord;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

/** 默认告警详情富化器：不提供扩展信息，业务项目可自行实现 {@link IAlarmDetailEnricher} 覆盖。 */
@Component
@ConditionalOnMissingBean(value = IAlarmDetailEnricher.class, ignored = NoOpAlarmDetailEnricher.class)
public class NoOpAlarmDetailEnricher implements IAlarmDetailEnricher {

	@Override
	public Map<String, Object> enrich(AlarmRecord alarm) {
		return Map.of();
	}
}
