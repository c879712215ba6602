/*
 * Manages alarm linkage configurations through a generic repository: it creates, reads, pages,
 * updates, enables, disables and soft-deletes them, and lists the action types the injected
 * handlers offer. Every write path fills the entity through copyFrom and returns a view built by
 * toDto. Each write stamps audit data with a fixed system user. Status 1 marks a config enabled
 * and 0 disabled, and the dispatcher only loads status-1 configs.
 */
package com.drasalin.framework.application.alarms;

import com.drasalin.framework.application.alarms.dto.AlarmActionConfigDto;
import com.drasalin.framework.application.alarms.dto.AvailableActionDto;
import com.drasalin.framework.application.alarms.dto.CreateAlarmActionConfigRequest;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.domain.common.PageResult;
import com.drasalin.framework.domain.entities.AlarmActionConfig;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 联动配置管理服务实现
 */
@Service
public class AlarmActionConfigService implements IAlarmActionConfigService {

    private final IRepository<AlarmActionConfig> configRepo;
    /**
     * Each handler injected here is used only to describe the available action types; this class
     * never runs them.
     */
    private final List<IAlarmActionHandler> handlers;

    public AlarmActionConfigService(IRepository<AlarmActionConfig> configRepo,
                                    List<IAlarmActionHandler> handlers) {
        this.configRepo = configRepo;
        this.handlers = handlers;
    }

    // -----------------------------------------------------------------------
    //  Create
    // -----------------------------------------------------------------------

    @Override
    public AlarmActionConfigDto create(CreateAlarmActionConfigRequest request) {
        AlarmActionConfig config = new AlarmActionConfig();
        copyFrom(request, config);
        // New configs start enabled, so a created rule takes part in dispatch at once without a
        // separate enable call.
        config.setStatus((short) 1);
        config.setCreateAudit("system", "系统");

        configRepo.insert(config);
        return toDto(config);
    }

    // -----------------------------------------------------------------------
    //  Get by ID
    // -----------------------------------------------------------------------

    @Override
    public AlarmActionConfigDto getById(String id) {
        AlarmActionConfig config = configRepo.getById(id);
        // A null lookup becomes a NotFoundException instead of an empty DTO; update, enable,
        // disable and delete repeat the same check.
        if (config == null) {
            throw new NotFoundException("联动配置 " + id + " 不存在");
        }
        return toDto(config);
    }

    // -----------------------------------------------------------------------
    //  Get paged list
    // -----------------------------------------------------------------------

    @Override
    public PageResult<AlarmActionConfigDto> getList(int page, int pageSize) {
        // Configs are sorted ascending by sortOrder, the same order the dispatcher runs matched
        // actions in, so the listing reflects execution order.
        PageResult<AlarmActionConfig> result = configRepo.page(
            wrapper -> wrapper.orderByAsc(AlarmActionConfig::getSortOrder),
            page, pageSize, AlarmActionConfig::getSortOrder, true);

        // Only the items are mapped to DTOs; totalCount is carried over unchanged, so the paging
        // totals are those of the entity query.
        return new PageResult<>(
            result.items().stream()
                .map(this::toDto)
                .collect(Collectors.toList()),
            result.totalCount());
    }

    // -----------------------------------------------------------------------
    //  Update
    // -----------------------------------------------------------------------

    @Override
    public AlarmActionConfigDto update(String id, CreateAlarmActionConfigRequest request) {
        AlarmActionConfig config = configRepo.getById(id);
        if (config == null) {
            throw new NotFoundException("联动配置 " + id + " 不存在");
        }
        // Update reuses copyFrom, so any field the request leaves null clears the stored value.
        // The exceptions are configName and actionType, which keep their old values, so callers
        // should send the full configuration.
        copyFrom(request, config);
        config.setUpdateAudit("system", "系统");
        configRepo.update(config);
        return toDto(config);
    }

    // -----------------------------------------------------------------------
    //  Enable / Disable
    // -----------------------------------------------------------------------

    @Override
    public void enable(String id) {
        AlarmActionConfig config = configRepo.getById(id);
        if (config == null) {
            throw new NotFoundException("联动配置 " + id + " 不存在");
        }
        // Re-enabling sets status back to 1 and writes an update audit even if the config was
        // already enabled.
        config.setStatus((short) 1);
        config.setUpdateAudit("system", "系统");
        configRepo.update(config);
    }

    @Override
    public void disable(String id) {
        AlarmActionConfig config = configRepo.getById(id);
        if (config == null) {
            throw new NotFoundException("联动配置 " + id + " 不存在");
        }
        // Status 0 removes the config from the dispatcher's status-1 query while it stays listable
        // and editable here.
        config.setStatus((short) 0);
        config.setUpdateAudit("system", "系统");
        configRepo.update(config);
    }

    // -----------------------------------------------------------------------
    //  Delete
    // -----------------------------------------------------------------------

    @Override
    public void delete(String id) {
        // The lookup makes an unknown id raise NotFoundException; the record is then soft-deleted
        // with a system audit rather than removed.
        AlarmActionConfig config = configRepo.getById(id);
        if (config == null) {
            throw new NotFoundException("联动配置 " + id + " 不存在");
        }
        configRepo.softDelete(id, "system", "系统");
    }

    // -----------------------------------------------------------------------
    //  Get available action types
    // -----------------------------------------------------------------------

    @Override
    public List<AvailableActionDto> getAvailableActions() {
        // The list is rebuilt from the handler list on each call, with one entry per handler in
        // list order. Handlers sharing an action type each appear here, whereas the dispatcher
        // keeps only the first of them.
        return handlers.stream()
            .map(h -> new AvailableActionDto(h.getActionType(), h.getDisplayName()))
            .collect(Collectors.toList());
    }

    // -----------------------------------------------------------------------
    //  Helpers
    // -----------------------------------------------------------------------

    private void copyFrom(CreateAlarmActionConfigRequest req, AlarmActionConfig config) {
        // Null-guarded fields keep their current value: on create they stay unset, and on update
        // the stored value is preserved. Every other field is copied exactly as given, null
        // included.
        if (req.getConfigName() != null) config.setConfigName(req.getConfigName());
        config.setDescription(req.getDescription());
        config.setMatchAlarmSource(req.getMatchAlarmSource());
        config.setMatchAlarmType(req.getMatchAlarmType());
        config.setMatchMinSeverity(req.getMatchMinSeverity());
        config.setMatchAreaId(req.getMatchAreaId());
        config.setMatchDeviceId(req.getMatchDeviceId());
        if (req.getActionType() != null) config.setActionType(req.getActionType());
        config.setActionParams(req.getActionParams());
        config.setSortOrder(req.getSortOrder());
    }

    /**
     * Status is widened from short to int for the DTO, and createTime is the only audit field
     * exposed.
     */
    private AlarmActionConfigDto toDto(AlarmActionConfig c) {
        AlarmActionConfigDto dto = new AlarmActionConfigDto();
        dto.setId(c.getId());
        dto.setConfigName(c.getConfigName());
        dto.setDescription(c.getDescription());
        dto.setMatchAlarmSource(c.getMatchAlarmSource());
        dto.setMatchAlarmType(c.getMatchAlarmType());
        dto.setMatchMinSeverity(c.getMatchMinSeverity());
        dto.setMatchAreaId(c.getMatchAreaId());
        dto.setMatchDeviceId(c.getMatchDeviceId());
        dto.setActionType(c.getActionType());
        dto.setActionParams(c.getActionParams());
        dto.setSortOrder(c.getSortOrder());
        dto.setStatus((int) c.getStatus());
        dto.setCreateTime(c.getCreateTime());
        return dto;
    }
}
