package com.sytevia.Heroes2;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
