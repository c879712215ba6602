/*
 * Input for creating a department. sortOrder defaults to 0 when the body omits it, while every
 * other field stays null.
 */
package com.drasalin.framework.application.departments.dto;

import lombok.Data;

@Data
public class CreateDepartmentRequest {
    private String parentId;
    private String departmentName;
    private String departmentCode;
    private String leader;
    private String phone;
    private String remark;
    private Integer sortOrder = 0;
}
