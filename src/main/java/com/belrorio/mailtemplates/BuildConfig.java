package com.belrorio.mailtemplates;

/**
 * Automatic build configuration.
 * Actual configuration settings.
 */
public final class BuildConfig {
	
	/**
	 * Actual version.
	 */
	public static final int    VERSION_CODE      = 27;
	/**
	 * Actual version name.
	 */
    public static final String VERSION_NAME      = "3.3";
    /**
     * Package name.
     */
    public static final String APPLICATION_ID = "com.belrorio.mailtemplates";
    /**
     * Build type.
     */
    public static final String BUILD_TYPE = "release";
    /**
     * Debug build flag.
     */
    public static final boolean DEBUG = false;
}
