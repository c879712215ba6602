/*
 * Has no username or password field, so those cannot be changed here; role and department lists
 * travel alongside the profile fields.
 */
package com.drasalin.framework.application.users.dto;

import java.util.List;

import lombok.Data;

/** 更新用户请求：为 null 的字段不修改。 */
@Data
public class UpdateUserRequest {
    private String realName;
    private String email;
    private String phone;
    private Short gender;
    private Short status;
    private String remark;
    private List<String> roleIds;
    private List<String> departmentIds;
}
