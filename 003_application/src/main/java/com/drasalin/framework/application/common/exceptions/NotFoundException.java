package com.drasalin.framework.application.common.exceptions;

public class NotFoundException extends BusinessException {

	public NotFoundException(String message) {
		super(404, message);
	}
}
