/*
 * Resolves the distinct permission codes a user holds by following user roles, enabled roles, role
 * permissions and enabled permissions, and caches the result in Redis for five minutes as one
 * comma-joined string under user:permissions: plus the user id. getPermissionCodes reads the cache
 * first, and on a miss loads from the repositories and writes the cache back. invalidateCache
 * deletes the key so the next read reloads. When Redis reports itself disabled, every read goes to
 * the repositories and invalidation does nothing.
 */
package com.drasalin.framework.application.permissions;

import com.drasalin.framework.application.redis.IRedisService;
import com.drasalin.framework.domain.entities.Permission;
import com.drasalin.framework.domain.entities.Role;
import com.drasalin.framework.domain.entities.RolePermission;
import com.drasalin.framework.domain.entities.UserRole;
import com.drasalin.framework.domain.repositories.IRepository;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UserPermissionService implements IUserPermissionService {

    private static final String CACHE_KEY_PREFIX = "user:permissions:";
    private static final Duration CACHE_TTL = Duration.ofMinutes(5);
    private static final String SEPARATOR = ",";

    private final IRepository<UserRole> userRoleRepo;
    private final IRepository<RolePermission> rolePermissionRepo;
    private final IRepository<Permission> permissionRepo;
    private final IRepository<Role> roleRepo;
    private final IRedisService redis;

    public UserPermissionService(IRepository<UserRole> userRoleRepo,
                                 IRepository<RolePermission> rolePermissionRepo,
                                 IRepository<Permission> permissionRepo,
                                 IRepository<Role> roleRepo,
                                 IRedisService redis) {
        this.userRoleRepo = userRoleRepo;
        this.rolePermissionRepo = rolePermissionRepo;
        this.permissionRepo = permissionRepo;
        this.roleRepo = roleRepo;
        this.redis = redis;
    }

    @Override
    public List<String> getPermissionCodes(String userId) {
        // 优先走 Redis 缓存
        if (redis.isEnabled()) {
            String cached = redis.get(CACHE_KEY_PREFIX + userId, String.class);
            if (cached != null) {
                // An empty string is a cached empty result, distinct from null for a miss; split
                // with limit -1 keeps empty pieces, and "a,b" gives [a, b].
                return cached.isEmpty() ? Collections.emptyList() : Arrays.asList(cached.split(SEPARATOR, -1));
            }
        }

        // 缓存未命中，查库
        List<String> codes = loadFromDb(userId);

        // 写缓存
        if (redis.isEnabled()) {
            // An empty code list is stored as an empty string, so users with no permissions are
            // cached too and are not reloaded on every call.
            String value = String.join(SEPARATOR, codes);
            redis.set(CACHE_KEY_PREFIX + userId, value, CACHE_TTL);
        }

        return codes;
    }

    @Override
    public void invalidateCache(String userId) {
        if (redis.isEnabled()) {
            redis.delete(CACHE_KEY_PREFIX + userId);
        }
    }

    private List<String> loadFromDb(String userId) {
        List<String> assignedRoleIds = userRoleRepo
                .list(w -> w.eq(UserRole::getUserId, userId))
                .stream().map(UserRole::getRoleId).distinct().collect(Collectors.toList());
        // Each stage that comes up empty returns an empty list at once, so no later in() filter is
        // built from an empty id list.
        if (assignedRoleIds.isEmpty()) return Collections.emptyList();
        // 仅计入未删除且启用的角色
        List<String> roleIds = roleRepo.list(w -> w.in(Role::getId, assignedRoleIds).eq(Role::getStatus, (short) 1))
                .stream().map(Role::getId).collect(Collectors.toList());
        if (roleIds.isEmpty()) return Collections.emptyList();

        List<String> permIds = rolePermissionRepo
                .list(w -> w.in(RolePermission::getRoleId, roleIds))
                .stream().map(RolePermission::getPermissionId).distinct().collect(Collectors.toList());
        if (permIds.isEmpty()) return Collections.emptyList();

        // Roles and permissions count only with status 1; distinct drops a code that is reached
        // through several roles.
        return permissionRepo.list(w -> w.in(Permission::getId, permIds)
                        .eq(Permission::getStatus, (short) 1))
                .stream().map(Permission::getPermissionCode).distinct().collect(Collectors.toList());
    }
}
