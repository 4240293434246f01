// Stand-in for the Unity Ads SDK (old com.unity3d.ads.android API), which is not served.
// No ad network is reachable here: no video is ever fetched, so none is ever ready to show.
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {
    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
    }

    public static void setListener(IUnityAdsListener listener) {
    }

    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public static boolean canShowAds() {
        return false;
    }

    /** @return whether a video was shown: never, as none is ever fetched */
    public static boolean show() {
        return false;
    }
}
