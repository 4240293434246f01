// Stand-in for the listener of the Unity Ads SDK (old com.unity3d.ads.android API), which is not served.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onHide();

    void onShow();

    void onVideoStarted();

    void onVideoCompleted(String itemPlacementId, boolean skipped);

    void onFetchCompleted();

    void onFetchFailed();
}
