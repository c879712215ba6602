/*
 * Department data returned to clients. sortOrder and status are primitives, so they read 0 rather
 * than null when unset.
 */
package com.drasalin.framework.application.departments.dto;

import java.time.LocalDateTime;

import lombok.Data;

/** 部门 DTO。 */
@Data
public class DepartmentDto {
    private String id;
    private String parentId;
    private String departmentName;
    private String departmentCode;
    private String leader;
    private String phone;
    private String remark;
    private int sortOrder;
    private short status;
    private LocalDateTime createTime;
}
