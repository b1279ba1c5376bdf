package com.solbevia.ektp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String LIBRARY_PACKAGE_NAME = "com.idpay.ektpsdkz90";
	public final static String BUILD_TYPE = "release";
}
