/*
 * Uploads one local file as a multipart POST on a new thread and hands the reply text to a
 * Handler. getInstance only stores the address, file path, form file name, handler and message
 * code; uploadFile writes one part named file plus the closing boundary, reads the whole reply as
 * UTF-8 and posts it as the message object. The handler gets it on its own looper, so callers read
 * the result there, not from uploadFile.
 */
package com.solrinor.creditserviceandroid.util;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImgUploadUtil {
    /**
     * The Content-Type header and the part delimiters must use this same string, which the body
     * prefixes with two dashes.
     */
    private static final String BOUNDARY = "----ImgUploadBoundary";
    private final String url;
    private final String filePath;
    private final String fileName;
    private final Handler handler;
    private final int what;

    private ImgUploadUtil(String url, String filePath, String fileName, Handler handler, int what) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.handler = handler;
        this.what = what;
    }

    public static ImgUploadUtil getInstance(String url, Context context, String filePath,
                                            String fileName, Handler handler, int what) {
        return new ImgUploadUtil(url, filePath, fileName, handler, what);
    }

    //后台以multipart上传图片，服务器的回复（失败时为空串）以消息what交给handler
    public void uploadFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // 5 s to connect and 5 s per read; a timeout lands in the catch below, so the
                    // handler still gets a message.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    try (OutputStream os = conn.getOutputStream();
                         InputStream file = new FileInputStream(filePath)) {
                        os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        copy(file, os);
                        os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                    }
                    try (InputStream is = conn.getInputStream()) {
                        ByteArrayOutputStream answer = new ByteArrayOutputStream();
                        copy(is, answer);
                        result = answer.toString("UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after success or any exception, so each call posts exactly one message with
                // the reply or the empty string.
                handler.obtainMessage(what, result).sendToTarget();
            }
        }).start();
    }

    /**
     * Copies until end of stream in 8 KB chunks; neither stream is closed here, the callers' try
     * blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
