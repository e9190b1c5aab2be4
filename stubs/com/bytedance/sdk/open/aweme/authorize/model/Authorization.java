// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {
    /** Extras of the request intent sent to the Douyin app and of its reply. */
    public static final String EXTRA_CLIENT_KEY = "douyin.client_key";
    public static final String EXTRA_SCOPE = "douyin.scope";
    public static final String EXTRA_STATE = "douyin.state";
    public static final String EXTRA_CALLER_PACKAGE = "douyin.caller_package";
    public static final String EXTRA_CALLER_ENTRY = "douyin.caller_entry";
    public static final String EXTRA_ERROR_CODE = "douyin.error_code";
    public static final String EXTRA_ERROR_MSG = "douyin.error_msg";
    public static final String EXTRA_AUTH_CODE = "douyin.auth_code";
    public static final String EXTRA_GRANTED_PERMISSIONS = "douyin.granted_permissions";

    public static class Request extends BaseReq {
        public String scope;
        public String state;
        public String clientKey;
    }

    public static class Response extends BaseResp {
        public String authCode;
        public String state;
        public String grantedPermissions;
    }
}
