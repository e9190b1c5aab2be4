/*
 * Receives Douyin Open SDK callback intents, hands each to the SDK for parsing, forwards
 * authorization responses to DouyinAuthPlugin and then closes itself. Requests, error intents,
 * responses and a missing or failing SDK object all end in finish().
 */
package com.dalvovex.app.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.dalvovex.app.DouyinAuthPlugin;

public class DouYinEntryActivity extends Activity implements IApiEventHandler {
    private static final String TAG = "DouYinEntryActivity";
    private DouYinOpenApi douyinApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    /**
     * A fresh API object is created for each intent, so a relaunch through onNewIntent is handled
     * the same way as the first launch.
     */
    private void handle(Intent intent) {
        try {
            douyinApi = DouYinOpenApiFactory.create(this);
            if (douyinApi != null) {
                douyinApi.handleIntent(intent, this);
                return;
            }
            Log.w(TAG, "DouYinOpenApiFactory.create returned null");
            finish();
        } catch (Throwable t) {
            Log.w(TAG, "handleIntent failed", t);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 请求直接忽略
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of other types are dropped; finish() sits in finally so the screen closes even
        // if the plugin throws.
        try {
            if (resp instanceof Authorization.Response) {
                DouyinAuthPlugin.handleDouyinResponse((Authorization.Response) resp);
            }
        } finally {
            finish();
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        // The SDK could not parse the intent, so there is nothing to forward.
        finish();
    }
}
