package com.dratavel.babiandroid;

public final class BuildConfig {
	public final static boolean	DEBUG	= true;
}
