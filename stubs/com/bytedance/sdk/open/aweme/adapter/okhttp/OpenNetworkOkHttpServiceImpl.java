// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.aweme.adapter.okhttp;

/** The network service the SDK config is given; the stand-in makes no requests. */
public class OpenNetworkOkHttpServiceImpl {
}
