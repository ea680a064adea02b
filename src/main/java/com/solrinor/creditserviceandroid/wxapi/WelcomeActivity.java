/*
 * First-run screen: its enter button stores isFirstIn=false in the default shared preferences and
 * closes, so later launches can skip it.
 */
package com.solrinor.creditserviceandroid.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.solrinor.creditserviceandroid.R;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.welcome_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes to disk in the background; the new value is visible in memory at
                // once.
                PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this)
                        .edit().putBoolean("isFirstIn", false).apply();
                finish();
            }
        });
    }
}
