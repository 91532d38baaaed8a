/*
 * Holds fixed build constants for a release build: debug off, the application id, the build type
 * and the version code and name.
 */
package com.rennovan.phonecleaner;

/**
 * Build configuration values.
 */
public final class AppConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.rennovan.phonecleaner";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 28;

    public static final String VERSION_NAME = "1.1.26";
}
