/*
 * Records and reports events under /api/event-records through IEventRecordService, wrapping every
 * result in ApiResponse.success. Events can be created singly or as a JSON array, listing binds
 * its filters from query parameters, and statistics take an optional time window.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.events.IEventRecordService;
import com.drasalin.framework.application.events.dto.CreateEventRequest;
import com.drasalin.framework.application.events.dto.EventQueryRequest;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 事件管理控制器
 */
@RestController
@RequestMapping("/api/event-records")
public class EventRecordController {

    private final IEventRecordService eventService;

    public EventRecordController(IEventRecordService eventService) {
        this.eventService = eventService;
    }

    @GetMapping
    public ApiResponse getList(EventQueryRequest request) {
        return ApiResponse.success(eventService.getList(request));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateEventRequest request) {
        return ApiResponse.success(eventService.create(request));
    }

    /**
     * The whole array is handed to batchCreate in one call, so how a partly invalid batch is
     * handled is up to the service.
     */
    @PostMapping("/batch")
    public ApiResponse batchCreate(@RequestBody List<CreateEventRequest> requests) {
        return ApiResponse.success(eventService.batchCreate(requests));
    }

    /**
     * Both bounds are optional and parsed as ISO date-times in the form yyyy-MM-ddTHH:mm:ss; an
     * omitted bound reaches the service as null.
     */
    @GetMapping("/statistics")
    public ApiResponse getStatistics(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime start,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime end) {
        return ApiResponse.success(eventService.getStatistics(start, end));
    }
}
