/*
 * Gives application code the current user's id and name.
 */
package com.drasalin.framework.application.common;

public interface ICurrentUserContext {

	/** 返回当前用户的 UserId */
	String getUserId();

	/** 返回当前用户名 */
	String getUserName();
}
