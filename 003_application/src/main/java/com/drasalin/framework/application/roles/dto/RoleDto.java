/*
 * Carries a role's id, name, code, description, status and sort position.
 */
package com.drasalin.framework.application.roles.dto;

public record RoleDto(String id, String roleName, String roleCode, String description,
                      short status, int sortOrder) {}
