package com.drasalin.framework.application.common.exceptions;

public class ForbiddenException extends BusinessException {

	public ForbiddenException(String message) {
		super(403, message);
	}
}
