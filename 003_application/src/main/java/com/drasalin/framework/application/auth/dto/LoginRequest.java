/*
 * Immutable record holding the username and password submitted to log in.
 */
package com.drasalin.framework.application.auth.dto;

public record LoginRequest(String username, String password) {}
