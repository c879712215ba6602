/*
 * Business error for a clash with existing data, carrying code 409, the HTTP Conflict status.
 */
package com.drasalin.framework.application.common.exceptions;

import com.drasalin.framework.domain.common.BusinessException;

public class ConflictException extends BusinessException {

	public ConflictException(String message) {
		super(409, message);
	}
}
