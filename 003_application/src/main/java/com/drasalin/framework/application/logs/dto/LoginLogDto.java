/*
 * Immutable record of one login attempt: user, time, client address and agent, result and failure
 * reason.
 */
package com.drasalin.framework.application.logs.dto;

import java.time.LocalDateTime;

public record LoginLogDto(
        String id, String userId, String userName,
        LocalDateTime loginTime, String ipAddress, String userAgent,
        String loginResult, String failReason, LocalDateTime createTime) {
}
