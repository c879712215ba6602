/*
 * Serves alarm records under /api/alarm-records, passing each request to IAlarmRecordService and
 * wrapping its return in ApiResponse.success. Single alarms move through acknowledge and resolve
 * by id, while the batch endpoints take lists of ids and return whatever the service reports for
 * them. State changes and their checks live in the service; this class only unpacks request bodies
 * and query parameters.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.alarms.IAlarmRecordService;
import com.drasalin.framework.application.alarms.dto.AlarmQueryRequest;
import com.drasalin.framework.application.alarms.dto.CreateAlarmRequest;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 预警管理控制器
 */
@RestController
@RequestMapping("/api/alarm-records")
public class AlarmRecordController {

    private final IAlarmRecordService alarmService;

    public AlarmRecordController(IAlarmRecordService alarmService) {
        this.alarmService = alarmService;
    }

    @GetMapping
    public ApiResponse getList(AlarmQueryRequest request) {
        return ApiResponse.success(alarmService.getList(request));
    }

    @GetMapping("/{id}")
    public ApiResponse getById(@PathVariable String id) {
        return ApiResponse.success(alarmService.getById(id));
    }

    @GetMapping("/{id}/detail")
    public ApiResponse getDetail(@PathVariable String id) {
        return ApiResponse.success(alarmService.getDetail(id));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateAlarmRequest request) {
        return ApiResponse.success(alarmService.create(request));
    }

    @PostMapping("/{id}/acknowledge")
    public ApiResponse acknowledge(@PathVariable String id) {
        alarmService.acknowledge(id);
        return ApiResponse.success(null);
    }

    /**
     * The body is optional, so a request without one, or with no "remark" key, resolves the alarm
     * with a null remark.
     */
    @PostMapping("/{id}/resolve")
    public ApiResponse resolve(@PathVariable String id, @RequestBody(required = false) Map<String, String> body) {
        String remark = body != null ? body.get("remark") : null;
        alarmService.resolve(id, remark);
        return ApiResponse.success(null);
    }

    @PostMapping("/batch-acknowledge")
    public ApiResponse batchAcknowledge(@RequestBody List<String> ids) {
        return ApiResponse.success(alarmService.batchAcknowledge(ids));
    }

    @PostMapping("/batch-resolve")
    public ApiResponse batchResolve(@RequestBody Map<String, Object> body) {
        // The ids entry is cast without checking its element types, and a missing "ids" key passes
        // null to the service.
        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>) body.get("ids");
        // A non-string remark is turned into text, so a body with "remark": 5 passes "5".
        String remark = body.get("remark") != null ? body.get("remark").toString() : null;
        return ApiResponse.success(alarmService.batchResolve(ids, remark));
    }

    /**
     * As a literal path, /statistics is matched ahead of /{id}, so it is never taken as an alarm
     * id.
     */
    @GetMapping("/statistics")
    public ApiResponse getStatistics() {
        return ApiResponse.success(alarmService.getStatistics());
    }
}
