/*
 * Overrides two boolean hooks of the base application so that both always return true.
 */
package com.daltetro.heliumvoicechanger;

public class AmazonApplication extends HeliumVoiceChangerApplication {

    @Override
    public boolean purchaseAllFeaturesWithoutAds() {
        return true;
    }

    @Override
    public boolean hideInAppActivity(){
        return true;
    }
}
