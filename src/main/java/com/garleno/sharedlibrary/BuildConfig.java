package com.garleno.sharedlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.garleno.sharedlibrary";
  /**
   * @deprecated
   * Please use {@link #LIBRARY_PACKAGE_NAME} instead.
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.garleno.sharedlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidx";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "2.17.0";
}
