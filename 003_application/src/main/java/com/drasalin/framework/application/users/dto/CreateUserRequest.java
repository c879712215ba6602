/*
 * Input for a new user, including the password, a nullable gender, and optional lists of role and
 * department ids.
 */
package com.drasalin.framework.application.users.dto;

import java.util.List;

import lombok.Data;

@Data
public class CreateUserRequest {
    private String username;
    private String password;
    private String realName;
    private String email;
    private String phone;
    private Short gender;
    private String remark;
    private List<String> roleIds;
    private List<String> departmentIds;
}
