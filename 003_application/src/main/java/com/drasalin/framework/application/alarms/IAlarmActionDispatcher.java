package com.drasalin.framework.application.alarms;

import com.drasalin.framework.domain.entities.AlarmRecord;

/**
 * 告警联动调度器接口。
 *
 * <p>收到新告警后，调度对应的联动动作。</p>
 */
public interface IAlarmActionDispatcher {

    /**
     * 调度告警联动动作。
     *
     * @param alarm 告警记录
     */
    void dispatch(AlarmRecord alarm);
}
