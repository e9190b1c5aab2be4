// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.aweme.authorize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.commonbase.RequestContext;
import com.bytedance.sdk.open.tt.h;

public class AuthImpl {
    private final String clientKey;

    public AuthImpl(String clientKey) {
        this.clientKey = clientKey;
    }

    /** Starts the Douyin app's authorization activity with the request; false when it can't be started. */
    public boolean authorizeNative(Activity activity, Authorization.Request req, RequestContext context) {
        if (context.remotePackageName == null || context.remoteRequestEntry == null) return false;
        Intent intent = new Intent(h.ACTION_AUTHORIZE)
            .setClassName(context.remotePackageName, context.remoteRequestEntry)
            .putExtra(Authorization.EXTRA_CLIENT_KEY, req.clientKey != null ? req.clientKey : clientKey)
            .putExtra(Authorization.EXTRA_SCOPE, req.scope)
            .putExtra(Authorization.EXTRA_STATE, req.state)
            .putExtra(Authorization.EXTRA_CALLER_PACKAGE, activity.getPackageName())
            .putExtra(Authorization.EXTRA_CALLER_ENTRY, context.callerLocalEntry);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
