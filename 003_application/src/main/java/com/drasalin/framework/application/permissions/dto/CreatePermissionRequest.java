/*
 * Input for a new permission node; permissionType defaults to "menu" and sortOrder to 0 when the
 * body omits them.
 */
package com.drasalin.framework.application.permissions.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class CreatePermissionRequest {
    private String parentId;
    private String permissionName;
    private String permissionCode;
    private String permissionType = "menu";
    private String path;
    private String component;
    private String icon;
    /**
     * Lombok names this boolean's accessors isExternal/setExternal, so without this annotation
     * Jackson would use the key "external".
     */
    @JsonProperty("isExternal")
    private boolean isExternal;
    private Integer sortOrder = 0;
}
