/*
 * Application subclass holding one shared, mutable map of open activities by name; the getter
 * returns the live map, so any screen can register itself.
 */
package com.solrinor.creditserviceandroid.app;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {
    //打开的页面，退出时逐个关闭
    private final Map<String, Activity> activityMap = new HashMap<>();

    public Map<String, Activity> getActivityMap() {
        return activityMap;
    }
}
