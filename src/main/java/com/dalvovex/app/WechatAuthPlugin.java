/*
 * Exposes a login method that asks the installed client through IWXAPI for an authorization code
 * and keeps the JavaScript call open until the reply arrives. login checks the configured app id
 * and that the client is installed, then stores the call in the static pendingCall and sends a
 * SendAuth request. The static handleWxResponse later takes that call and resolves it with code
 * and state, or rejects it with the response's error code. Both methods share only pendingCall, so
 * at most one login waits at a time and a newer login rejects the older one.
 */
package com.dalvovex.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatAuth")
public class WechatAuthPlugin extends Plugin {

  private static final String TAG = "WechatAuthPlugin";

  /**
   * Static because the static handleWxResponse, called from WXEntryActivity, must reach the
   * pending call without a plugin instance.
   */
  private static volatile PluginCall pendingCall = null;

  @PluginMethod
  public void login(PluginCall call) {
    String appId = BuildConfig.WECHAT_APP_ID;

    // A null, empty or blank app id rejects before any SDK object is created.
    if (appId == null || appId.trim().isEmpty()) {
      call.reject("WECHAT_APP_ID 未配置", "wechat_app_id_missing");
      return;
    }

    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, false);
    api.registerApp(appId);
    if (!api.isWXAppInstalled()) {
      call.reject("未安装微信，请安装微信客户端", "wechat_not_installed");
      return;
    }

    // 旧的 pendingCall 作废
    if (pendingCall != null) {
      // Keep-alive is dropped before the reject so the bridge does not keep the replaced call
      // saved; anything the old call throws is ignored so it cannot stop the new login.
      try {
        pendingCall.setKeepAlive(false);
        pendingCall.reject("上一次微信登录已被新请求取代", "wechat_cancelled");
      } catch (Throwable ignored) {
      }
    }

    // Keep-alive holds the call open until WXEntryActivity hands the response to handleWxResponse.
    call.setKeepAlive(true);
    // This is set before sendReq, so a response delivered as soon as the request goes out still
    // finds the call.
    pendingCall = call;

    SendAuth.Req req = new SendAuth.Req();
    String scope = call.getString("scope", "snsapi_userinfo");
    // A missing or blank scope falls back to snsapi_userinfo, and a given one is trimmed, so "
    // snsapi_base " is sent as snsapi_base.
    req.scope = (scope == null || scope.trim().isEmpty()) ? "snsapi_userinfo" : scope.trim();
    String state = call.getString("state", "");
    // Without a state, one is built from the emo- prefix and the current time in milliseconds; the
    // response carries it back, so the caller can match it.
    req.state = (state == null || state.trim().isEmpty()) ? "emo-" + System.currentTimeMillis() : state.trim();

    try {
      // On true the call stays pending for handleWxResponse; on false or a throw, pendingCall and
      // keep-alive are cleared so the call is rejected once and not left saved.
      if (api.sendReq(req)) return;
      pendingCall = null;
      call.setKeepAlive(false);
      call.reject("拉起微信授权失败", "wechat_send_failed");
    } catch (Throwable t) {
      Log.w(TAG, "sendReq failed", t);
      pendingCall = null;
      call.setKeepAlive(false);
      call.reject("拉起微信失败", "wechat_send_failed", t instanceof Exception ? (Exception) t : new Exception(t));
    }
  }

  /**
   * 微信回调结果回传时调用，resolve 或 reject 挂起的登录请求。
   */
  public static void handleWxResponse(BaseResp resp) {
    // Taking and clearing pendingCall first means a repeated response finds nothing and each login
    // settles at most once.
    PluginCall call = pendingCall;
    pendingCall = null;
    if (call == null || resp == null) return;
    try {
      // Success needs both ERR_OK and a SendAuth.Resp; anything else rejects with wechat_error_
      // plus errCode, for example wechat_error_-2, and errStr or a default message.
      if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        JSObject ret = new JSObject();
        // A null code or state becomes an empty string, so the result always has both keys.
        ret.put("code", auth.code == null ? "" : auth.code);
        ret.put("state", auth.state == null ? "" : auth.state);
        call.resolve(ret);
      } else {
        String msg = (resp.errStr == null || resp.errStr.isEmpty()) ? "微信登录失败" : resp.errStr;
        call.reject(msg, "wechat_error_" + resp.errCode);
      }
    } finally {
      // This runs in finally, so keep-alive ends even if resolve or reject throws and the bridge
      // can drop the saved call.
      try {
        call.setKeepAlive(false);
      } catch (Throwable ignored) {
      }
    }
  }
}
