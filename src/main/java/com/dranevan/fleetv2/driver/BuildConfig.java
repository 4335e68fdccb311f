package com.dranevan.fleetv2.driver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.dranevan.fleetv2.driver";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0.1";
  public static final String DRIVER_APP_URL = "https://app.driver-portal.example/driver";
}
