/*
 * Business error carrying code 401, the HTTP Unauthorized status, with the given message.
 */
package com.drasalin.framework.application.common.exceptions;

import com.drasalin.framework.domain.common.BusinessException;

public class UnauthorizedException extends BusinessException {

	public UnauthorizedException(String message) {
		super(401, message);
	}
}
