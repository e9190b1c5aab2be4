/*
 * Creates the WeChat API with the build's app ID, hands each incoming intent to it, and forwards
 * every response to WechatAuthPlugin before closing.
 */
package com.dalvovex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvovex.app.BuildConfig;
import com.dalvovex.app.WechatAuthPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调入口。
 *
 * 接收微信 Intent，并把回调结果交给 WechatAuthPlugin 处理。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If creation or handling throws, the screen closes and wxApi may stay null.
            wxApi = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false);
            // handleIntent 会在需要时回调 onResp/onReq
            wxApi.handleIntent(getIntent(), this);
        } catch (Throwable t) {
            // 出错时直接关闭页面，避免崩溃
            Log.w(TAG, "handleIntent failed", t);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        try {
            // Recreated here when onCreate failed before assigning wxApi.
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false);
            }
            wxApi.handleIntent(intent, this);
        } catch (Throwable t) {
            Log.w(TAG, "handleIntent (onNewIntent) failed", t);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Every response type goes to the plugin unfiltered; finish() in finally closes the screen
        // even if the handler throws.
        try {
            WechatAuthPlugin.handleWxResponse(baseResp);
        } finally {
            finish();
        }
    }
}
