package com.drasalin.framework.application.auth;

import java.util.Map;

/** 签发 JWT。 */
public interface ITokenIssuer {
    /** 签发 JWT 字符串。 */
    String issue(String userId, Map<String, Object> claims);

    /** 返回令牌有效时长（秒）。 */
    long getExpiresInSeconds();
}
