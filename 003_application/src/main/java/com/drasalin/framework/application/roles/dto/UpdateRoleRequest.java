/*
 * Carries no roleCode or permission ids, so those cannot be changed through this request.
 */
package com.drasalin.framework.application.roles.dto;

import lombok.Data;

/** 更新角色请求：为 null 的字段不修改。 */
@Data
public class UpdateRoleRequest {
    private String roleName;
    private String description;
    private Short status;
    private Integer sortOrder;
}
