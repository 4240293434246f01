/*
 * Reports whether a package is installed by asking PackageManager for its info; any throwable,
 * such as NameNotFoundException, yields false.
 */
package com.daltetro.heliumcore.util;

import android.content.pm.PackageManager;

public class UserInfoHelper {

    public static boolean isAppInstalled(PackageManager packageManager, String packageName){
        boolean installed = false;
        try{
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        }catch(Throwable t){}
        return installed;
    }
}
