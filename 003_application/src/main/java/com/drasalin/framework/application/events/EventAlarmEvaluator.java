/*
 * Turns a stored event into zero or more alarms: evaluate loads every rule with status 1, sorts
 * them, and creates an alarm through the alarm service for each rule that isMatch accepts. A
 * per-rule cooldown in Redis suppresses repeats; isInCooldown is read before the alarm is created,
 * and setCooldown writes the same buildCooldownKey key only after create succeeds. An
 * iotMatrixEventId read from the event's attributes JSON is copied onto the alarm and into its own
 * small attributes JSON. A failure for one rule is logged and the remaining rules still run.
 */
package com.drasalin.framework.application.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.application.alarms.IAlarmRecordService;
import com.drasalin.framework.application.alarms.dto.CreateAlarmRequest;
import com.drasalin.framework.application.redis.IRedisService;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;
import com.drasalin.framework.domain.entities.EventAlarmRule;
import com.drasalin.framework.domain.entities.EventRecord;
import com.drasalin.framework.domain.repositories.IRepository;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 事件升级评估服务实现。
 * <p>
 * 遍历全局启用的规则，匹配成功后按冷却窗口判定是否升级为 AlarmRecord。
 */
@Service
public class EventAlarmEvaluator implements IEventAlarmEvaluator {

    private static final Logger log = LoggerFactory.getLogger(EventAlarmEvaluator.class);
    private static final String COOLDOWN_PREFIX = "event_alarm_cooldown";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final IRepository<EventAlarmRule> ruleRepo;
    private final IAlarmRecordService alarmService;
    private final IRedisService redis;

    public EventAlarmEvaluator(IRepository<EventAlarmRule> ruleRepo, IAlarmRecordService alarmService, IRedisService redis) {
        this.ruleRepo = ruleRepo;
        this.alarmService = alarmService;
        this.redis = redis;
    }

    @Override
    public void evaluate(EventRecord evt) {
        // Only rules with status 1 are considered, and 0 is the status that disable sets in the
        // rule service.
        List<EventAlarmRule> rules = ruleRepo.list(w -> w.eq(BaseEntityWithStatus::getStatus, 1));
        // Ascending sortOrder, ties broken by create time as UTC epoch seconds, with a null create
        // time counting as 0 so it sorts first. There is no break after a match, so every matching
        // rule fires and this order only decides which alarm is created first.
        rules.sort(Comparator.comparingInt(EventAlarmRule::getSortOrder)
                .thenComparing(r -> r.getCreateTime() == null ? 0L
                        : r.getCreateTime().toEpochSecond(ZoneOffset.UTC)));

        for (EventAlarmRule rule : rules) {
            if (!isMatch(rule, evt)) continue;
            // Cooldown applies only when cooldownSeconds is positive; with 0 or a negative value
            // every matching event raises an alarm.
            if (rule.getCooldownSeconds() > 0 && isInCooldown(rule, evt)) {
                log.debug("事件升级跳过（冷却中）: rule={}, event={}", rule.getRuleName(), evt.getId());
                continue;
            }
            // Building the request, creating the alarm and setting the cooldown share one try, so
            // a failure for this rule skips its cooldown write and moves on to the next rule.
            try {
                String iotMatrixEventId = extractIotMatrixEventId(evt.getAttributes());

                CreateAlarmRequest req = new CreateAlarmRequest();
                req.setDeviceId(evt.getDeviceId());
                req.setDeviceName(evt.getDeviceName());
                req.setAreaId(evt.getAreaId());
                req.setAreaName(evt.getAreaName());
                req.setAlarmContent(evt.getEventContent());
                req.setSeverity(rule.getAlarmSeverity());
                req.setAlarmSource(rule.getAlarmSource());
                req.setAlarmType(rule.getAlarmType());
                req.setAutoRecoverable(rule.isAutoRecoverable());
                req.setSnapshotUrl(evt.getSnapshotUrl());
                req.setVideoClipUrl(evt.getVideoClipUrl());
                req.setIotMatrixEventId(iotMatrixEventId);
                // attributes：保留最小上下文（原始事件 ID、规则名、iotMatrixEventId）
                try {
                    // If serialization fails, the alarm is still created, only without attributes.
                    req.setAttributes(OBJECT_MAPPER.writeValueAsString(new HashMap<String, Object>() {{
                        put("sourceEventId", evt.getId());
                        put("ruleName", rule.getRuleName());
                        put("iotMatrixEventId", iotMatrixEventId);
                    }}));
                } catch (JsonProcessingException je) {
                    req.setAttributes(null);
                }

                // The cooldown is written only after a successful create, so when create throws no
                // cooldown is set and the next matching event tries again.
                alarmService.create(req);
                if (rule.getCooldownSeconds() > 0) {
                    setCooldown(rule, evt, rule.getCooldownSeconds());
                }
                log.info("事件升级告警: rule={}, event={}, severity={}",
                        rule.getRuleName(), evt.getId(), rule.getAlarmSeverity());
            } catch (Exception ex) {
                log.error("事件升级告警失败: rule={}, event={}", rule.getRuleName(), evt.getId(), ex);
            }
        }
    }

    // ── 规则匹配 ───────────────────────────────────────────────────

    private static boolean isMatch(EventAlarmRule rule, EventRecord evt) {
        // Every non-null match field must agree with the event, and a null field is a wildcard, so
        // a rule with all six null matches every event. Source, type, area and device use exact
        // equals, and the keyword is a case-sensitive substring of the content; a null content
        // never satisfies a keyword.
        if (rule.getMatchEventSource() != null
                && !rule.getMatchEventSource().equals(evt.getEventSource())) return false;
        if (rule.getMatchEventType() != null
                && !rule.getMatchEventType().equals(evt.getEventType())) return false;
        // Example: a minimum of warning has weight 2, so an info event (1) is rejected and an
        // ERROR event (3) passes.
        if (rule.getMatchMinLevel() != null
                && levelWeight(evt.getEventLevel()) < levelWeight(rule.getMatchMinLevel())) return false;
        if (rule.getMatchKeyword() != null
                && (evt.getEventContent() == null || !evt.getEventContent().contains(rule.getMatchKeyword()))) return false;
        if (rule.getMatchAreaId() != null
                && !rule.getMatchAreaId().equals(evt.getAreaId())) return false;
        if (rule.getMatchDeviceId() != null
                && !rule.getMatchDeviceId().equals(evt.getDeviceId())) return false;
        return true;
    }

    /**
     * Matching is case-insensitive; null and any other string give 0, so a rule whose minimum is
     * an unrecognised level lets every event through.
     */
    private static int levelWeight(String level) {
        if (level == null) return 0;
        return switch (level.toLowerCase()) {
            case "error" -> 3;
            case "warning" -> 2;
            case "info" -> 1;
            default -> 0;
        };
    }

    // ── 冷却窗口 ───────────────────────────────────────────────────

    private boolean isInCooldown(EventAlarmRule rule, EventRecord evt) {
        // With Redis disabled there is no cooldown, and every match raises an alarm.
        if (!redis.isEnabled()) return false;
        try {
            return redis.exists(buildCooldownKey(rule, evt));
        } catch (Exception ex) {
            // A Redis error counts as not in cooldown, so the alarm is raised rather than
            // suppressed.
            log.warn("Redis 冷却检查失败，放行: rule={}", rule.getRuleName(), ex);
            return false;
        }
    }

    private void setCooldown(EventAlarmRule rule, EventRecord evt, int seconds) {
        if (!redis.isEnabled()) return;
        try {
            // Only the key's existence until the TTL runs out is checked later, not the stored
            // value.
            redis.set(buildCooldownKey(rule, evt), true, Duration.ofSeconds(seconds));
        } catch (Exception ex) {
            log.warn("Redis 冷却设置失败: rule={}", rule.getRuleName(), ex);
        }
    }

    private static String buildCooldownKey(EventAlarmRule rule, EventRecord evt) {
        // The scope is the device id, else the area id, else global. Example: rule r1 with no
        // device and area a9 gives event_alarm_cooldown:r1:a9, so under that rule all device-less
        // events of that area share one cooldown.
        String scope = evt.getDeviceId() != null
                ? evt.getDeviceId()
                : (evt.getAreaId() != null ? evt.getAreaId() : "global");
        return COOLDOWN_PREFIX + ":" + rule.getId() + ":" + scope;
    }

    /**
     * Reads the top-level iotMatrixEventId field. Blank input, a missing or JSON-null field, and
     * unparsable JSON all give null.
     */
    private String extractIotMatrixEventId(String attributes) {
        if (attributes == null || attributes.isBlank()) return null;
        try {
            JsonNode node = OBJECT_MAPPER.readTree(attributes);
            JsonNode eid = node.get("iotMatrixEventId");
            return (eid != null && !eid.isNull()) ? eid.asText() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
