/*
 * Records a triggered alarm as one operation-log row. execute reads the alarm from the context,
 * builds an OperationLog attributed to the system user, inserts it through the repository and
 * returns a plain success result. Action parameters in the context are not read.
 */
package com.drasalin.framework.application.alarms.handlers;

import com.drasalin.framework.application.alarms.AlarmActionContext;
import com.drasalin.framework.application.alarms.AlarmActionResult;
import com.drasalin.framework.application.alarms.IAlarmActionHandler;
import com.drasalin.framework.domain.entities.AlarmRecord;
import com.drasalin.framework.domain.entities.OperationLog;
import com.drasalin.framework.domain.repositories.IRepository;

import org.springframework.stereotype.Component;

/** log 动作：写一条操作日志（模块=告警联动，操作=告警触发[告警来源]）。 */
@Component
public class LogAlarmActionHandler implements IAlarmActionHandler {

    private final IRepository<OperationLog> logRepo;

    public LogAlarmActionHandler(IRepository<OperationLog> logRepo) {
        this.logRepo = logRepo;
    }

    @Override public String getActionType() { return "log"; }
    @Override public String getDisplayName() { return "记录操作日志"; }

    @Override
    public AlarmActionResult execute(AlarmActionContext context) {
        AlarmRecord alarm = context.getAlarm();

        OperationLog entry = new OperationLog();
        entry.setModule("告警联动");
        // The alarm source is wrapped in brackets after a fixed prefix. A null source becomes the
        // text "null" through string concatenation.
        entry.setAction("告警触发[" + alarm.getAlarmSource() + "]");
        // No null checks are made here. A missing content, severity, area or device name appears
        // as "null" in the description.
        entry.setDescription(alarm.getAlarmContent()
                + "，级别：" + alarm.getSeverity()
                + "，区域：" + alarm.getAreaName()
                + "，设备：" + alarm.getDeviceName());
        entry.setUserId("system");
        entry.setUserName("系统");
        entry.setResponseCode(200);
        entry.setCreateAudit("system", "系统");
        // An exception from insert propagates out of execute, so the ok result is returned only
        // after the row is written.
        logRepo.insert(entry);

        return AlarmActionResult.ok();
    }
}
