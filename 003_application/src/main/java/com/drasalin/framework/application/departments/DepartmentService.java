/*
 * Manages a department tree stored as flat rows linked by parentId, along with the user-department
 * links that make up membership. Reads fill DTOs through copyBase, and the tree is built
 * recursively from an in-memory list of all departments. Writes check their rules against the
 * repositories before saving: a non-blank department code must be unique, a department with
 * children or members cannot be deleted, and a move may not place a department under itself or its
 * descendants.
 */
package com.drasalin.framework.application.departments;

import com.drasalin.framework.domain.common.BusinessException;
import com.drasalin.framework.application.common.exceptions.ConflictException;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.application.departments.dto.CreateDepartmentRequest;
import com.drasalin.framework.application.departments.dto.DepartmentDetailDto;
import com.drasalin.framework.application.departments.dto.DepartmentDto;
import com.drasalin.framework.application.departments.dto.DepartmentMemberDto;
import com.drasalin.framework.application.departments.dto.DepartmentTreeDto;
import com.drasalin.framework.application.departments.dto.MoveDepartmentRequest;
import com.drasalin.framework.application.departments.dto.UpdateDepartmentRequest;
import com.drasalin.framework.domain.entities.Department;
import com.drasalin.framework.domain.entities.User;
import com.drasalin.framework.domain.entities.UserDepartment;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DepartmentService implements IDepartmentService {

	private final IRepository<Department> deptRepo;

	private final IRepository<UserDepartment> userDeptRepo;

	private final IRepository<User> userRepo;

	public DepartmentService(IRepository<Department> deptRepo, IRepository<UserDepartment> userDeptRepo, IRepository<User> userRepo) {
		this.deptRepo = deptRepo;
		this.userDeptRepo = userDeptRepo;
		this.userRepo = userRepo;
	}

	@Override
	public List<DepartmentTreeDto> getTree() {
		// 全量加载到内存构建树
		List<Department> all = deptRepo.list();
		// Counts links per department id in one pass so the tree build runs no per-node queries; a
		// user linked twice to one department counts twice.
		Map<String, Long> counts = userDeptRepo.list().stream()
				.collect(Collectors.groupingBy(UserDepartment::getDepartmentId, Collectors.counting()));
		// Roots are departments with a null parentId; a department whose parent id names no loaded
		// department is never reached and is left out of the tree.
		return buildTree(all, null, counts);
	}

	/**
	 * Returns the children of parentId sorted by sortOrder, with null read as 0, each carrying its
	 * member count and its own subtree. Every level rescans the whole list. Example: A(parent
	 * null, sort 2), B(parent null, sort null) and C(parent A) give [B, A[C]], because B's null
	 * sorts as 0.
	 */
	private List<DepartmentTreeDto> buildTree(List<Department> all, String parentId, Map<String, Long> counts) {
		return all.stream()
				.filter(d -> Objects.equals(d.getParentId(), parentId))
				.sorted(Comparator.comparingInt(d -> d.getSortOrder() == null ? 0 : d.getSortOrder()))
				.map(d -> {
					DepartmentTreeDto dto = new DepartmentTreeDto();
					copyBase(d, dto);
					// Departments without links are absent from counts and get 0.
					dto.setMemberCount(counts.getOrDefault(d.getId(), 0L).intValue());
					dto.setChildren(buildTree(all, d.getId(), counts));
					return dto;
				})
				.collect(Collectors.toList());
	}

	@Override
	public DepartmentDetailDto getById(String id) {
		Department d = deptRepo.getById(id);
		if (d == null) throw new NotFoundException("部门 " + id + " 不存在");
		DepartmentDetailDto dto = new DepartmentDetailDto();
		copyBase(d, dto);
		dto.setMemberCount((int) userDeptRepo.count(w -> w.eq(UserDepartment::getDepartmentId, id)));
		dto.setChildCount((int) deptRepo.count(w -> w.eq(Department::getParentId, id)));
		// If the parent id no longer resolves, parentName stays null instead of failing.
		if (d.getParentId() != null) {
			Department parent = deptRepo.getById(d.getParentId());
			dto.setParentName(parent != null ? parent.getDepartmentName() : null);
		}
		return dto;
	}

	@Override
	public DepartmentDto create(CreateDepartmentRequest req) {
		// The uniqueness check runs only for a non-blank code, so null or blank codes are never
		// checked.
		if (req.getDepartmentCode() != null && !req.getDepartmentCode().isBlank()
				&& deptRepo.exists(w -> w.eq(Department::getDepartmentCode, req.getDepartmentCode()))) {
			throw new ConflictException("部门编码 " + req.getDepartmentCode() + " 已存在");
		}
		Department d = new Department();
		d.setParentId(req.getParentId());
		d.setDepartmentName(req.getDepartmentName());
		d.setDepartmentCode(req.getDepartmentCode());
		d.setLeader(req.getLeader());
		d.setPhone(req.getPhone());
		d.setRemark(req.getRemark());
		d.setSortOrder(req.getSortOrder());
		deptRepo.insert(d);
		return toDto(d);
	}

	@Override
	public DepartmentDto update(String id, UpdateDepartmentRequest req) {
		Department d = deptRepo.getById(id);
		if (d == null) throw new NotFoundException("部门 " + id + " 不存在");
		// Leaving out the department's own id lets it keep its current code.
		if (req.getDepartmentCode() != null && !req.getDepartmentCode().isBlank()
				&& deptRepo.exists(w -> w.eq(Department::getDepartmentCode, req.getDepartmentCode()).ne(Department::getId, id))) {
			throw new ConflictException("部门编码 " + req.getDepartmentCode() + " 已存在");
		}
		// A null request field leaves the stored value unchanged, so no field can be cleared to
		// null; a blank code skips the uniqueness check but is still written.
		if (req.getDepartmentName() != null) d.setDepartmentName(req.getDepartmentName());
		if (req.getDepartmentCode() != null) d.setDepartmentCode(req.getDepartmentCode());
		if (req.getLeader() != null) d.setLeader(req.getLeader());
		if (req.getPhone() != null) d.setPhone(req.getPhone());
		if (req.getRemark() != null) d.setRemark(req.getRemark());
		if (req.getSortOrder() != null) d.setSortOrder(req.getSortOrder());
		if (req.getStatus() != null) d.setStatus(req.getStatus());
		deptRepo.update(d);
		return toDto(d);
	}

	@Override
	public void delete(String id) {
		Department d = deptRepo.getById(id);
		if (d == null) throw new NotFoundException("部门 " + id + " 不存在");
		// 校验:无子部门、无成员
		if (deptRepo.exists(w -> w.eq(Department::getParentId, id)))
			throw new BusinessException("存在子部门，不能删除");
		if (userDeptRepo.exists(w -> w.eq(UserDepartment::getDepartmentId, id)))
			throw new BusinessException("部门下有用户，不能删除");
		deptRepo.softDelete(id, null, null);
	}

	@Override
	public void move(String id, MoveDepartmentRequest req) {
		Department d = deptRepo.getById(id);
		if (d == null) throw new NotFoundException("部门 " + id + " 不存在");
		String newParentId = req.getNewParentId();
		// A null newParentId passes both checks and makes the department a root.
		if (Objects.equals(newParentId, id))
			throw new BusinessException("不能移动到自身");
		// 避免形成环:不能移到自己的后代
		if (newParentId != null && isDescendant(id, newParentId))
			throw new BusinessException("不能移动到自身的子部门");
		// Only parentId changes, and the subtree moves with it because the children still point at
		// this department.
		d.setParentId(newParentId);
		deptRepo.update(d);
	}

	/** 向上查询祖先链,判断 candidateId 是否是 ancestorId 的后代 */
	private boolean isDescendant(String ancestorId, String candidateId) {
		// Walks up from candidateId through parentId links until it meets ancestorId, runs out of
		// parents or reaches the step limit. Example: with B under A and C under B,
		// isDescendant(A, C) visits C, then B, then A, and returns true, so moving A under C is
		// refused. The guard allows at most 1000 steps and then returns false.
		String cur = candidateId;
		int guard = 0;
		while (cur != null && guard++ < 1000) {
			if (cur.equals(ancestorId)) return true;
			Department c = deptRepo.getById(cur);
			cur = c == null ? null : c.getParentId();
		}
		return false;
	}

	@Override
	public List<DepartmentMemberDto> getMembers(String id) {
		// Distinct collapses repeated links from one user, so each user appears once; an unknown
		// department id gives an empty list, not NotFoundException.
		List<String> userIds = userDeptRepo.list(w -> w.eq(UserDepartment::getDepartmentId, id))
				.stream().map(UserDepartment::getUserId).distinct().collect(Collectors.toList());
		// Returning here means the in clause is never built from an empty id list.
		if (userIds.isEmpty()) return Collections.emptyList();
		return userRepo.list(w -> w.in(User::getId, userIds)).stream()
				.map(u -> new DepartmentMemberDto(u.getId(), u.getUsername(), u.getRealName(), u.getPhone(), u.getEmail(), u.getStatus(), u.getLastLoginTime()))
				.collect(Collectors.toList());
	}

	private void copyBase(Department d, DepartmentDto dto) {
		dto.setId(d.getId());
		dto.setParentId(d.getParentId());
		dto.setDepartmentName(d.getDepartmentName());
		dto.setDepartmentCode(d.getDepartmentCode());
		dto.setLeader(d.getLeader());
		dto.setPhone(d.getPhone());
		dto.setRemark(d.getRemark());
		// Reported as 0 when unset, matching the value buildTree sorts by.
		dto.setSortOrder(d.getSortOrder() == null ? 0 : d.getSortOrder());
		dto.setStatus(d.getStatus());
		dto.setCreateTime(d.getCreateTime());
	}

	private DepartmentDto toDto(Department d) {
		DepartmentDto dto = new DepartmentDto();
		copyBase(d, dto);
		return dto;
	}
}
