/*
 * Manages event alarm rules under /api/event-alarm-rules, delegating each operation to
 * IEventAlarmRuleService and wrapping results with ApiResponse.success. Rules are listed by page,
 * fetched, and created or updated with the same request type. Switching a rule on or off goes
 * through separate POST actions rather than a field in the update body, and actions that produce
 * no data answer with an empty success body.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.events.IEventAlarmRuleService;
import com.drasalin.framework.application.events.dto.CreateEventAlarmRuleRequest;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/event-alarm-rules")
public class EventAlarmRuleController {

    /**
     * Held for the controller's lifetime after constructor injection.
     */
    private final IEventAlarmRuleService ruleService;

    public EventAlarmRuleController(IEventAlarmRuleService ruleService) {
        this.ruleService = ruleService;
    }

    /**
     * Omitted parameters default to page 1 and size 20, so ?page=2 alone asks for page 2 with
     * twenty entries.
     */
    @GetMapping
    public ApiResponse getList(@RequestParam(defaultValue = "1") int page,
                          @RequestParam(defaultValue = "20") int pageSize) {
        return ApiResponse.success(ruleService.getList(page, pageSize));
    }

    @GetMapping("/{id}")
    public ApiResponse getById(@PathVariable String id) {
        return ApiResponse.success(ruleService.getById(id));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateEventAlarmRuleRequest request) {
        return ApiResponse.success(ruleService.create(request));
    }

    @PutMapping("/{id}")
    public ApiResponse update(@PathVariable String id, @RequestBody CreateEventAlarmRuleRequest request) {
        return ApiResponse.success(ruleService.update(id, request));
    }

    /**
     * Enable and disable are separate POST endpoints keyed only by the path id; neither reads a
     * body.
     */
    @PostMapping("/{id}/enable")
    public ApiResponse enable(@PathVariable String id) {
        ruleService.enable(id);
        return ApiResponse.success(null);
    }

    @PostMapping("/{id}/disable")
    public ApiResponse disable(@PathVariable String id) {
        ruleService.disable(id);
        return ApiResponse.success(null);
    }

    @DeleteMapping("/{id}")
    public ApiResponse delete(@PathVariable String id) {
        ruleService.delete(id);
        return ApiResponse.success(null);
    }
}
