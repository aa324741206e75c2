package com.pelberio.mika;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kelvinai.kira";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 312;
  public static final String VERSION_NAME = "3.2.8";
  // Fields from build type: release
  public static final String GIT_HASH = "b9192e0";
  public static final boolean BETA = false;
}
