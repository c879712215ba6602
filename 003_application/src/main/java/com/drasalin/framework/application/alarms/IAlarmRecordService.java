/*
 * Contract for alarm creation, single and paged lookup, single and batch acknowledge and resolve,
 * and summary statistics.
 */
package com.drasalin.framework.application.alarms;

import com.drasalin.framework.application.alarms.dto.AlarmDetailDto;
import com.drasalin.framework.application.alarms.dto.AlarmQueryRequest;
import com.drasalin.framework.application.alarms.dto.AlarmRecordDto;
import com.drasalin.framework.application.alarms.dto.AlarmStatisticsDto;
import com.drasalin.framework.application.alarms.dto.BatchActionResult;
import com.drasalin.framework.application.alarms.dto.CreateAlarmRequest;
import com.drasalin.framework.domain.common.PageResult;

import java.util.List;

/**
 * 告警核心服务接口
 * <p>告警创建、查询、确认、恢复、批量操作、统计</p>
 */
public interface IAlarmRecordService {

    AlarmRecordDto create(CreateAlarmRequest request);

    AlarmRecordDto getById(String id);

    /**
     * Detail view: the list fields plus media, camera, AI data and extended info.
     */
    AlarmDetailDto getDetail(String id);

    PageResult<AlarmRecordDto> getList(AlarmQueryRequest request);

    void acknowledge(String id);

    void resolve(String id, String remark);

    /**
     * In the shown implementation, a failed id is recorded in the result and does not abort the
     * rest of the batch.
     */
    BatchActionResult batchAcknowledge(List<String> ids);

    BatchActionResult batchResolve(List<String> ids, String remark);

    AlarmStatisticsDto getStatistics();
}
