/*
 * Immutable record of one logged operation: user, module and action, request method, URL and
 * response code, duration in milliseconds, and error text.
 */
package com.drasalin.framework.application.logs.dto;

import java.time.LocalDateTime;

public record OperationLogDto(
        String id, String userId, String userName,
        String module, String action, String description,
        String requestMethod, String requestUrl, int responseCode,
        String ipAddress, long durationMs, String errorMessage,
        LocalDateTime createTime) {
}
