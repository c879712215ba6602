package com.drasalin.framework.application.auth;

/**
 * 密码哈希服务。
 */
public interface IPasswordService {

    /**
     * 哈希明文密码。
     *
     * @param plainPassword 明文密码
     * @return 哈希字符串
     */
    String hashPassword(String plainPassword);

    /**
     * 校验明文密码与哈希。
     *
     * @param plainPassword 明文
     * @param storedHash    存库的哈希
     * @return 校验通过返回 true
     */
    boolean verifyPassword(String plainPassword, String storedHash);

    /**
     * 判断存量哈希是否需升级。
     *
     * @param storedHash 存库哈希
     * @return 是否需升级
     */
    boolean needsUpgrade(String storedHash);
}
