package com.elmeren.generator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welravel.yxm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE_URL = "https://www.api.example";
  public static final String FEEDBACK_BASE_URL = "https://www.api.example/v1";
  public static final String DISTRIBUTION_CHANNEL = "baidu";
}
