/*
 * Immutable outcome of a linkage action, built through the static factories. Successful results
 * carry no error detail, while a failure always pairs the fixed failure message with the caller's
 * detail.
 */
package com.drasalin.framework.application.alarms;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 联动动作执行结果
 */
@Getter
@AllArgsConstructor
public class AlarmActionResult {

    /** 是否成功 */
    private final boolean success;
    /** 结果消息 */
    private final String message;
    /** 错误详情 */
    private final String errorDetail;

    public static AlarmActionResult ok() {
        return new AlarmActionResult(true, "执行成功", null);
    }

    public static AlarmActionResult ok(String message) {
        return new AlarmActionResult(true, message, null);
    }

    public static AlarmActionResult fail(String errorDetail) {
        return new AlarmActionResult(false, "执行失败", errorDetail);
    }
}
