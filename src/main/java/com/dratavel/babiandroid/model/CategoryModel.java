/*
 * Plain holder of a category's id, name and parent id, all strings set and read without checks.
 * Nothing here links a parent id to another instance.
 */
package com.dratavel.babiandroid.model;

public class CategoryModel {

	private String id;
	private String name;
	private String parent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
