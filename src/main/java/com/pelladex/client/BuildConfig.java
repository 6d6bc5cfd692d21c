package com.pelladex.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.ima.sharev4";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "branding";
  public static final int VERSION_CODE = 100002110;
  public static final String VERSION_NAME = "4.7.1";
  // Fields from build type: release
  public static final long BUILD_TIME = 1531735559829L;
  // Fields from product flavor: branding
  public static final boolean BRANDED = true;
  public static final String BRANDING_ID = "YOUR_BRANDING_ID";
  public static final boolean OAUTH_ENABLED = false;
}
