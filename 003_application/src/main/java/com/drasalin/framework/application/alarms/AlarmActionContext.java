package com.drasalin.framework.application.alarms;

import com.drasalin.framework.domain.entities.AlarmRecord;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 动作执行上下文
 * <p>
 * 包含触发动作的告警记录和从配置中解析的参数。
 */
@Data
public class AlarmActionContext {

    /** 触发动作的告警记录 */
    private AlarmRecord alarm;
    /** 从联动配置中解析的 JSON 参数 */
    private Map<String, Object> parameters = new HashMap<>();
}
