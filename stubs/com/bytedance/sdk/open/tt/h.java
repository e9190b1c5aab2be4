// Stand-in for the Douyin OpenSDK (a sign-in service, not served by any registry): only the members the app calls.
package com.bytedance.sdk.open.tt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.bytedance.sdk.open.aweme.CommonConstants;

import java.util.ArrayList;
import java.util.List;

/** One Douyin app that may take an authorization request. */
public class h {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String DOUYIN_HOST = "douyin";
    /** The action the Douyin app's authorization activity answers. */
    public static final String ACTION_AUTHORIZE = "com.bytedance.sdk.open.douyin.AUTHORIZE";

    private final Context context;
    private final String packageName;

    private h(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public static ArrayList<h> a(Context context, CommonConstants.InvokeStrategy strategy) {
        ArrayList<h> targets = new ArrayList<>();
        targets.add(new h(context, DOUYIN_PACKAGE));
        return targets;
    }

    /** Whether the package is installed. */
    public boolean d() {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the package has an activity that answers the authorization intent. */
    public boolean a(int type, int minVersion) {
        return c(1) != null;
    }

    public String a() {
        return packageName;
    }

    public String c() {
        return DOUYIN_HOST;
    }

    /** The class name of the package's authorization activity, or null. */
    public String c(int type) {
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(packageName);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        return found == null || found.isEmpty() ? null : found.get(0).activityInfo.name;
    }
}
