// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static volatile DouYinOpenSDKConfig config;

    public static void initConfig(DouYinOpenSDKConfig sdkConfig) {
        config = sdkConfig;
    }

    /** The API reads the Douyin app's reply from the intent's extras; an intent without them is an error intent. */
    public static DouYinOpenApi create(Activity activity) {
        return (intent, handler) -> {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(Authorization.EXTRA_ERROR_CODE)) {
                handler.onErrorIntent(intent);
                return false;
            }
            Authorization.Response resp = new Authorization.Response();
            resp.errorCode = extras.getInt(Authorization.EXTRA_ERROR_CODE);
            resp.errorMsg = extras.getString(Authorization.EXTRA_ERROR_MSG);
            resp.authCode = extras.getString(Authorization.EXTRA_AUTH_CODE);
            resp.state = extras.getString(Authorization.EXTRA_STATE);
            resp.grantedPermissions = extras.getString(Authorization.EXTRA_GRANTED_PERMISSIONS);
            handler.onResp(resp);
            return true;
        };
    }
}
