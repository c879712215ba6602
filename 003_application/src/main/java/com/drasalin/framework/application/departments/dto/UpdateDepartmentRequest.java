/*
 * Fields use boxed types so that sortOrder and status can also be null, and so mean "leave
 * unchanged" like the strings.
 */
package com.drasalin.framework.application.departments.dto;

import lombok.Data;

/** 更新部门请求：为 null 的字段不修改。 */
@Data
public class UpdateDepartmentRequest {
    private String departmentName;
    private String departmentCode;
    private String leader;
    private String phone;
    private String remark;
    private Integer sortOrder;
    private Short status;
}
