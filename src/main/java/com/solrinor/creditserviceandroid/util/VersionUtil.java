/*
 * Self-update helpers: read the installed version code, download a package file while reporting
 * progress to a Handler, and hand the file to the system installer. downloadTheFile does network
 * I/O and blocks, so it must be called off the main thread; its File result is what openFile
 * takes.
 */
package com.solrinor.creditserviceandroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionUtil {

    //清单中的versionCode
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    //下载安装包，进度以消息2000发出（arg1为百分比，arg2为100），失败返回null
    public static File downloadTheFile(String url, Handler handler, Context context) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // -1 when the server sends no length; then no progress messages are sent at all.
            long total = conn.getContentLength();
            File file = new File(Environment.getExternalStorageDirectory(),
                    Uri.parse(url).getLastPathSegment());
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // E.g. 5,500,000 of 22,000,000 bytes gives 5,500,000*100/22,000,000 = 25;
                        // long math keeps done*100 from overflowing an int.
                        handler.obtainMessage(2000, (int) (done * 100 / total), 100).sendToTarget();
                    }
                }
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //打开系统安装界面
    public static void openFile(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
