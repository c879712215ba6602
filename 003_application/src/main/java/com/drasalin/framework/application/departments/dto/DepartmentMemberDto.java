package com.drasalin.framework.application.departments.dto;

import java.time.LocalDateTime;

/** 部门成员快照。 */
public record DepartmentMemberDto(
        String userId,
        String username,
        String realName,
        String phone,
        String email,
        short status,
        LocalDateTime lastLoginTime
) {
}
