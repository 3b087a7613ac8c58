/*
 * Reports whether an app with a given package name is installed. It asks the package manager for
 * the app's application info and treats NameNotFoundException as absent. A null or empty name
 * returns false without any lookup. The class also holds two package-name constants.
 */
package com.norrerix.child_watch.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class IntentUtil {
    public static final String TMALL_PACKAGE_NAME = "com.tmall.wireless";
    public static final String TAOBAO_PACKAGE_NAME = "com.taobao.taobao";


    /**
     * 判断应用是否安装
     *
     * @param context
     * @param packagename
     * @return
     */
    public static boolean isAppExist(Context context, String packagename) {
        boolean result = false;
        if (packagename != null && !"".equals(packagename)) {
            try {
                // Only the absence of an exception matters here; the returned info is discarded.
                context.getPackageManager().getApplicationInfo(packagename,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return result;
    }
}
