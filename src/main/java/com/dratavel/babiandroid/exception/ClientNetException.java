/*
 * Checked exception the HTTP helpers throw when a request cannot be executed; most cart calls wrap
 * the underlying cause.
 */
package com.dratavel.babiandroid.exception;

/**
 * 客户端网络异常
 *
 */
public class ClientNetException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientNetException() {
		super();
	}

	public ClientNetException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ClientNetException(String detailMessage) {
		super(detailMessage);
	}

	public ClientNetException(Throwable throwable) {
		super(throwable);
	}
}
