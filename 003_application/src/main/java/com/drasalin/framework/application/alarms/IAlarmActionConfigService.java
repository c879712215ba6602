package com.drasalin.framework.application.alarms;

import com.drasalin.framework.application.alarms.dto.AlarmActionConfigDto;
import com.drasalin.framework.application.alarms.dto.AvailableActionDto;
import com.drasalin.framework.application.alarms.dto.CreateAlarmActionConfigRequest;
import com.drasalin.framework.domain.common.PageResult;

import java.util.List;

/**
 * 告警联动动作配置服务接口
 * <p>提供告警联动动作配置的 CRUD、启用/禁用及可用动作类型查询。</p>
 */
public interface IAlarmActionConfigService {

    /** 创建联动动作配置 */
    AlarmActionConfigDto create(CreateAlarmActionConfigRequest request);

    /** 根据ID获取配置 */
    AlarmActionConfigDto getById(String id);

    /** 分页查询配置列表 */
    PageResult<AlarmActionConfigDto> getList(int page, int pageSize);

    /** 更新配置 */
    AlarmActionConfigDto update(String id, CreateAlarmActionConfigRequest request);

    /** 启用配置 */
    void enable(String id);

    /** 禁用配置 */
    void disable(String id);

    /** 删除配置 */
    void delete(String id);

    /** 获取所有可用的动作类型列表 */
    List<AvailableActionDto> getAvailableActions();
}
