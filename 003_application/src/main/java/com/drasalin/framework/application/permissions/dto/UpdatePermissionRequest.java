/*
 * Partial permission update in which even the two flags are boxed Booleans, so leaving them out
 * does not reset them to false.
 */
package com.drasalin.framework.application.permissions.dto;

import lombok.Data;

/** 更新权限请求：为 null 的字段不修改。 */
@Data
public class UpdatePermissionRequest {
    private String permissionName;
    private String path;
    private String component;
    private String icon;
    private Boolean isVisible;
    private Boolean isExternal;
    private Short status;
    private Integer sortOrder;
}
