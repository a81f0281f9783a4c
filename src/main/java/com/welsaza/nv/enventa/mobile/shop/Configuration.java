package com.welsaza.nv.enventa.mobile.shop;

import java.nio.charset.Charset;

/**
 * Default values for an enventa environment.
 */
public interface Configuration {

	/**
	 * Default credentials used for the guest user.
	 */
	public static final String DEFAULT_USER_NAME = "gast";
	public static final String DEFAULT_USER_PASS = "gast";
	public static final String MIDDLEWARE_VERSION = "v1";

	/**
	 * The charset used by the application (UTF-8).
	 */
	public static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * The number of threads used for loading articles.
	 */
	public static final int ARTICLE_LOADER_THREADS = 5;
}
