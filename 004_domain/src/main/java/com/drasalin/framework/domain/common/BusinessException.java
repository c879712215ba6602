/*
 * Unchecked, so services can throw it without declaring it. The error code is fixed at
 * construction and read back through getErrorCode.
 */
package com.drasalin.framework.domain.common;

/**
 * 业务异常基类 — 携带业务错误码（默认 400）。
 */
public class BusinessException extends RuntimeException {

    private final int errorCode;

    public BusinessException(String message) {
        this(400, message);
    }

    public BusinessException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
