package com.drasalin.framework.application.events;

import com.drasalin.framework.application.events.dto.CreateEventRequest;
import com.drasalin.framework.application.events.dto.EventQueryRequest;
import com.drasalin.framework.application.events.dto.EventRecordDto;
import com.drasalin.framework.application.events.dto.EventStatisticsDto;
import com.drasalin.framework.domain.common.PageResult;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 事件记录服务接口。
 */
public interface IEventRecordService {

    /** 创建单条事件 */
    EventRecordDto create(CreateEventRequest request);

    /** 批量创建事件 */
    List<EventRecordDto> batchCreate(List<CreateEventRequest> requests);

    /** 事件列表（分页） */
    PageResult<EventRecordDto> getList(EventQueryRequest query);

    /** 事件统计 */
    EventStatisticsDto getStatistics(LocalDateTime start, LocalDateTime end);
}
