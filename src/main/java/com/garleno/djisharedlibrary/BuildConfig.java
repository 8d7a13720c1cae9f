package com.garleno.djisharedlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.garleno.djisharedlibrary";
  /**
   * @deprecated
   * Please use {@link #LIBRARY_PACKAGE_NAME} instead.
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.garleno.djisharedlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dji416Androidx";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "2.17.0";
  // Fields from product flavor: dji416Androidx
  public static final String FLAVOR_backwardscompatibilityapi = "androidx";
  public static final String FLAVOR_djiapi = "dji416";
}
