/*
 * Runs the linkage actions for one alarm. It loads every enabled config, keeps those whose
 * criteria match the alarm and orders them by sortOrder. It then executes each one through the
 * handler registered for its action type, matched case-insensitively, with parameters parsed from
 * the config's JSON. Every attempt that reaches a handler, whether it succeeds or fails, is
 * written to the action log. Failures stay within one config: a handler exception becomes a failed
 * result and a log write error is only logged, so the remaining configs still run.
 */
package com.drasalin.framework.application.alarms;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.domain.entities.AlarmActionConfig;
import com.drasalin.framework.domain.entities.AlarmActionLog;
import com.drasalin.framework.domain.entities.AlarmRecord;
import com.drasalin.framework.domain.repositories.IRepository;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 告警动作分发服务
 */
@Service
public class AlarmActionDispatcher implements IAlarmActionDispatcher {

    private static final Logger log = LoggerFactory.getLogger(AlarmActionDispatcher.class);

    /**
     * Severity ranks used for minimum-severity matching; any name outside this table counts as 0.
     */
    private static final Map<String, Integer> SEVERITY_WEIGHT;
    static {
        Map<String, Integer> m = new HashMap<>();
        m.put("warning", 1);
        m.put("minor", 2);
        m.put("major", 3);
        m.put("critical", 4);
        SEVERITY_WEIGHT = Collections.unmodifiableMap(m);
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final IRepository<AlarmActionConfig> configRepo;
    private final IRepository<AlarmActionLog> logRepo;
    private final List<IAlarmActionHandler> handlers;

    public AlarmActionDispatcher(IRepository<AlarmActionConfig> configRepo,
                                 IRepository<AlarmActionLog> logRepo,
                                 List<IAlarmActionHandler> handlers) {
        this.configRepo = configRepo;
        this.logRepo = logRepo;
        this.handlers = handlers;
    }

    @Override
    public void dispatch(AlarmRecord alarm) {
        // 1. 查找所有启用的配置
        List<AlarmActionConfig> configs = configRepo.list(
            wrapper -> wrapper.eq(AlarmActionConfig::getStatus, 1));

        // 2. 筛选匹配条件的配置
        List<AlarmActionConfig> matched = configs.stream()
            .filter(c -> isMatch(c, alarm))
            .sorted(Comparator.comparingInt(AlarmActionConfig::getSortOrder))
            .collect(Collectors.toList());

        // With no match, the method returns before building the handler map and writes no log
        // entries.
        if (matched.isEmpty()) {
            return;
        }

        log.info("告警 {} 匹配到 {} 条联动配置", alarm.getId(), matched.size());

        // 3. 依次执行动作
        Map<String, IAlarmActionHandler> handlerMap = handlers.stream()
            .collect(Collectors.toMap(h -> h.getActionType().toLowerCase(), h -> h, (a, b) -> a));

        for (AlarmActionConfig config : matched) {
            // Handler keys are lowercased action types, and when two handlers share a type the
            // first in the list wins. Lowercasing the config's type here makes the lookup ignore
            // case.
            String typeKey = config.getActionType().toLowerCase();
            IAlarmActionHandler handler = handlerMap.get(typeKey);

            // A config whose type has no handler gets only a warning and no action log entry.
            if (handler == null) {
                log.warn("未找到动作处理器: actionType={}, 跳过配置 {}",
                    config.getActionType(), config.getId());
                continue;
            }

            // Timing starts before parameter parsing, so the recorded duration covers JSON parsing
            // as well as the handler run.
            long startMs = System.currentTimeMillis();
            AlarmActionResult result;

            try {
                AlarmActionContext ctx = new AlarmActionContext();
                ctx.setAlarm(alarm);
                ctx.setParameters(parseParams(config.getActionParams()));

                result = handler.execute(ctx);
                log.info("告警动作 {} 执行{}，耗时 {}ms",
                    config.getActionType(), result.isSuccess() ? "成功" : "失败",
                    System.currentTimeMillis() - startMs);
            } catch (Exception ex) {
                // Any exception from the handler becomes a failed result carrying the exception
                // message, so it is still logged and the loop moves on to the next config.
                result = AlarmActionResult.fail(ex.getMessage());
                log.error("告警动作 {} 执行异常", config.getActionType(), ex);
            }

            // Duration is measured after the try/catch so that failed runs also record how long
            // they took.
            long durationMs = System.currentTimeMillis() - startMs;
            writeActionLog(alarm.getId(), config, result, durationMs);
        }
    }

    /**
     * 判断告警是否匹配联动配置条件
     */
    private static boolean isMatch(AlarmActionConfig config, AlarmRecord alarm) {
        // AlarmSource
        if (config.getMatchAlarmSource() != null && !config.getMatchAlarmSource().isBlank()) {
            // Each criterion is optional, and a null or blank value means any alarm value passes.
            // A set criterion is compared ignoring case. If the alarm's field is null the
            // comparison fails, so the config does not match.
            if (!config.getMatchAlarmSource().equalsIgnoreCase(alarm.getAlarmSource())) {
                return false;
            }
        }
        // AlarmType
        if (config.getMatchAlarmType() != null && !config.getMatchAlarmType().isBlank()) {
            if (!config.getMatchAlarmType().equalsIgnoreCase(alarm.getAlarmType())) {
                return false;
            }
        }
        // MinSeverity
        if (config.getMatchMinSeverity() != null && !config.getMatchMinSeverity().isBlank()) {
            // An unrecognised config severity weighs 0 and so admits every alarm, while an alarm
            // with a null or unknown severity weighs 0. Example: config "major" (3) against alarm
            // "minor" (2) gives 2 < 3, so no match; an alarm of "critical" (4) matches.
            int configWeight = SEVERITY_WEIGHT.getOrDefault(config.getMatchMinSeverity().toLowerCase(), 0);
            int alarmWeight = SEVERITY_WEIGHT.getOrDefault(
                alarm.getSeverity() != null ? alarm.getSeverity().toLowerCase() : "", 0);
            if (alarmWeight < configWeight) {
                return false;
            }
        }
        // AreaId
        if (config.getMatchAreaId() != null && !config.getMatchAreaId().isBlank()) {
            if (!config.getMatchAreaId().equalsIgnoreCase(alarm.getAreaId())) {
                return false;
            }
        }
        // DeviceId
        if (config.getMatchDeviceId() != null && !config.getMatchDeviceId().isBlank()) {
            if (!config.getMatchDeviceId().equalsIgnoreCase(alarm.getDeviceId())) {
                return false;
            }
        }
        // All set criteria must hold, so a config with no criteria set matches every alarm.
        return true;
    }

    /**
     * 将 JSON 字符串解析为 Map
     */
    private Map<String, Object> parseParams(String json) {
        // Missing or blank parameters yield an empty map rather than null.
        if (json == null || json.isBlank()) return new HashMap<>();
        try {
            return OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // Malformed JSON does not block the action: the handler still runs, just with no
            // parameters.
            log.warn("联动配置动作参数不是合法 JSON，按空参数执行: {}", e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * 写入告警动作执行日志
     */
    private void writeActionLog(String alarmId, AlarmActionConfig config,
                                AlarmActionResult result, long durationMs) {
        // The whole write is wrapped so that a failed log insert cannot escape dispatch and stop
        // the later configs.
        try {
            AlarmActionLog entry = new AlarmActionLog();
            entry.setAlarmId(alarmId);
            entry.setConfigId(config.getId());
            entry.setActionType(config.getActionType());
            entry.setExecuteResult(result.isSuccess() ? "success" : "failed");
            entry.setResultMessage(result.getMessage());
            entry.setErrorDetail(result.getErrorDetail());
            // Execute time is stored in UTC regardless of the server's zone.
            entry.setExecuteTime(LocalDateTime.now(ZoneOffset.UTC));
            entry.setDurationMs(durationMs);
            entry.setCreateAudit("system", "系统");
            logRepo.insert(entry);
        } catch (Exception ex) {
            log.error("记录告警动作日志失败: alarmId={}, actionType={}",
                alarmId, config.getActionType(), ex);
        }
    }
}
