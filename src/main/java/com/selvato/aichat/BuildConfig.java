package com.selvato.aichat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.selvato.aichat";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.7";
  public static final boolean ADS = false;
}
