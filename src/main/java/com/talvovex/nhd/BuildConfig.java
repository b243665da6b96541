package com.talvovex.nhd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvovex.farmer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 106;
  public static final String VERSION_NAME = "1.0.6";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String WECHAT_MINI_APP_ID = "YOUR_WECHAT_MINI_APP_ID";
  public static final String WECHAT_API_BASE = "http://203.0.113.10:8083";
}
