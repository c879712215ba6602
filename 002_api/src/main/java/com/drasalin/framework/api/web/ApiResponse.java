package com.drasalin.framework.api.web;

/**
 * 统一 HTTP 响应封装。
 *
 * <p>结构为 {@code { "data": ..., "state": "success|error", "errMsg": ..., "errCode": ... }}。
 */
public class ApiResponse {
    /** 业务数据，成功时返回 */
    public Object data;
    /** 响应状态标识：success=成功，error=失败 */
    public String state;
    /** 错误描述，失败时返回 */
    public String errMsg;
    /** 业务错误码，失败时返回 */
    public String errCode;

    /** 构建成功响应 */
    public static ApiResponse success(Object data) {
        ApiResponse r = new ApiResponse();
        // Only "success" or "error" is ever set; errMsg and errCode stay null here.
        r.state = "success";
        r.data = data;
        return r;
    }
    /** 构建错误响应 */
    public static ApiResponse error(String errMsg, String errCode) {
        ApiResponse r = new ApiResponse();
        // On error, data stays null, so clients should branch on state, not on data.
        r.state = "error";
        r.errMsg = errMsg;
        r.errCode = errCode;
        return r;
    }
}
