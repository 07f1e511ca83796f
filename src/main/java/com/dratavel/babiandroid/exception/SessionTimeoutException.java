/*
 * Checked exception the cart HTTP helpers throw whenever the server answers with any status but
 * 200, kept apart from ClientNetException so callers can catch the two cases separately.
 */
package com.dratavel.babiandroid.exception;

/**
 * 登录异常
 * 
 */
public class SessionTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionTimeoutException() {
		super();
	}

	public SessionTimeoutException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SessionTimeoutException(String detailMessage) {
		super(detailMessage);
	}

	public SessionTimeoutException(Throwable throwable) {
		super(throwable);
	}
}
