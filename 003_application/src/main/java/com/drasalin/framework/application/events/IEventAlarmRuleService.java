package com.drasalin.framework.application.events;

import com.drasalin.framework.application.events.dto.CreateEventAlarmRuleRequest;
import com.drasalin.framework.application.events.dto.EventAlarmRuleDto;
import com.drasalin.framework.domain.common.PageResult;

/**
 * 事件告警规则服务接口。
 */
public interface IEventAlarmRuleService {

    /** 创建规则 */
    EventAlarmRuleDto create(CreateEventAlarmRuleRequest request);

    /** 根据 ID 查询 */
    EventAlarmRuleDto getById(String id);

    /** 规则列表（分页） */
    PageResult<EventAlarmRuleDto> getList(int pageIndex, int pageSize);

    /** 更新规则 */
    EventAlarmRuleDto update(String id, CreateEventAlarmRuleRequest request);

    /** 启用规则 */
    void enable(String id);

    /** 禁用规则 */
    void disable(String id);

    /** 删除规则 */
    void delete(String id);
}
