package com.zallanex.flyingpuzzle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.zallanex.flyingpuzzle";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.17";
}
