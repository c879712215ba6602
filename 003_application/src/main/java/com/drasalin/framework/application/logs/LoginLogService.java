/*
 * Pages login log entries for a query and only reads data, holding nothing but the injected
 * repository. Optional filters on user name, login result and a login-time range are passed to the
 * repository's page call. Results are ordered by login time rather than create time. Each entity
 * is mapped to a LoginLogDto, and the requested page and size are echoed into the PagedResult.
 */
package com.drasalin.framework.application.logs;

import com.drasalin.framework.application.common.PagedResult;
import com.drasalin.framework.application.logs.dto.LoginLogDto;
import com.drasalin.framework.application.logs.dto.LoginLogQueryRequest;
import com.drasalin.framework.domain.entities.LoginLog;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 登录日志服务实现，提供分页查询登录日志功能。
 */
@Service
public class LoginLogService implements ILoginLogService {

    private final IRepository<LoginLog> loginLogRepo;

    public LoginLogService(IRepository<LoginLog> loginLogRepo) {
        this.loginLogRepo = loginLogRepo;
    }

    @Override
    public PagedResult<LoginLogDto> list(LoginLogQueryRequest req) {
        // User name matches partially through like, while the result must match exactly; null or
        // blank strings count as absent.
        var page = loginLogRepo.page(w -> {
            if (req.getUserName() != null && !req.getUserName().isBlank()) {
                w.like(LoginLog::getUserName, req.getUserName());
            }
            if (req.getResult() != null && !req.getResult().isBlank()) {
                w.eq(LoginLog::getLoginResult, req.getResult());
            }
            // Both time bounds are inclusive through ge and le, so a startTime equal to endTime
            // selects entries at exactly that instant; either bound may be left null to leave that
            // side open.
            if (req.getStartTime() != null) {
                w.ge(LoginLog::getLoginTime, req.getStartTime());
            }
            if (req.getEndTime() != null) {
                w.le(LoginLog::getLoginTime, req.getEndTime());
            }
        }, req.getPage(), req.getPageSize(), LoginLog::getLoginTime, false);

        var items = page.items().stream().map(this::toDto).collect(Collectors.toList());
        return new PagedResult<>(items, page.totalCount(), req.getPage(), req.getPageSize());
    }

    private LoginLogDto toDto(LoginLog e) {
        return new LoginLogDto(e.getId(), e.getUserId(), e.getUserName(),
                e.getLoginTime(), e.getIpAddress(), e.getUserAgent(),
                e.getLoginResult(), e.getFailReason(), e.getCreateTime());
    }
}
