/*
 * Department DTO extended with the parent's name and with member and child counts; equality also
 * compares the inherited fields.
 */
package com.drasalin.framework.application.departments.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 部门详情：带上级部门名称、成员数与子部门数。 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DepartmentDetailDto extends DepartmentDto {
    private String parentName;
    private int memberCount;
    private int childCount;
}
