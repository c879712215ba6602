/*
 * Declares user lookup, paged search, create, update, delete, password reset and role assignment,
 * taking and returning request and DTO types rather than domain entities.
 */
package com.drasalin.framework.application.users;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.users.dto.CreateUserRequest;
import com.drasalin.framework.application.users.dto.UpdateUserRequest;
import com.drasalin.framework.application.users.dto.UserDto;
import com.drasalin.framework.application.users.dto.UserQueryRequest;

import java.util.List;

public interface IUserService {
    UserDto getById(String id);
    PagedResult<UserDto> list(UserQueryRequest request);
    UserDto create(CreateUserRequest request);
    UserDto update(String id, UpdateUserRequest request);
    void delete(String id);
    void resetPassword(String id, String newPassword);
    /**
     * Replaces the user's whole role set with the given ids rather than adding to it.
     */
    void assignRoles(String userId, List<String> roleIds);
}
