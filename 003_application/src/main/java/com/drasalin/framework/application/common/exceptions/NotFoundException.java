/*
 * Business error for a missing record, carrying code 404, the HTTP Not Found status.
 */
package com.drasalin.framework.application.common.exceptions;

import com.drasalin.framework.domain.common.BusinessException;

public class NotFoundException extends BusinessException {

	public NotFoundException(String message) {
		super(404, message);
	}
}
