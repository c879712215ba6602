package com.drasalin.framework.application.alarms;

/**
 * 告警联动动作处理器接口。
 *
 * <p>每种联动动作类型对应一个实现。</p>
 */
public interface IAlarmActionHandler {

    /**
     * 联动类型代码。
     *
     * @return 类型代码
     */
    String getActionType();

    /**
     * 联动类型显示名称。
     *
     * @return 显示名称
     */
    String getDisplayName();

    /**
     * 执行联动动作。
     *
     * @param context 告警动作上下文
     * @return 执行结果
     */
    AlarmActionResult execute(AlarmActionContext context);
}
