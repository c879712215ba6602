/*
 * Hashes and checks passwords with one BCrypt encoder, built at startup from the configured cost.
 * verifyPassword returns false without calling the encoder when either argument is null.
 * needsUpgrade tells callers when a stored hash should be replaced by a fresh hashPassword result.
 */
package com.drasalin.framework.infrastructure.auth;

import com.drasalin.framework.application.auth.IPasswordService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 基于 BCrypt 的密码哈希服务；强度取 jyd.password.bcrypt-strength（默认 10）。
 */
@Service
public class BCryptPasswordService implements IPasswordService {

    private final BCryptPasswordEncoder encoder;

    public BCryptPasswordService(@Value("${jyd.password.bcrypt-strength:10}") int strength) {
        this.encoder = new BCryptPasswordEncoder(strength);
    }

    @Override
    public String hashPassword(String plainPassword) {
        return encoder.encode(plainPassword);
    }

    @Override
    public boolean verifyPassword(String plainPassword, String storedHash) {
        return plainPassword != null && storedHash != null && encoder.matches(plainPassword, storedHash);
    }

    /** 非 BCrypt 哈希或强度低于当前配置时需升级。 */
    @Override
    public boolean needsUpgrade(String storedHash) {
        // For example, a stored hash with cost 8 under a configured strength of 10 makes
        // upgradeEncoding return true. Null or blank hashes return true before the encoder is
        // called, and a non-BCrypt string makes upgradeEncoding throw IllegalArgumentException,
        // which the catch also maps to true.
        try {
            return storedHash == null || storedHash.isBlank() || encoder.upgradeEncoding(storedHash);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
