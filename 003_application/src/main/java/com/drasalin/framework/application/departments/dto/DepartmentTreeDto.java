/*
 * Recursive tree node: each department carries its member count and a child list that starts
 * empty, so a leaf has [] rather than null unless set otherwise.
 */
package com.drasalin.framework.application.departments.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 部门树节点：带成员数与子部门。 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DepartmentTreeDto extends DepartmentDto {
    private int memberCount;
    private List<DepartmentTreeDto> children = new ArrayList<>();
}
