// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.aweme;

public class CommonConstants {
    public enum InvokeStrategy { DOUYIN_ONLY }
}
