/*
 * Input for a new role, with an optional list of permission ids to link to it.
 */
package com.drasalin.framework.application.roles.dto;

import java.util.List;

import lombok.Data;

@Data
public class CreateRoleRequest {
    private String roleName;
    private String roleCode;
    private String description;
    private List<String> permissionIds;
}
