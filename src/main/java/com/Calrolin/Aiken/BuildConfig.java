package com.Calrolin.Aiken;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.Calrolin.Aiken";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2021052416;
  public static final String VERSION_NAME = "11.0.382";
}
