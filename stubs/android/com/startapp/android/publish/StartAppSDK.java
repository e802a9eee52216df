// Stand-in for the StartApp ad SDK: shows no ad.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }

    public static void enableReturnAds(boolean enabled) {
    }
}
