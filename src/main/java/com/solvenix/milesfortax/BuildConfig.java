package com.solvenix.milesfortax;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvenix.milesfortax";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "buildDate_20210322_100650";
  public static final int VERSION_CODE = 245;
}
