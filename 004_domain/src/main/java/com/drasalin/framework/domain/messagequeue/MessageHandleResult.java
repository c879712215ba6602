/*
 * Holds the outcome that a message handler returns from handle. The static factories ok, fail and
 * retry fill the fields, and afterwards only data can change, through its setter. Any field a
 * factory leaves unset keeps the Java default, null or false.
 */
package com.drasalin.framework.domain.messagequeue;

/**
 * 消息处理结果
 */
public class MessageHandleResult {
    /**
     * 处理是否成功
     */
    private boolean success;

    /**
     * 处理结果消息
     */
    private String message;

    /**
     * 错误代码（可选）
     */
    private String errorCode;

    /**
     * 额外数据
     */
    private Object data;

    /**
     * 是否应该重试（对于临时性错误）
     */
    private boolean shouldRetry;

    /**
     * 创建成功结果
     */
    public static MessageHandleResult ok(String message) {
        MessageHandleResult result = new MessageHandleResult();
        result.success = true;
        result.message = message;
        return result;
    }

    /**
     * 创建成功结果
     */
    public static MessageHandleResult ok() {
        // Success with a null message.
        return ok(null);
    }

    /**
     * 创建失败结果
     */
    public static MessageHandleResult fail(String message, String errorCode) {
        MessageHandleResult result = new MessageHandleResult();
        result.success = false;
        result.message = message;
        result.errorCode = errorCode;
        return result;
    }

    /**
     * 创建失败结果
     */
    public static MessageHandleResult fail(String message) {
        // A plain failure: errorCode stays null and shouldRetry stays false, so only that flag
        // tells it apart from retry.
        return fail(message, null);
    }

    /**
     * 创建需要重试的失败结果
     */
    public static MessageHandleResult retry(String message) {
        MessageHandleResult result = new MessageHandleResult();
        result.success = false;
        result.message = message;
        // Only this factory sets shouldRetry, and errorCode stays null here.
        result.shouldRetry = true;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }

    /**
     * No factory sets data, so it stays null until this is called.
     */
    public void setData(Object data) {
        this.data = data;
    }

    public boolean isShouldRetry() {
        return shouldRetry;
    }
}
