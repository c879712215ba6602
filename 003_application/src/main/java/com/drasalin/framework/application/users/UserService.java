/*
 * Manages users over three repositories: user rows, user-role links and user-department links.
 * Every read ends in toDto, which queries both link repositories for the user's role and
 * department ids. Link writes replace the whole set by physically deleting old rows before
 * inserting new ones. Create and update save the user row first and only then rewrite links under
 * that user's id. Passwords reach storage only as hashes from the password service.
 */
package com.drasalin.framework.application.users;

import com.drasalin.framework.application.auth.IPasswordService;
import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.common.exceptions.ConflictException;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.application.users.dto.CreateUserRequest;
import com.drasalin.framework.application.users.dto.UpdateUserRequest;
import com.drasalin.framework.application.users.dto.UserDto;
import com.drasalin.framework.application.users.dto.UserQueryRequest;
import com.drasalin.framework.domain.common.BaseEntity;
import com.drasalin.framework.domain.common.BaseEntityWithStatus;
import com.drasalin.framework.domain.entities.User;
import com.drasalin.framework.domain.entities.UserDepartment;
import com.drasalin.framework.domain.entities.UserRole;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UserService implements IUserService {

    private final IRepository<User> userRepo;
    private final IRepository<UserRole> userRoleRepo;
    private final IRepository<UserDepartment> userDeptRepo;
    private final IPasswordService passwordService;

    public UserService(IRepository<User> userRepo,
                       IRepository<UserRole> userRoleRepo,
                       IRepository<UserDepartment> userDeptRepo,
                       IPasswordService passwordService) {
        this.userRepo = userRepo;
        this.userRoleRepo = userRoleRepo;
        this.userDeptRepo = userDeptRepo;
        this.passwordService = passwordService;
    }

    @Override
    public UserDto getById(String id) {
        User u = userRepo.getById(id);
        if (u == null) throw new NotFoundException("用户 " + id + " 不存在");
        return toDto(u);
    }

    @Override
    public PagedResult<UserDto> list(UserQueryRequest req) {
        // Page and page size go straight to the repository and are echoed back in the result, with
        // rows ordered by create time as the trailing arguments specify.
        var pr = userRepo.page(w -> {
            // A null or blank keyword adds no filter; otherwise it is LIKE-matched against
            // username, real name or phone.
            if (req.getKeyword() != null && !req.getKeyword().isBlank()) {
                String kw = req.getKeyword();
                // Grouping the three alternatives inside and(...) keeps the status filter below
                // applied to every keyword match, not only to the phone branch.
                w.and(x -> x.like(User::getUsername, kw).or()
                        .like(User::getRealName, kw).or()
                        .like(User::getPhone, kw));
            }
            if (req.getStatus() != null) {
                w.eq(BaseEntityWithStatus::getStatus, req.getStatus());
            }
        }, req.getPage(), req.getPageSize(), BaseEntity::getCreateTime, false);

        // Each mapped user costs two more queries in toDto, so a page of 20 users runs 40 link
        // lookups.
        var items = pr.items().stream().map(this::toDto).collect(Collectors.toList());
        return new PagedResult<>(items, pr.totalCount(), req.getPage(), req.getPageSize());
    }

    @Override
    public UserDto create(CreateUserRequest req) {
        // The uniqueness check runs before any write, so a duplicate username leaves nothing
        // behind.
        if (userRepo.exists(w -> w.eq(User::getUsername, req.getUsername())))
            throw new ConflictException("用户名 " + req.getUsername() + " 已存在");

        User u = new User();
        u.setUsername(req.getUsername());
        u.setPasswordHash(passwordService.hashPassword(req.getPassword()));
        u.setRealName(req.getRealName());
        u.setEmail(req.getEmail());
        u.setPhone(req.getPhone());
        u.setGender(req.getGender());
        u.setRemark(req.getRemark());
        // The link writes below read u.getId(), so this insert must have filled in the id.
        userRepo.insert(u);

        // A null or empty list skips the link write; a new user has no old links to clear.
        if (req.getRoleIds() != null && !req.getRoleIds().isEmpty())
            assignRoles(u.getId(), req.getRoleIds());
        if (req.getDepartmentIds() != null && !req.getDepartmentIds().isEmpty())
            setUserDepartments(u.getId(), req.getDepartmentIds());

        return toDto(u);
    }

    @Override
    public UserDto update(String id, UpdateUserRequest req) {
        User u = userRepo.getById(id);
        if (u == null) throw new NotFoundException("用户 " + id + " 不存在");

        // Null means leave unchanged, so update cannot set a field back to null.
        if (req.getRealName() != null) u.setRealName(req.getRealName());
        if (req.getEmail() != null) u.setEmail(req.getEmail());
        if (req.getPhone() != null) u.setPhone(req.getPhone());
        if (req.getGender() != null) u.setGender(req.getGender());
        if (req.getStatus() != null) u.setStatus(req.getStatus());
        if (req.getRemark() != null) u.setRemark(req.getRemark());
        userRepo.update(u);

        // Null keeps the current roles, while an empty list removes them all, because assignRoles
        // deletes before inserting nothing.
        if (req.getRoleIds() != null)
            assignRoles(id, req.getRoleIds());
        if (req.getDepartmentIds() != null)
            setUserDepartments(id, req.getDepartmentIds());

        return toDto(u);
    }

    @Override
    public void delete(String id) {
        User u = userRepo.getById(id);
        if (u == null) throw new NotFoundException("用户 " + id + " 不存在");
        // Only marks the user row deleted; its role and department links stay in place.
        userRepo.softDelete(id, null, null);
    }

    @Override
    public void resetPassword(String id, String newPassword) {
        User u = userRepo.getById(id);
        if (u == null) throw new NotFoundException("用户 " + id + " 不存在");
        // The new password is hashed before storage; the old password is not checked here.
        u.setPasswordHash(passwordService.hashPassword(newPassword));
        userRepo.update(u);
    }

    @Override
    public void assignRoles(String userId, List<String> roleIds) {
        // 物理删除旧关联
        userRoleRepo.hardDelete(w -> w.eq(UserRole::getUserId, userId));

        if (roleIds == null) return;

        for (String roleId : roleIds) {
            UserRole ur = new UserRole();
            ur.setUserId(userId);
            ur.setRoleId(roleId);
            userRoleRepo.insert(ur);
        }
    }

    /**
     * Department links follow the same replace-all rule as assignRoles; this is reached only from
     * create and update.
     */
    private void setUserDepartments(String userId, List<String> deptIds) {
        userDeptRepo.hardDelete(w -> w.eq(UserDepartment::getUserId, userId));
        if (deptIds == null) return;

        for (String did : deptIds) {
            UserDepartment ud = new UserDepartment();
            ud.setUserId(userId);
            ud.setDepartmentId(did);
            userDeptRepo.insert(ud);
        }
    }

    /**
     * Role ids come back in whatever order the repository returns the link rows.
     */
    private List<String> roleIdsOf(String userId) {
        return userRoleRepo.list(w -> w.eq(UserRole::getUserId, userId))
                .stream().map(UserRole::getRoleId).collect(Collectors.toList());
    }

    private List<String> departmentIdsOf(String userId) {
        return userDeptRepo.list(w -> w.eq(UserDepartment::getUserId, userId))
                .stream().map(UserDepartment::getDepartmentId).collect(Collectors.toList());
    }

    /**
     * Link ids are read fresh, so the DTO returned by create or update shows the links just
     * written.
     */
    private UserDto toDto(User u) {
        return new UserDto(u.getId(), u.getUsername(), u.getRealName(), u.getEmail(),
                u.getPhone(), u.getAvatar(), u.getGender(), u.getStatus(),
                u.getLastLoginTime(), u.getRemark(), u.getCreateTime(),
                roleIdsOf(u.getId()), departmentIdsOf(u.getId()));
    }
}
