package com.dalvovex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvovex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String WEIBO_CLIENT_ID = "YOUR_WEIBO_CLIENT_ID";
  public static final String WEIBO_REDIRECT_URI = "https://app.example/api/auth/weibo/callback";
  public static final String WEIBO_SCOPE = "email";
  public static final String DOUYIN_CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY";
}
