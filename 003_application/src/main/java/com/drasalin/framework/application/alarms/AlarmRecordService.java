/*
 * Creates, reads and moves alarm records through their lifecycle, using one repository for all
 * reads and writes. On creation the request is turned into an entity, inserted, and then handed to
 * a real-time pusher and an action dispatcher. Each of those two calls has its own try block, so a
 * failure is only logged and the saved alarm is still returned. Acknowledge and resolve load by
 * id, apply the entity's own transition, stamp update audit and write back, and the batch variants
 * repeat them per id. Statistics count active alarms by severity, plus acknowledgements and
 * resolutions since midnight UTC.
 */
package com.drasalin.framework.application.alarms;

import com.drasalin.framework.application.alarms.dto.AlarmDetailDto;
import com.drasalin.framework.application.alarms.dto.AlarmQueryRequest;
import com.drasalin.framework.application.alarms.dto.AlarmRecordDto;
import com.drasalin.framework.application.alarms.dto.AlarmStatisticsDto;
import com.drasalin.framework.application.alarms.dto.BatchActionResult;
import com.drasalin.framework.application.alarms.dto.CreateAlarmRequest;
import com.drasalin.framework.application.common.ICurrentUserContext;
import com.drasalin.framework.application.common.IRealTimePusher;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.domain.common.PageResult;
import com.drasalin.framework.domain.entities.AlarmRecord;
import com.drasalin.framework.domain.repositories.IRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 告警核心服务实现
 * <p>负责告警创建、查询、确认、恢复、批量操作、统计等核心业务</p>
 * <p>在 create() 中告警保存后自动调度联动动作</p>
 */
@Service
public class AlarmRecordService implements IAlarmRecordService {

    private static final Logger log = LoggerFactory.getLogger(AlarmRecordService.class);

    /**
     * Source and sink for every AlarmRecord here; page, list and count take a lambda that adds
     * conditions to the query wrapper passed in.
     */
    private final IRepository<AlarmRecord> alarmRepo;
    private final ICurrentUserContext currentUser;
    /**
     * Called only from create, after the insert.
     */
    private final IAlarmActionDispatcher dispatcher;
    /**
     * Called only from getDetail.
     */
    private final IAlarmDetailEnricher enricher;
    /**
     * Called only from create, before the dispatcher.
     */
    private final IRealTimePusher pusher;

    public AlarmRecordService(
            IRepository<AlarmRecord> alarmRepo,
            ICurrentUserContext currentUser,
            IAlarmActionDispatcher dispatcher,
            IAlarmDetailEnricher enricher,
            IRealTimePusher pusher) {
        this.alarmRepo = alarmRepo;
        this.currentUser = currentUser;
        this.dispatcher = dispatcher;
        this.enricher = enricher;
        this.pusher = pusher;
    }

    @Override
    public AlarmRecordDto create(CreateAlarmRequest request) {
        var entity = new AlarmRecord();
        entity.setDeviceId(request.getDeviceId());
        entity.setDeviceName(request.getDeviceName());
        entity.setDeviceCode(request.getDeviceCode());
        entity.setAreaId(request.getAreaId());
        entity.setAreaName(request.getAreaName());
        // Null content, severity, source and auto-recover flag fall back to "", "Warning",
        // "device" and true; the other request fields are copied as given, nulls included.
        entity.setAlarmContent(request.getAlarmContent() != null ? request.getAlarmContent() : "");
        entity.setSeverity(request.getSeverity() != null ? request.getSeverity() : "Warning");
        entity.setAlarmType(request.getAlarmType());
        entity.setAlarmSource(request.getAlarmSource() != null ? request.getAlarmSource() : "device");
        entity.setAutoRecoverable(request.getAutoRecoverable() != null ? request.getAutoRecoverable() : true);
        // Alarm time is always taken from the server clock in UTC, never from the request.
        entity.setAlarmTime(LocalDateTime.now(ZoneOffset.UTC));
        entity.setSnapshotUrl(request.getSnapshotUrl());
        entity.setVideoClipUrl(request.getVideoClipUrl());
        entity.setCameraId(request.getCameraId());
        entity.setAiModelId(request.getAiModelId());
        entity.setAiConfidence(request.getAiConfidence());
        entity.setIotMatrixEventId(request.getIotMatrixEventId());
        entity.setAttributes(request.getAttributes());

        // Audit identity falls back to "system" and "系统" when the user context has none.
        entity.setCreateAudit(currentUserId(), currentUserName());

        // The DTO is built only after insert, so anything insert sets on the entity is carried
        // into the pushed and returned DTO.
        alarmRepo.insert(entity);
        AlarmRecordDto dto = toDto(entity);

        // 实时推送：新告警→告警推送
        try {
            // Push failure is logged as a warning and does not stop the dispatch below.
            pusher.pushAlarm(dto);
        } catch (Exception ex) {
            log.warn("告警实时推送失败（告警已保存）: alarmId={}", entity.getId(), ex);
        }

        // 告警保存成功后，调度联动动作
        try {
            // The dispatcher gets the entity rather than the DTO; its failure is only logged, so
            // the caller gets the DTO with no sign that dispatch failed.
            dispatcher.dispatch(entity);
        } catch (Exception ex) {
            log.error("告警联动调度失败（告警已保存）: alarmId={}", entity.getId(), ex);
        }

        return dto;
    }

    @Override
    public AlarmRecordDto getById(String id) {
        AlarmRecord alarm = alarmRepo.getById(id);
        // A missing id raises NotFoundException, which the batch methods catch and record as a
        // failed id.
        if (alarm == null) throw new NotFoundException("告警 " + id + " 不存在");
        return toDto(alarm);
    }

    @Override
    public AlarmDetailDto getDetail(String id) {
        AlarmRecord alarm = alarmRepo.getById(id);
        if (alarm == null) throw new NotFoundException("告警 " + id + " 不存在");
        AlarmDetailDto dto = toDetailDto(alarm);
        // 扩展信息由 IAlarmDetailEnricher 填充
        try {
            // If enrichment throws, extendedInfo is left unset and the rest of the detail is still
            // returned.
            dto.setExtendedInfo(enricher.enrich(alarm));
        } catch (Exception ex) {
            // 扩展信息失败不应影响主流程
            log.warn("AlarmDetailEnricher.enrich 失败，忽略扩展数据: alarmId={}", id, ex);
        }
        return dto;
    }

    @Override
    public PageResult<AlarmRecordDto> getList(AlarmQueryRequest request) {
        PageResult<AlarmRecord> page = alarmRepo.page(w -> {
            // Each filter applies only when its value is non-null and, for strings, not blank. The
            // keyword is wrapped in its own and(...) so its OR on content and device name stays
            // grouped and does not bypass the other conditions.
            if (request.getKeyword() != null && !request.getKeyword().isBlank()) {
                w.and(x -> x.like(AlarmRecord::getAlarmContent, request.getKeyword())
                        .or().like(AlarmRecord::getDeviceName, request.getKeyword()));
            }
            if (request.getSeverity() != null && !request.getSeverity().isBlank()) {
                w.eq(AlarmRecord::getSeverity, request.getSeverity());
            }
            if (request.getAlarmStatus() != null && !request.getAlarmStatus().isBlank()) {
                w.eq(AlarmRecord::getAlarmStatus, request.getAlarmStatus());
            }
            if (request.getAlarmSource() != null && !request.getAlarmSource().isBlank()) {
                w.eq(AlarmRecord::getAlarmSource, request.getAlarmSource());
            }
            if (request.getDeviceId() != null && !request.getDeviceId().isBlank()) {
                w.eq(AlarmRecord::getDeviceId, request.getDeviceId());
            }
            if (request.getAreaId() != null && !request.getAreaId().isBlank()) {
                w.eq(AlarmRecord::getAreaId, request.getAreaId());
            }
            // Both time bounds are inclusive, so startTime equal to endTime still matches alarms
            // at exactly that instant.
            if (request.getStartTime() != null) {
                w.ge(AlarmRecord::getAlarmTime, request.getStartTime());
            }
            if (request.getEndTime() != null) {
                w.le(AlarmRecord::getAlarmTime, request.getEndTime());
            }
        }, request.getPage(), request.getPageSize(), AlarmRecord::getAlarmTime, false);

        // Only the current page's items are mapped; the total count is passed through unchanged
        // for paging.
        return new PageResult<>(
                page.items().stream().map(this::toDto).collect(Collectors.toList()),
                page.totalCount());
    }

    @Override
    public void acknowledge(String id) {
        AlarmRecord alarm = alarmRepo.getById(id);
        if (alarm == null) throw new NotFoundException("告警 " + id + " 不存在");
        // Any state rule lives in the entity's acknowledge; if it throws, update is never reached
        // and nothing is written.
        alarm.acknowledge(currentUserId(), currentUserName());
        alarm.setUpdateAudit(currentUserId(), currentUserName());
        alarmRepo.update(alarm);
    }

    @Override
    public void resolve(String id, String remark) {
        AlarmRecord alarm = alarmRepo.getById(id);
        if (alarm == null) throw new NotFoundException("告警 " + id + " 不存在");
        alarm.resolve(currentUserId(), currentUserName(), remark);
        alarm.setUpdateAudit(currentUserId(), currentUserName());
        alarmRepo.update(alarm);
    }

    @Override
    public BatchActionResult batchAcknowledge(List<String> ids) {
        var result = new BatchActionResult();
        // Each id is handled on its own: any exception adds it to the failed list and the loop
        // goes on. Example: ids [a, b, c] with b missing gives success 2 and failed [b]. A
        // duplicate id is processed twice.
        for (String id : ids) {
            try {
                acknowledge(id);
                result.setSuccess(result.getSuccess() + 1);
            } catch (Exception e) {
                result.addFailed(id);
            }
        }
        return result;
    }

    @Override
    public BatchActionResult batchResolve(List<String> ids, String remark) {
        var result = new BatchActionResult();
        // Same per-id handling as batchAcknowledge, with the one remark applied to every id.
        for (String id : ids) {
            try {
                resolve(id, remark);
                result.setSuccess(result.getSuccess() + 1);
            } catch (Exception e) {
                result.addFailed(id);
            }
        }
        return result;
    }

    @Override
    public AlarmStatisticsDto getStatistics() {
        // Midnight of the current UTC date, which matches the UTC alarm times set in create.
        LocalDateTime todayStart = LocalDate.now(ZoneOffset.UTC).atStartOfDay();

        // All active alarms are loaded into memory; their count becomes totalActive.
        List<AlarmRecord> activeAlarms = alarmRepo.list(w ->
                w.eq(AlarmRecord::getAlarmStatus, "Active"));
        Map<String, Long> bySeverity = activeAlarms.stream()
                .collect(Collectors.groupingBy(a -> a.getSeverity() != null ? a.getSeverity() : "", Collectors.counting()));

        // Counts every record acknowledged at or after midnight UTC, whatever its current status,
        // with no upper time bound.
        long acknowledgedToday = alarmRepo.count(w ->
                w.ge(AlarmRecord::getAcknowledgeTime, todayStart));
        // Counts every record resolved at or after midnight UTC, whatever its current status, with
        // no upper time bound.
        long resolvedToday = alarmRepo.count(w ->
                w.ge(AlarmRecord::getResolveTime, todayStart));

        var dto = new AlarmStatisticsDto();
        dto.setTotalActive(activeAlarms.size());
        // A severity with no active alarms reads as 0. Example: active severities Critical,
        // Critical, Warning give critical 2, warning 1, major 0.
        dto.setCritical(bySeverity.getOrDefault("Critical", 0L).intValue());
        dto.setMajor(bySeverity.getOrDefault("Major", 0L).intValue());
        dto.setMinor(bySeverity.getOrDefault("Minor", 0L).intValue());
        dto.setWarning(bySeverity.getOrDefault("Warning", 0L).intValue());
        dto.setAcknowledgedToday(acknowledgedToday);
        dto.setResolvedToday(resolvedToday);
        return dto;
    }

    // ==================== 辅助方法 ====================

    private String currentUserId() {
        String uid = currentUser.getUserId();
        // Fallback used for every create and update audit stamp, and for the acknowledge and
        // resolve operator.
        return uid != null ? uid : "system";
    }

    private String currentUserName() {
        String name = currentUser.getUserName();
        return name != null ? name : "系统";
    }

    /**
     * The list view leaves out the snapshot, video clip, camera and AI fields that toDetailDto
     * copies.
     */
    private AlarmRecordDto toDto(AlarmRecord a) {
        var dto = new AlarmRecordDto();
        dto.setId(a.getId());
        dto.setDeviceId(a.getDeviceId());
        dto.setDeviceName(a.getDeviceName());
        dto.setDeviceCode(a.getDeviceCode());
        dto.setAreaId(a.getAreaId());
        dto.setAreaName(a.getAreaName());
        dto.setAlarmType(a.getAlarmType());
        dto.setAlarmSource(a.getAlarmSource());
        dto.setAlarmContent(a.getAlarmContent());
        dto.setSeverity(a.getSeverity());
        dto.setAlarmStatus(a.getAlarmStatus());
        dto.setAutoRecoverable(a.isAutoRecoverable());
        dto.setAlarmTime(a.getAlarmTime());
        dto.setAcknowledgeTime(a.getAcknowledgeTime());
        dto.setAcknowledgeBy(a.getAcknowledgeBy());
        dto.setAcknowledgeName(a.getAcknowledgeName());
        dto.setResolveTime(a.getResolveTime());
        dto.setResolveBy(a.getResolveBy());
        dto.setResolveName(a.getResolveName());
        dto.setResolveRemark(a.getResolveRemark());
        dto.setIotMatrixEventId(a.getIotMatrixEventId());
        dto.setAttributes(a.getAttributes());
        dto.setCreateTime(a.getCreateTime());
        return dto;
    }

    /**
     * The extended info is not set here; getDetail adds it afterwards from the enricher.
     */
    private AlarmDetailDto toDetailDto(AlarmRecord a) {
        var dto = new AlarmDetailDto();
        dto.setId(a.getId());
        dto.setDeviceId(a.getDeviceId());
        dto.setDeviceName(a.getDeviceName());
        dto.setDeviceCode(a.getDeviceCode());
        dto.setAreaId(a.getAreaId());
        dto.setAreaName(a.getAreaName());
        dto.setAlarmType(a.getAlarmType());
        dto.setAlarmSource(a.getAlarmSource());
        dto.setAlarmContent(a.getAlarmContent());
        dto.setSeverity(a.getSeverity());
        dto.setAlarmStatus(a.getAlarmStatus());
        dto.setAutoRecoverable(a.isAutoRecoverable());
        dto.setAlarmTime(a.getAlarmTime());
        dto.setAcknowledgeTime(a.getAcknowledgeTime());
        dto.setAcknowledgeBy(a.getAcknowledgeBy());
        dto.setAcknowledgeName(a.getAcknowledgeName());
        dto.setResolveTime(a.getResolveTime());
        dto.setResolveBy(a.getResolveBy());
        dto.setResolveName(a.getResolveName());
        dto.setResolveRemark(a.getResolveRemark());
        dto.setSnapshotUrl(a.getSnapshotUrl());
        dto.setVideoClipUrl(a.getVideoClipUrl());
        dto.setAiModelId(a.getAiModelId());
        dto.setAiConfidence(a.getAiConfidence());
        dto.setCameraId(a.getCameraId());
        dto.setIotMatrixEventId(a.getIotMatrixEventId());
        dto.setAttributes(a.getAttributes());
        dto.setCreateTime(a.getCreateTime());
        return dto;
    }
}
