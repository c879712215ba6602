/*
 * Mutable tree node returned by the permission service; children starts as an empty list, so
 * leaves and freshly created or updated nodes carry an empty list, not null.
 */
package com.drasalin.framework.application.permissions.dto;

import java.util.ArrayList;
import java.util.List;

/** 权限树节点 DTO */
public class PermissionDto {
    public String id;
    public String parentId;
    public String permissionName;
    public String permissionCode;
    public String permissionType;
    public String path;
    public String component;
    public String icon;
    public int sortOrder;
    public boolean isVisible;
    public boolean isExternal;
    public short status;
    public List<PermissionDto> children = new ArrayList<>();
}
