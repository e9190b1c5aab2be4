/*
 * Starts a Douyin OpenSDK authorization from the JS "login" call and keeps that call open until
 * the result comes back through the static handleDouyinResponse. SDK configuration happens once
 * per process behind a double-checked flag, attempted on load and again before each login. At most
 * one login is pending at a time: a new login rejects the previous call, and the shared static
 * pendingCall is cleared whenever a call is settled. Launching looks for a usable native target
 * and then requests native authorization, retrying once on the main thread after a delay if no
 * target is found, the launch returns false or it throws.
 */
package com.dalvovex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.open.aweme.CommonConstants;
import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl;
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl;
import com.bytedance.sdk.open.aweme.authorize.AuthImpl;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.commonbase.RequestContext;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.tt.h;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

@CapacitorPlugin(name = "DouyinAuth")
public class DouyinAuthPlugin extends Plugin {

  private static final String TAG = "DouyinAuthPlugin";
  /**
   * With 2, attempt 1 may schedule attempt 2, and attempt 2 rejects instead of retrying, so there
   * is at most one retry.
   */
  private static final int NATIVE_AUTHORIZE_MAX_ATTEMPTS = 2;
  private static final int NATIVE_AUTHORIZE_RETRY_DELAY_MS = 450;

  /**
   * Static and volatile so the flag and the pending call are shared by all plugin instances and
   * visible across threads, including the static response callback.
   */
  private static volatile boolean initialized = false;
  /**
   * The one login call awaiting a result; retries compare against it to detect that their call was
   * superseded or already settled.
   */
  private static volatile PluginCall pendingCall = null;

  @Override
  public void load() {
    super.load();
    ensureInitialized();
  }

  @PluginMethod
  public void login(PluginCall call) {
    String clientKey = BuildConfig.DOUYIN_CLIENT_KEY;

    // A null, empty or whitespace-only key rejects before any SDK work.
    if (clientKey == null || clientKey.trim().isEmpty()) {
      call.reject("DOUYIN_CLIENT_KEY 未配置", "douyin_client_key_missing");
      return;
    }

    // Repeated here because a failed init leaves initialized false, so each login tries again.
    ensureInitialized();

    Activity activity = getActivity();
    if (activity == null) {
      call.reject("当前页面不可用，请稍后重试", "douyin_activity_missing");
      return;
    }

    // 旧的 pendingCall 作废
    if (pendingCall != null) {
      try {
        // Errors while settling the old call are swallowed so the new login still proceeds.
        pendingCall.setKeepAlive(false);
        pendingCall.reject("上一次抖音登录已被新请求取代", "douyin_cancelled");
      } catch (Throwable ignored) {
      }
    }

    // Keep-alive holds the call open after login returns, since the result arrives later through
    // handleDouyinResponse.
    call.setKeepAlive(true);
    pendingCall = call;

    Authorization.Request req = new Authorization.Request();
    String scope = call.getString("scope", "user_info");
    // Missing or blank scope falls back to "user_info"; otherwise surrounding spaces are trimmed,
    // e.g. " user_info " becomes "user_info".
    req.scope = (scope == null || scope.trim().isEmpty()) ? "user_info" : scope.trim();
    // handleDouyinResponse passes resp.state back to JS unchanged and does not compare it with
    // this value.
    req.state = "emo-" + System.currentTimeMillis();
    req.clientKey = clientKey;

    try {
      if (DouYinOpenApiFactory.create(activity) == null) {
        pendingCall = null;
        call.setKeepAlive(false);
        call.reject("抖音 OpenSDK 初始化失败", "douyin_sdk_unavailable");
        return;
      }

      // Attempt 1 runs synchronously; later attempts run through scheduleNativeAuthorizeRetry.
      startNativeAuthorizeWithRetry(activity, req, clientKey, call, 1);
    } catch (Throwable t) {
      Log.w(TAG, "authorize failed", t);
      pendingCall = null;
      call.setKeepAlive(false);
      // reject takes an Exception, so a non-Exception Throwable is wrapped.
      call.reject("拉起抖音失败，请确认已安装最新版抖音", "douyin_send_failed", t instanceof Exception ? (Exception) t : new Exception(t));
    }
  }

  /**
   * Every branch either returns after a successful launch, schedules attempt + 1 while attempt is
   * below the maximum, or clears pendingCall, drops keep-alive and rejects.
   */
  private void startNativeAuthorizeWithRetry(
    final Activity activity,
    final Authorization.Request req,
    final String clientKey,
    final PluginCall call,
    final int attempt
  ) {
    try {
      NativeAuthTarget target = findNativeAuthTarget(activity);
      if (target == null) {
        if (attempt < NATIVE_AUTHORIZE_MAX_ATTEMPTS) {
          Log.w(TAG, "native auth target unavailable on attempt " + attempt + ", retrying");
          scheduleNativeAuthorizeRetry(activity, req, clientKey, call, attempt + 1);
          return;
        }
        pendingCall = null;
        call.setKeepAlive(false);
        call.reject("未安装抖音或当前抖音版本不支持授权，请安装/升级抖音客户端", "douyin_not_available");
        return;
      }

      // True means the launch was handed off; the call stays pending until handleDouyinResponse
      // runs.
      boolean ok = authorizeNativeOnly(activity, req, clientKey, target);
      if (ok) return;

      if (attempt < NATIVE_AUTHORIZE_MAX_ATTEMPTS) {
        Log.w(TAG, "authorizeNative returned false on attempt " + attempt + ", retrying once");
        scheduleNativeAuthorizeRetry(activity, req, clientKey, call, attempt + 1);
        return;
      }

      pendingCall = null;
      call.setKeepAlive(false);
      call.reject("拉起抖音授权失败，请确认抖音已安装且开放平台包名/签名配置正确", "douyin_send_failed");
    } catch (Throwable t) {
      Log.w(TAG, "native authorize attempt failed", t);
      if (attempt < NATIVE_AUTHORIZE_MAX_ATTEMPTS) {
        scheduleNativeAuthorizeRetry(activity, req, clientKey, call, attempt + 1);
        return;
      }
      pendingCall = null;
      call.setKeepAlive(false);
      call.reject("拉起抖音失败，请确认已安装最新版抖音", "douyin_send_failed", t instanceof Exception ? (Exception) t : new Exception(t));
    }
  }

  private void scheduleNativeAuthorizeRetry(
    final Activity activity,
    final Authorization.Request req,
    final String clientKey,
    final PluginCall call,
    final int attempt
  ) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(() -> {
      // Skips the retry if a newer login replaced this call or a response already cleared it
      // during the delay.
      if (pendingCall != call) return;
      // Prefers the plugin's current activity, falling back to the one captured for the earlier
      // attempt.
      Activity currentActivity = getActivity() != null ? getActivity() : activity;
      if (currentActivity == null) {
        pendingCall = null;
        call.setKeepAlive(false);
        call.reject("当前页面不可用，请稍后重试", "douyin_activity_missing");
        return;
      }
      startNativeAuthorizeWithRetry(currentActivity, req, clientKey, call, attempt);
    }, NATIVE_AUTHORIZE_RETRY_DELAY_MS);
  }

  /**
   * Returns the first listed target whose two checks, stored as installed and supportAuth, are
   * both true; a check that throws counts as false, and a null list, no match or any other error
   * gives null.
   */
  private NativeAuthTarget findNativeAuthTarget(Activity activity) {
    try {
      ArrayList<h> targets = h.a(activity, CommonConstants.InvokeStrategy.DOUYIN_ONLY);
      if (targets == null) return null;
      for (h target : targets) {
        if (target == null) continue;
        boolean installed = false;
        boolean supportAuth = false;
        try {
          installed = target.d();
        } catch (Throwable ignored) {
        }
        try {
          supportAuth = target.a(1, 1);
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "native auth target check host=" + safe(target.c()) + " pkg=" + safe(target.a()) + " installed=" + installed + " supportAuth=" + supportAuth + " entry=" + safe(target.c(1)));
        if (installed && supportAuth) {
          return new NativeAuthTarget(target.a(), target.c(1));
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, "find native auth target failed", t);
    }
    return null;
  }

  /**
   * The request context is pointed at the chosen target's package and request entry, and
   * authorizeNative's boolean becomes the launch result.
   */
  private boolean authorizeNativeOnly(Activity activity, Authorization.Request req, String clientKey, NativeAuthTarget target) {
    RequestContext context = new RequestContext(
      clientKey,
      "opensdk-china-external",
      "0.2.0.9",
      "douyinapi.DouYinEntryActivity"
    );
    context.remotePackageName = target.packageName;
    context.remoteRequestEntry = target.requestEntry;

    AuthImpl authImpl = new AuthImpl(clientKey);
    return authImpl.authorizeNative(activity, req, context);
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  /**
   * Carries the package name and request entry of the target chosen by findNativeAuthTarget.
   */
  private static final class NativeAuthTarget {
    final String packageName;
    final String requestEntry;

    NativeAuthTarget(String packageName, String requestEntry) {
      this.packageName = packageName;
      this.requestEntry = requestEntry;
    }
  }

  private void ensureInitialized() {
    // The unsynchronized read skips the lock once set; the second check inside the lock stops two
    // threads from both building the config.
    if (initialized) return;
    synchronized (DouyinAuthPlugin.class) {
      if (initialized) return;
      try {
        Context app = getContext().getApplicationContext();
        DouYinOpenSDKConfig config = new DouYinOpenSDKConfig.Builder()
          .context(app)
          .clientKey(BuildConfig.DOUYIN_CLIENT_KEY)
          .networkService(new OpenNetworkOkHttpServiceImpl())
          .imageService(new PicassoOpenImageServiceImpl())
          .autoStartTracker(false)
          .build();
        DouYinOpenApiFactory.initConfig(config);
        initialized = true;
      } catch (Throwable t) {
        // On failure the flag stays false, so the next load or login retries.
        Log.w(TAG, "init Douyin OpenSDK failed", t);
      }
    }
  }

  /**
   * 抖音授权结果回传时调用，resolve 或 reject 挂起的登录请求。
   */
  public static void handleDouyinResponse(Authorization.Response resp) {
    // Taking and clearing the slot first means one response settles at most one call and makes
    // pending retries stop; a null response only clears the slot.
    PluginCall call = pendingCall;
    pendingCall = null;
    if (call == null || resp == null) return;
    try {
      if (resp.isSuccess()) {
        JSObject ret = new JSObject();
        // Missing values go to JS as empty strings.
        ret.put("code", resp.authCode == null ? "" : resp.authCode);
        ret.put("state", resp.state == null ? "" : resp.state);
        ret.put("grantedPermissions",
          resp.grantedPermissions == null ? "" : resp.grantedPermissions);
        call.resolve(ret);
      } else {
        String msg = (resp.errorMsg == null || resp.errorMsg.isEmpty())
          ? "抖音登录失败"
          : resp.errorMsg;
        // The code carries the SDK error number, e.g. errorCode -2 gives "douyin_error_-2".
        call.reject(msg, "douyin_error_" + resp.errorCode);
      }
    } finally {
      try {
        // Runs even if resolve or reject throws, so keep-alive is always released for a settled
        // call.
        call.setKeepAlive(false);
      } catch (Throwable ignored) {
      }
    }
  }
}
