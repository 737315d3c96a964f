package ua.com.telvolio.gscafe;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ua.com.telvolio.gscafe";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1099002;
    public static final String VERSION_NAME = "1.99.2";
}
