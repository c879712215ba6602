package com.drasalin.framework.application.common.exceptions;

public class ConflictException extends BusinessException {

	public ConflictException(String message) {
		super(409, message);
	}
}
