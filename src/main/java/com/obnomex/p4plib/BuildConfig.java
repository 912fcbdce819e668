package com.obnomex.p4plib;

import com.obnomex.p4p.C;

public final class BuildConfig {
	public static final C.HOCKEY_APPID HOCKEY = C.HOCKEY_APPID.LIVE;
	public static final boolean DEBUG = false;
	
	public static final boolean STAGING = false;
	public static final int AppBuildType = 0;
	public static final String LIBRARY_PACKAGE_NAME = "com.obnomex.p4plib";
	public static final String BUILD_TYPE = "release";
}
