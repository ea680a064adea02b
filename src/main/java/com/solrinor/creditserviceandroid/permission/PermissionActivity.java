/*
 * Asks the system for the runtime permissions named in its launch intent and closes once the user
 * answers; callers start it through the static helper, which packs the names into an extra.
 */
package com.solrinor.creditserviceandroid.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Code 0 is internal to this screen; the caller's own request code only comes back with
        // the activity result.
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
    }

    //无论是否授予都结束，结果不带数据
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
