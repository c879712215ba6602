/*
 * Department operations: read the tree, one department's detail and its members, and create,
 * update, delete or move a department. In DepartmentService, an id that names no department raises
 * NotFoundException, except in getMembers, which returns an empty list.
 */
package com.drasalin.framework.application.departments;

import com.drasalin.framework.application.departments.dto.CreateDepartmentRequest;
import com.drasalin.framework.application.departments.dto.DepartmentDetailDto;
import com.drasalin.framework.application.departments.dto.DepartmentDto;
import com.drasalin.framework.application.departments.dto.DepartmentMemberDto;
import com.drasalin.framework.application.departments.dto.DepartmentTreeDto;
import com.drasalin.framework.application.departments.dto.MoveDepartmentRequest;
import com.drasalin.framework.application.departments.dto.UpdateDepartmentRequest;

import java.util.List;

public interface IDepartmentService {

	List<DepartmentTreeDto> getTree();

	DepartmentDetailDto getById(String id);

	DepartmentDto create(CreateDepartmentRequest req);

	DepartmentDto update(String id, UpdateDepartmentRequest req);

	void delete(String id);

	void move(String id, MoveDepartmentRequest req);

	List<DepartmentMemberDto> getMembers(String id);
}
