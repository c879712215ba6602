/*
 * Exposes alarm action configurations over HTTP under /api/alarm-action-configs, forwarding every
 * request to the injected IAlarmActionConfigService and wrapping the outcome with
 * ApiResponse.success. The controller holds no state beyond the service reference, so each call
 * stands alone and validation or not-found handling is left to the service. Create and update
 * share one request type, while enable, disable and delete answer with an empty success body.
 */
package com.drasalin.framework.api.controllers;

import com.drasalin.framework.api.web.ApiResponse;
import com.drasalin.framework.application.alarms.IAlarmActionConfigService;
import com.drasalin.framework.application.alarms.dto.CreateAlarmActionConfigRequest;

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
@RequestMapping("/api/alarm-action-configs")
public class AlarmActionConfigController {

    /**
     * Set once through the constructor, which Spring uses for injection because it is the only
     * one.
     */
    private final IAlarmActionConfigService configService;

    public AlarmActionConfigController(IAlarmActionConfigService configService) {
        this.configService = configService;
    }

    /**
     * Missing query parameters fall back to page 1 and size 20, so a bare GET asks for the first
     * twenty entries; a non-numeric value fails binding before this method runs.
     */
    @GetMapping
    public ApiResponse getList(@RequestParam(defaultValue = "1") int page,
                                @RequestParam(defaultValue = "20") int pageSize) {
        return ApiResponse.success(configService.getList(page, pageSize));
    }

    @GetMapping("/{id}")
    public ApiResponse getById(@PathVariable String id) {
        return ApiResponse.success(configService.getById(id));
    }

    @PostMapping
    public ApiResponse create(@RequestBody CreateAlarmActionConfigRequest request) {
        return ApiResponse.success(configService.create(request));
    }

    @PutMapping("/{id}")
    public ApiResponse update(@PathVariable String id, @RequestBody CreateAlarmActionConfigRequest request) {
        return ApiResponse.success(configService.update(id, request));
    }

    @PostMapping("/{id}/enable")
    public ApiResponse enable(@PathVariable String id) {
        configService.enable(id);
        return ApiResponse.success(null);
    }

    @PostMapping("/{id}/disable")
    public ApiResponse disable(@PathVariable String id) {
        configService.disable(id);
        return ApiResponse.success(null);
    }

    @DeleteMapping("/{id}")
    public ApiResponse delete(@PathVariable String id) {
        configService.delete(id);
        return ApiResponse.success(null);
    }

    /**
     * The literal path outranks the /{id} pattern in Spring's matching, so GET /available-actions
     * reaches here rather than getById with the id "available-actions".
     */
    @GetMapping("/available-actions")
    public ApiResponse getAvailableActions() {
        return ApiResponse.success(configService.getAvailableActions());
    }
}
