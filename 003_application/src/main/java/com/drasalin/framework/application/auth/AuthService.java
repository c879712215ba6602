/*
 * Handles login, token refresh and logout. login checks, in order, that the user exists, is
 * enabled and is not locked, then verifies the password. Each wrong password raises a counter
 * stored on the user; reaching MAX_FAIL sets a lock time. Every login outcome is written through
 * writeLog before any exception is thrown. refresh and logout defer token work to ITokenService,
 * and both login and refresh end by loading the user's role ids and generating a fresh token pair.
 */
package com.drasalin.framework.application.auth;

import com.drasalin.framework.application.auth.dto.LoginRequest;
import com.drasalin.framework.application.auth.dto.TokenResponse;
import com.drasalin.framework.application.common.exceptions.ForbiddenException;
import com.drasalin.framework.application.common.exceptions.UnauthorizedException;
import com.drasalin.framework.domain.entities.LoginLog;
import com.drasalin.framework.domain.entities.User;
import com.drasalin.framework.domain.entities.UserRole;
import com.drasalin.framework.domain.repositories.IRepository;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 认证应用服务。
 *
 * 登录协议、锁定策略：
 * - 连续 5 次登录失败 → 锁定 30 分钟（lockUntil）
 * - 账户禁用（status=0）→ 拦截
 */
@Service
public class AuthService implements IAuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    /** 连续失败次数达到此值触发锁定 */
    private static final int MAX_FAIL = 5;
    /** 锁定分钟数 */
    private static final long LOCK_MINUTES = 30;

    private static final String RESULT_SUCCESS = "SUCCESS";
    private static final String RESULT_FAIL = "FAIL";
    private static final String RESULT_LOCKED = "LOCKED";
    private static final String RESULT_DISABLED = "DISABLED";

    private final IRepository<User> userRepo;
    private final IRepository<UserRole> userRoleRepo;
    private final IPasswordService passwordService;
    private final ITokenIssuer tokenIssuer;
    private final ITokenService tokenService;
    private final IRepository<LoginLog> loginLogRepo;

    public AuthService(IRepository<User> userRepo,
                       IRepository<UserRole> userRoleRepo,
                       IPasswordService passwordService,
                       ITokenIssuer tokenIssuer,
                       ITokenService tokenService,
                       IRepository<LoginLog> loginLogRepo) {
        this.userRepo = userRepo;
        this.userRoleRepo = userRoleRepo;
        this.passwordService = passwordService;
        this.tokenIssuer = tokenIssuer;
        this.tokenService = tokenService;
        this.loginLogRepo = loginLogRepo;
    }

    @Override
    public TokenResponse login(LoginRequest req) {
        // One UTC timestamp is used for the lock comparison, the new lock time, the last-login
        // time and the log rows, so they all agree.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        User user = userRepo.firstOrDefault(w -> w.eq(User::getUsername, req.username()));

        // An unknown username is logged with a null user id but gets the same message as a wrong
        // password.
        if (user == null) {
            writeLog(null, req.username(), RESULT_FAIL, "用户名不存在", now);
            throw new UnauthorizedException("用户名或密码错误");
        }
        // Disabled and lock checks run before password verification, so in those states the
        // password is never checked and the fail counter does not grow.
        if (user.getStatus() == 0) {
            writeLog(user.getId(), user.getUsername(), RESULT_DISABLED, "账户已被禁用", now);
            throw new ForbiddenException("账户已被禁用");
        }
        // A lock time in the past lets login proceed. The counter is not reset when the lock
        // expires. For example, after five failures and thirty minutes, one more wrong password
        // gives 6, which is at least 5, and locks again.
        if (user.getLockUntil() != null && user.getLockUntil().isAfter(now)) {
            writeLog(user.getId(), user.getUsername(), RESULT_LOCKED, "账户已锁定", now);
            throw new ForbiddenException("账户已锁定，请稍后再试");
        }

        if (!passwordService.verifyPassword(req.password(), user.getPasswordHash())) {
            // A null count counts as 0. For example, a stored 4 becomes 5, which reaches MAX_FAIL
            // and sets the lock to now plus 30 minutes.
            int fails = (user.getLoginFailCount() == null ? 0 : user.getLoginFailCount()) + 1;
            user.setLoginFailCount(fails);
            if (fails >= MAX_FAIL) {
                user.setLockUntil(now.plusMinutes(LOCK_MINUTES));
            }
            // The user is saved before the log and the throw, so the raised count and lock persist
            // even though the call fails.
            userRepo.update(user);
            writeLog(user.getId(), user.getUsername(), RESULT_FAIL, "密码错误", now);
            throw new UnauthorizedException("用户名或密码错误");
        }

        // 登录成功：清零失败计数、解除锁定、更新最后登录时间
        user.setLoginFailCount(0);
        user.setLockUntil(null);
        user.setLastLoginTime(now);
        userRepo.update(user);

        writeLog(user.getId(), user.getUsername(), RESULT_SUCCESS, null, now);

        // 拉取角色，签发令牌
        List<String> roleIds = userRoleRepo.list(w -> w.eq(UserRole::getUserId, user.getId()))
                .stream().map(UserRole::getRoleId).collect(Collectors.toList());
        return tokenService.generateTokens(user.getId(), user.getUsername(), user.getRealName(), roleIds);
    }

    @Override
    public TokenResponse refresh(String refreshToken) {
        // A null user id means the token is unusable, and the request is rejected before any state
        // changes.
        String userId = tokenService.getUserIdFromRefreshToken(refreshToken);
        if (userId == null) {
            throw new UnauthorizedException("Refresh Token 无效或已过期");
        }

        // 删除该用户的旧 refresh token
        tokenService.removeUserRefreshTokens(userId);

        User user = userRepo.getById(userId);
        if (user == null) {
            throw new UnauthorizedException("用户不存在");
        }
        if (user.getStatus() == 0) {
            throw new ForbiddenException("账户已被禁用");
        }

        List<String> roleIds = userRoleRepo.list(w -> w.eq(UserRole::getUserId, user.getId()))
                .stream().map(UserRole::getRoleId).collect(Collectors.toList());
        return tokenService.generateTokens(user.getId(), user.getUsername(), user.getRealName(), roleIds);
    }

    @Override
    public void logout(String accessToken) {
        // A null or blank token is ignored silently, so logout never fails on empty input.
        if (accessToken != null && !accessToken.isBlank()) {
            tokenService.invalidateToken(accessToken);
        }
    }

    /** 写登录日志；插入失败仅 warn，不影响登录流程。 */
    private void writeLog(String userId, String userName, String result, String failReason, LocalDateTime loginTime) {
        try {
            LoginLog loginLog = new LoginLog();
            loginLog.setUserId(userId);
            loginLog.setUserName(userName);
            loginLog.setLoginTime(loginTime);
            loginLog.setLoginResult(result);
            loginLog.setFailReason(failReason);
            loginLogRepo.insert(loginLog);
        } catch (Exception e) {
            // Only the message is logged. The caller's own exception, thrown after writeLog
            // returns, still reaches the client unchanged.
            log.warn("写登录日志失败（不影响登录流程）: {}", e.getMessage());
        }
    }
}
