package com.sytevia.HeroesDev;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
