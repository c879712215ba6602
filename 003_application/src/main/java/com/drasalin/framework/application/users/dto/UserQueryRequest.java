/*
 * Paging and filter parameters for user lists, page 1 of 20 by default; the boxed status can be
 * omitted.
 */
package com.drasalin.framework.application.users.dto;

import lombok.Data;

@Data
public class UserQueryRequest {
    private int page = 1;
    private int pageSize = 20;
    /** 关键词（匹配用户名、姓名或手机号） */
    private String keyword;
    private Short status;
}
