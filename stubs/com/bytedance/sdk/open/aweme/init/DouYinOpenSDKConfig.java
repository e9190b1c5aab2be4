// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl;
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl;

/**
 * Holds SDK settings in public fields; the Builder setters write into one instance, which build
 * returns itself, so later setter calls still change it.
 */
public class DouYinOpenSDKConfig {
    public Context context;
    public String clientKey;
    public OpenNetworkOkHttpServiceImpl networkService;
    public PicassoOpenImageServiceImpl imageService;
    public boolean autoStartTracker;

    public static class Builder {
        private final DouYinOpenSDKConfig built = new DouYinOpenSDKConfig();

        public Builder context(Context value) {
            built.context = value;
            return this;
        }

        public Builder clientKey(String value) {
            built.clientKey = value;
            return this;
        }

        public Builder networkService(OpenNetworkOkHttpServiceImpl value) {
            built.networkService = value;
            return this;
        }

        public Builder imageService(PicassoOpenImageServiceImpl value) {
            built.imageService = value;
            return this;
        }

        public Builder autoStartTracker(boolean value) {
            built.autoStartTracker = value;
            return this;
        }

        public DouYinOpenSDKConfig build() {
            return built;
        }
    }
}
