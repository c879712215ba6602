/*
 * Turns exceptions thrown from web handlers into ResponseEntity objects whose body is an
 * ApiResponse error, so clients get one JSON shape for every failure. Spring sends each exception
 * to the handler whose declared type is closest in its class hierarchy, so the catch-all Exception
 * handler runs only when none of the other three matches.
 */
package com.drasalin.framework.api.web;

import com.drasalin.framework.application.common.exceptions.ConflictException;
import com.drasalin.framework.application.common.exceptions.NotFoundException;
import com.drasalin.framework.domain.common.BusinessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理器。统一捕获异常并映射为 HTTP 状态码 + 统一 ApiResponse 格式响应。
 *
 * <p>异常映射规则：
 * <ul>
 *   <li>404→ NOT_FOUND</li>
 *   <li>409→ CONFLICT</li>
 *   <li>401→ UNAUTHORIZED</li>
 *   <li>403→ FORBIDDEN</li>
 *   <li>其他BusinessException → BAD_REQUEST</li>
 *   <li>兜底Exception → INTERNAL_SERVER_ERROR 500</li>
 * </ul>
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<ApiResponse> notFound(NotFoundException e) {
        // The status is always 404, whatever the exception's own code is; that code is sent as a
        // string in errCode.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(ApiResponse.error(e.getMessage(), String.valueOf(e.getErrorCode())));
    }

    @ExceptionHandler(ConflictException.class)
    public ResponseEntity<ApiResponse> conflict(ConflictException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(ApiResponse.error(e.getMessage(), String.valueOf(e.getErrorCode())));
    }

    @ExceptionHandler(BusinessException.class)
    public ResponseEntity<ApiResponse> business(BusinessException e) {
        // The numeric code picks the status. For example, code 401 gives 401 Unauthorized, while
        // an unlisted code such as 422 falls to 400 but is still sent back as errCode "422".
        HttpStatus status = switch (e.getErrorCode()) {
            case 404 -> HttpStatus.NOT_FOUND;
            case 409 -> HttpStatus.CONFLICT;
            case 401 -> HttpStatus.UNAUTHORIZED;
            case 403 -> HttpStatus.FORBIDDEN;
            default -> HttpStatus.BAD_REQUEST;
        };
        return ResponseEntity.status(status)
                .body(ApiResponse.error(e.getMessage(), String.valueOf(e.getErrorCode())));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiResponse> generic(Exception e) {
        // 内部异常信息只记日志，不返回给客户端
        log.error("请求处理异常", e);
        // Every unmatched exception gets the same status and body; the stack trace goes only to
        // the log above.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ApiResponse.error("服务器内部错误", "500"));
    }
}
