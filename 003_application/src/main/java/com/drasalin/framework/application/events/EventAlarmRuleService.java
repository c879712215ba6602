/*
 * Manages the alarm rules that the event evaluator reads: create, read, page, update, enable,
 * disable and soft delete, each going straight to the rule repository. Every write stamps fixed
 * system audit values. Methods that take an id load the rule first and throw NotFoundException
 * when it is absent. copyFrom and toDto map between request, entity and dto.
 */
package com.drasalin.framework.application.events;

import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.application.events.dto.CreateEventAlarmRuleRequest;
import com.drasalin.framework.application.events.dto.EventAlarmRuleDto;
import com.drasalin.framework.domain.common.PageResult;
import com.drasalin.framework.domain.entities.EventAlarmRule;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 事件升级告警规则服务实现
 */
@Service
public class EventAlarmRuleService implements IEventAlarmRuleService {

    private final IRepository<EventAlarmRule> ruleRepo;

    public EventAlarmRuleService(IRepository<EventAlarmRule> ruleRepo) {
        this.ruleRepo = ruleRepo;
    }

    @Override
    public EventAlarmRuleDto create(CreateEventAlarmRuleRequest request) {
        EventAlarmRule rule = new EventAlarmRule();
        copyFrom(request, rule);
        // New rules start with status 1, the value the evaluator filters on, so a rule is live as
        // soon as it is inserted.
        rule.setStatus((short) 1);
        rule.setCreateAudit("system", "系统");
        ruleRepo.insert(rule);
        return toDto(rule);
    }

    @Override
    public EventAlarmRuleDto getById(String id) {
        EventAlarmRule rule = ruleRepo.getById(id);
        if (rule == null) throw new NotFoundException("规则 " + id + " 不存在");
        return toDto(rule);
    }

    @Override
    public PageResult<EventAlarmRuleDto> getList(int page, int pageSize) {
        // Ordered by ascending sortOrder, the same primary key the evaluator sorts by.
        PageResult<EventAlarmRule> result = ruleRepo.page(
                w -> w.orderByAsc(EventAlarmRule::getSortOrder),
                page, pageSize, EventAlarmRule::getSortOrder, true);
        return new PageResult<>(
                result.items().stream().map(this::toDto).collect(Collectors.toList()),
                result.totalCount());
    }

    @Override
    public EventAlarmRuleDto update(String id, CreateEventAlarmRuleRequest request) {
        EventAlarmRule rule = ruleRepo.getById(id);
        if (rule == null) throw new NotFoundException("规则 " + id + " 不存在");
        // Update overwrites every field copyFrom sets, so leaving out an optional match field
        // clears it, and the rule then accepts any value there.
        copyFrom(request, rule);
        rule.setUpdateAudit("system", "系统");
        ruleRepo.update(rule);
        return toDto(rule);
    }

    @Override
    public void enable(String id) {
        EventAlarmRule rule = ruleRepo.getById(id);
        if (rule == null) throw new NotFoundException("规则 " + id + " 不存在");
        // Status 1 brings the rule back into the evaluator's query for the next evaluated event.
        rule.setStatus((short) 1);
        rule.setUpdateAudit("system", "系统");
        ruleRepo.update(rule);
    }

    @Override
    public void disable(String id) {
        EventAlarmRule rule = ruleRepo.getById(id);
        if (rule == null) throw new NotFoundException("规则 " + id + " 不存在");
        // Status 0 drops the rule from the evaluator's query; cooldown keys already in Redis are
        // not touched here and stay until their TTL runs out.
        rule.setStatus((short) 0);
        rule.setUpdateAudit("system", "系统");
        ruleRepo.update(rule);
    }

    @Override
    public void delete(String id) {
        // Existence is checked first, so an unknown id throws NotFoundException before softDelete
        // is called.
        EventAlarmRule rule = ruleRepo.getById(id);
        if (rule == null) throw new NotFoundException("规则 " + id + " 不存在");
        ruleRepo.softDelete(id, "system", "系统");
    }

    // ── 辅助 ──────────────────────────────────────────────────────

    private void copyFrom(CreateEventAlarmRuleRequest req, EventAlarmRule rule) {
        // The rule name is kept when the request omits it; every other field is copied even when
        // null.
        if (req.getRuleName() != null) rule.setRuleName(req.getRuleName());
        rule.setDescription(req.getDescription());
        rule.setMatchEventSource(req.getMatchEventSource());
        rule.setMatchEventType(req.getMatchEventType());
        rule.setMatchMinLevel(req.getMatchMinLevel());
        rule.setMatchKeyword(req.getMatchKeyword());
        rule.setMatchAreaId(req.getMatchAreaId());
        rule.setMatchDeviceId(req.getMatchDeviceId());
        // Severity defaults to Warning and source to device when missing. Cooldown, sort order and
        // auto recovery come straight from the request, so their defaults are whatever the request
        // type holds.
        rule.setAlarmSeverity(req.getAlarmSeverity() != null ? req.getAlarmSeverity() : "Warning");
        rule.setAlarmSource(req.getAlarmSource() != null ? req.getAlarmSource() : "device");
        rule.setAlarmType(req.getAlarmType());
        rule.setAutoRecoverable(req.isAutoRecoverable());
        rule.setCooldownSeconds(req.getCooldownSeconds());
        rule.setSortOrder(req.getSortOrder());
    }

    private EventAlarmRuleDto toDto(EventAlarmRule rule) {
        EventAlarmRuleDto dto = new EventAlarmRuleDto();
        dto.setId(rule.getId());
        dto.setRuleName(rule.getRuleName());
        dto.setDescription(rule.getDescription());
        dto.setMatchEventSource(rule.getMatchEventSource());
        dto.setMatchEventType(rule.getMatchEventType());
        dto.setMatchMinLevel(rule.getMatchMinLevel());
        dto.setMatchKeyword(rule.getMatchKeyword());
        dto.setMatchAreaId(rule.getMatchAreaId());
        dto.setMatchDeviceId(rule.getMatchDeviceId());
        dto.setAlarmSeverity(rule.getAlarmSeverity());
        dto.setAlarmSource(rule.getAlarmSource());
        dto.setAlarmType(rule.getAlarmType());
        dto.setAutoRecoverable(rule.isAutoRecoverable());
        dto.setCooldownSeconds(rule.getCooldownSeconds());
        dto.setSortOrder(rule.getSortOrder());
        // Status is widened from short to int for the dto.
        dto.setStatus((int) rule.getStatus());
        dto.setCreateTime(rule.getCreateTime());
        return dto;
    }
}
