/*
 * lacksPermissions returns true at the first permission not granted to the context, and false when
 * all are granted or the array is empty.
 */
package com.mivivex.ble_plugin.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class CheckPermissionUtils {
    //是否有未授权的权限
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
