package com.dalvovex.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131099708;
    public static int colorPrimary = 2131099709;
    public static int colorPrimaryDark = 2131099710;
    public static int ic_launcher_background = 2131099747;
    public static int splash_background = 2131099778;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230859;
    public static int ic_launcher_foreground = 2131230860;
    public static int splash = 2131230887;
    public static int splash_dark = 2131230888;
    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623966;
    public static int custom_url_scheme = 2131624037;
    public static int default_web_client_id = 2131624039;
    public static int douyin_client_key = 2131624040;
    public static int gcm_defaultSenderId = 2131624051;
    public static int google_api_key = 2131624055;
    public static int google_app_id = 2131624056;
    public static int google_crash_reporting_api_key = 2131624057;
    public static int google_storage_bucket = 2131624058;
    public static int package_name = 2131624063;
    public static int project_id = 2131624064;
    public static int title_activity_main = 2131624067;
    public static int wechat_app_id = 2131624069;
    public static int weibo_client_id = 2131624070;
    public static int weibo_redirect_uri = 2131624071;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    private style() {}
  }

  public static final class xml {
    public static int config = 2131820545;
    public static int file_paths = 2131820546;
    private xml() {}
  }
}
