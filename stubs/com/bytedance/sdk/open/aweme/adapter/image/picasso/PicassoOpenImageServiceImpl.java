// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.aweme.adapter.image.picasso;

/** The image service the SDK config is given; the stand-in loads no images. */
public class PicassoOpenImageServiceImpl {
}
