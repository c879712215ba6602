/*
 * Request body holding only the target parent id, with Lombok accessors.
 */
package com.drasalin.framework.application.departments.dto;

import lombok.Data;

@Data
public class MoveDepartmentRequest {

    private String newParentId;
}
