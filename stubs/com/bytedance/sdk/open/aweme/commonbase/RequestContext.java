// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.aweme.commonbase;

public class RequestContext {
    public final String clientKey;
    public final String sdkName;
    public final String sdkVersion;
    public final String callerLocalEntry;
    public String remotePackageName;
    public String remoteRequestEntry;

    public RequestContext(String clientKey, String sdkName, String sdkVersion, String callerLocalEntry) {
        this.clientKey = clientKey;
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.callerLocalEntry = callerLocalEntry;
    }
}
