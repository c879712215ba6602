/*
 * Carries a user to callers without the password hash, plus role and department id lists filled
 * from link tables.
 */
package com.drasalin.framework.application.users.dto;

import java.time.LocalDateTime;
import java.util.List;

public record UserDto(String id, String username, String realName, String email, String phone,
                      String avatar, Short gender, short status, LocalDateTime lastLoginTime,
                      String remark, LocalDateTime createTime, List<String> roleIds,
                      List<String> departmentIds) {}
