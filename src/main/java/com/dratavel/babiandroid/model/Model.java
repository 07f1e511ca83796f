/*
 * String pair whose toString returns the value, so a list or spinner adapter shows the value. A
 * null value makes toString return null.
 */
package com.dratavel.babiandroid.model;

public class Model {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A spinner shows the value.
	 */
	@Override
	public String toString() {
		return value;
	}
}
