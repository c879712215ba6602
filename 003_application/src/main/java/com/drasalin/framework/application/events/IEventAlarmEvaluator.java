/*
 * Contract for judging a stored event against the alarm rules.
 */
package com.drasalin.framework.application.events;

import com.drasalin.framework.domain.entities.EventRecord;

/**
 * 事件升级告警评估器：事件入库后按规则评估是否升级为告警。
 */
public interface IEventAlarmEvaluator {
    void evaluate(EventRecord evt);
}
