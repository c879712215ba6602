/*
 * Stores events, pushes each new one to the real-time channel, hands it to the alarm evaluator,
 * and answers filtered paged queries and grouped counts. In create the insert comes first, and it
 * is the only step whose failure reaches the caller. The push and the evaluation each run in their
 * own try, so either can fail without undoing the stored event or skipping the other. batchCreate
 * repeats create, while toEntity and toDto map between request, entity and dto.
 */
package com.drasalin.framework.application.events;

import com.drasalin.framework.application.common.IRealTimePusher;
import com.drasalin.framework.application.events.dto.CreateEventRequest;
import com.drasalin.framework.application.events.dto.EventQueryRequest;
import com.drasalin.framework.application.events.dto.EventRecordDto;
import com.drasalin.framework.application.events.dto.EventStatisticsDto;
import com.drasalin.framework.domain.common.PageResult;
import com.drasalin.framework.domain.entities.EventRecord;
import com.drasalin.framework.domain.repositories.IRepository;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 事件记录服务实现。
 * <p>
 * 事件入库后：
 * <ol>
 *   <li>调用 {@link IRealTimePusher#pushEvent(EventRecordDto)} 推送前端实时列表</li>
 *   <li>调用 {@link IEventAlarmEvaluator#evaluate(EventRecord)} 评估升级规则</li>
 * </ol>
 */
@Service
public class EventRecordService implements IEventRecordService {

    private static final Logger log = LoggerFactory.getLogger(EventRecordService.class);

    private final IRepository<EventRecord> eventRepo;
    private final IEventAlarmEvaluator evaluator;
    private final IRealTimePusher pusher;

    public EventRecordService(IRepository<EventRecord> eventRepo,
                              IEventAlarmEvaluator evaluator,
                              IRealTimePusher pusher) {
        this.eventRepo = eventRepo;
        this.evaluator = evaluator;
        this.pusher = pusher;
    }

    @Override
    public EventRecordDto create(CreateEventRequest request) {
        EventRecord entity = toEntity(request);
        entity.setCreateAudit("system", "系统");
        eventRepo.insert(entity);
        // The dto is built after insert, so values set on the entity by then appear in both the
        // pushed and the returned dto.
        EventRecordDto dto = toDto(entity);

        try {
            // The push runs before evaluation, so clients see the event even when evaluation later
            // throws.
            pusher.pushEvent(dto);
        } catch (Exception ex) {
            log.warn("事件实时推送失败（事件已保存）: eventId={}", entity.getId(), ex);
        }

        try {
            // The evaluator already catches failures for each rule; this catch covers errors
            // outside that loop, such as loading the rules.
            evaluator.evaluate(entity);
        } catch (Exception ex) {
            log.error("事件升级评估失败（事件已保存）: eventId={}", entity.getId(), ex);
        }
        return dto;
    }

    @Override
    public List<EventRecordDto> batchCreate(List<CreateEventRequest> requests) {
        List<EventRecordDto> results = new ArrayList<>();
        // Requests go through create one at a time. An exception from create propagates and stops
        // the loop, so later requests are not processed and no result list is returned. An empty
        // list gives an empty result.
        for (CreateEventRequest req : requests) {
            results.add(create(req));
        }
        return results;
    }

    @Override
    public PageResult<EventRecordDto> getList(EventQueryRequest request) {
        // Sorted by event time, with false as the final sort flag, which the rule list sets to
        // true next to orderByAsc.
        PageResult<EventRecord> page = eventRepo.page(
                w -> {
                    // Each filter is added only when its value is set and non-blank, so with none
                    // set every event is paged. The keyword is a like on content or type, wrapped
                    // in and() so the or cannot bypass the other conditions.
                    if (request.getKeyword() != null && !request.getKeyword().isBlank()) {
                        w.and(x -> x.like(EventRecord::getEventContent, request.getKeyword())
                                .or().like(EventRecord::getEventType, request.getKeyword()));
                    }
                    if (request.getEventSource() != null && !request.getEventSource().isBlank()) {
                        w.eq(EventRecord::getEventSource, request.getEventSource());
                    }
                    if (request.getEventType() != null && !request.getEventType().isBlank()) {
                        w.eq(EventRecord::getEventType, request.getEventType());
                    }
                    if (request.getEventLevel() != null && !request.getEventLevel().isBlank()) {
                        w.eq(EventRecord::getEventLevel, request.getEventLevel());
                    }
                    if (request.getDeviceId() != null && !request.getDeviceId().isBlank()) {
                        w.eq(EventRecord::getDeviceId, request.getDeviceId());
                    }
                    if (request.getAreaId() != null && !request.getAreaId().isBlank()) {
                        w.eq(EventRecord::getAreaId, request.getAreaId());
                    }
                    // Both time bounds are inclusive.
                    if (request.getStartTime() != null) {
                        w.ge(EventRecord::getEventTime, request.getStartTime());
                    }
                    if (request.getEndTime() != null) {
                        w.le(EventRecord::getEventTime, request.getEndTime());
                    }
                },
                request.getPage(), request.getPageSize(),
                EventRecord::getEventTime, false);
        return new PageResult<>(
                page.items().stream().map(this::toDto).collect(Collectors.toList()),
                page.totalCount());
    }

    @Override
    public EventStatisticsDto getStatistics(LocalDateTime start, LocalDateTime end) {
        // Missing bounds widen to LocalDateTime.MIN and MAX, so a null start and end count every
        // event.
        LocalDateTime s = start != null ? start : LocalDateTime.MIN;
        LocalDateTime e = end != null ? end : LocalDateTime.MAX;

        // All matching rows are loaded into memory and counted in Java, not in the query.
        List<EventRecord> all = eventRepo.list(w -> w
                .ge(EventRecord::getEventTime, s)
                .le(EventRecord::getEventTime, e));

        // A null source, type or level is counted under unknown. Example: sources device, device
        // and null give device=2, unknown=1. Events from create never have a null type, because
        // toEntity stores an empty string, so they group under the empty key.
        Map<String, Long> bySource = all.stream()
                .collect(Collectors.groupingBy(
                        r -> r.getEventSource() != null ? r.getEventSource() : "unknown",
                        Collectors.counting()));
        Map<String, Long> byType = all.stream()
                .collect(Collectors.groupingBy(
                        r -> r.getEventType() != null ? r.getEventType() : "unknown",
                        Collectors.counting()));
        Map<String, Long> byLevel = all.stream()
                .collect(Collectors.groupingBy(
                        r -> r.getEventLevel() != null ? r.getEventLevel() : "unknown",
                        Collectors.counting()));

        EventStatisticsDto dto = new EventStatisticsDto();
        // The total equals the sum of each map's counts, since every loaded event lands in exactly
        // one bucket per map.
        dto.setTotal(all.size());
        dto.setBySource(bySource);
        dto.setByType(byType);
        dto.setByLevel(byLevel);
        return dto;
    }

    // ── 映射 ──────────────────────────────────────────────────────

    private EventRecord toEntity(CreateEventRequest req) {
        EventRecord e = new EventRecord();
        // A missing source becomes device, a missing type or content becomes the empty string, and
        // a missing level becomes info, which has weight 1 in the evaluator's minimum-level check.
        e.setEventSource(req.getEventSource() != null ? req.getEventSource() : "device");
        e.setEventType(req.getEventType() != null ? req.getEventType() : "");
        e.setEventContent(req.getEventContent() != null ? req.getEventContent() : "");
        e.setEventLevel(req.getEventLevel() != null ? req.getEventLevel() : "info");
        // The event time is always the server's current UTC time; no request field sets it.
        e.setEventTime(LocalDateTime.now(ZoneOffset.UTC));
        e.setDeviceId(req.getDeviceId());
        e.setDeviceName(req.getDeviceName());
        e.setAreaId(req.getAreaId());
        e.setAreaName(req.getAreaName());
        e.setPersonId(req.getPersonId());
        e.setPersonName(req.getPersonName());
        e.setSnapshotUrl(req.getSnapshotUrl());
        e.setVideoClipUrl(req.getVideoClipUrl());
        // Attributes are stored as given; the evaluator later parses them as JSON to read
        // iotMatrixEventId.
        e.setAttributes(req.getAttributes());
        return e;
    }

    private EventRecordDto toDto(EventRecord e) {
        EventRecordDto dto = new EventRecordDto();
        dto.setId(e.getId());
        dto.setEventSource(e.getEventSource());
        dto.setEventType(e.getEventType());
        dto.setEventContent(e.getEventContent());
        dto.setEventLevel(e.getEventLevel());
        dto.setEventTime(e.getEventTime());
        dto.setDeviceId(e.getDeviceId());
        dto.setDeviceName(e.getDeviceName());
        dto.setAreaId(e.getAreaId());
        dto.setAreaName(e.getAreaName());
        dto.setPersonId(e.getPersonId());
        dto.setPersonName(e.getPersonName());
        dto.setSnapshotUrl(e.getSnapshotUrl());
        dto.setVideoClipUrl(e.getVideoClipUrl());
        dto.setAttributes(e.getAttributes());
        dto.setCreateTime(e.getCreateTime());
        return dto;
    }
}
