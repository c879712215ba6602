/*
 * Business error for a refused action, carrying code 403, the HTTP Forbidden status.
 */
package com.drasalin.framework.application.common.exceptions;

import com.drasalin.framework.domain.common.BusinessException;

public class ForbiddenException extends BusinessException {

	public ForbiddenException(String message) {
		super(403, message);
	}
}
