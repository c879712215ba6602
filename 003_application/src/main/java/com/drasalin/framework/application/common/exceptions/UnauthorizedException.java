package com.drasalin.framework.application.common.exceptions;

public class UnauthorizedException extends BusinessException {

	public UnauthorizedException(String message) {
		super(401, message);
	}
}
