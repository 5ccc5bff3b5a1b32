package com.cyvilix.v3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvilix.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30022;
  public static final String VERSION_NAME = "3.0.22";
  public static final String DEFAULT_DNS = "http://dns.example";
  public static final String SWARMCLOUD_TOKEN = "YOUR_SWARMCLOUD_TOKEN";
  public static final String UPDATE_CHANNEL = "production";
  public static final String UPDATE_API_URL = "https://updates.example/api/client/updates";
}
