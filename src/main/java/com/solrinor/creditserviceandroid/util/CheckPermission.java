/*
 * Checks runtime permissions against the application context and records which ones are denied.
 * permissionSet rebuilds the list of missing permissions on every call, and getLackPermissions
 * returns that list. The list must therefore be read after a check, and before any check it is
 * null.
 */
package com.solrinor.creditserviceandroid.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class CheckPermission {
    private final Context context;
    private ArrayList<String> lackPermissions;

    public CheckPermission(Context context) {
        // Keeps the application context rather than the one passed in, so the checker holds no
        // reference to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns true only when none of the given permissions is denied; called with no arguments it
     * returns true and leaves an empty list.
     */
    public boolean permissionSet(String... permissions) {
        boolean isSetOver = true;
        /**
         * 判断是否缺少权限
         */
        lackPermissions=new ArrayList<>();
        for (String permission : permissions) {
            if (isLackPermission(permission)) {
                lackPermissions.add(permission);
                isSetOver=false;
            }
        }
        return  isSetOver;
    }

    private boolean isLackPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Checks two storage permissions and CALL_PHONE, and refreshes the lack list as a side effect.
     */
    public boolean CheckAppAllPermission(){
        return   permissionSet(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE);
    }

    /**
     * Returns the list built by the most recent check, not a copy.
     */
    public ArrayList<String> getLackPermissions() {
        return lackPermissions;
    }
}
