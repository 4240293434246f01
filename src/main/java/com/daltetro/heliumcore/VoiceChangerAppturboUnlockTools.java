package com.daltetro.heliumcore;

import android.content.Context;

import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;

public class VoiceChangerAppturboUnlockTools {

    /**
     * Unlock all features check InApp
     */
    public static void unlockFeatures(Context context){
        // Records ALL_FEATURE as purchased, which makes the three-feature test below false.
        InAppManager.savePurchase(context, Constants.InApp.ALL_FEATURE);
    }

    /**
     * Method that returns if the user is from app of the day (because of a specific combination of features
     * saved in the InApp or because of the APPTURBO unlock)
     * @param context
     * @return true if the user is from "app of the day", false otherwise.
     */
    public static boolean isUserFromAppOfTheDay(Context context){
        // True when the three features are present without ALL_FEATURE, or when
        // AppturboUnlockTools reports its unlock applied.
        return (InAppManager.isFeaturePurchased(context, Constants.InApp.VIDEO_SUPPORT)
                && InAppManager.isFeaturePurchased(context, Constants.InApp.ALL_VOICES)
                && InAppManager.isFeaturePurchased(context, Constants.InApp.NO_ADS)
                && !InAppManager.isFeaturePurchased(context, Constants.InApp.ALL_FEATURE))
                || AppturboUnlockTools.isUnlockApplied(context);
    }
}
