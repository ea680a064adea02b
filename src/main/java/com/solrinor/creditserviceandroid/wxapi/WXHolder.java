/*
 * Wraps a WeChat IWXAPI instance to share a web-page link with a thumbnail, either to a chat or to
 * the timeline. Each constructor creates the API for an app id, then unregisters and re-registers
 * it. Both share methods run an AsyncTask. onPreExecute shows a toast on the UI thread.
 * doInBackground loads the image from a resource id or a URL and shrinks it to at most 32 KB
 * through compressTo32KB. onPostExecute builds the message and sends it, using a null thumbnail if
 * loading or compression failed.
 */
package com.solrinor.creditserviceandroid.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

public class WXHolder {

    /**
     * Holds the Activity passed in, which is used for toasts, Glide loads and resource decoding,
     * and it lives as long as this holder.
     */
    private Context context;
    //appId
    public static final String AppId = "YOUR_WX_APP_ID";
    //IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    //微信支付请求
    private PayReq req;
    private StringBuffer sb;

    /**
     * Unregistering before registering binds the API to AppId afresh each time a holder is built.
     */
    public WXHolder(Activity context) {
        this.context = context;
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, AppId, true);
        //unregisterApp():先从微信注销该app
        api.unregisterApp();
        //registerApp(appId):将应用注册到微信
        api.registerApp(AppId);
    }

    /**
     * Does the same setup for a caller-supplied app id, while WXEntryActivity still creates its
     * API with the fixed AppId.
     */
    public WXHolder(Activity context, String appId) {
        this.context = context;
        this.api = WXAPIFactory.createWXAPI(context, appId, true);
        api.unregisterApp();
        api.registerApp(appId);
    }

    /*
    * 判断微信客户端是否安装
    * */
    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    //调用sendReq将第3方分享内容发送到微信
    //分享给好友
    public void sendToWXSceneSession(final String title, final Serializable imageUrl, final String shareUrl, final String content) {
        // Runs the image load off the UI thread, and thumbData lives in the task so the background
        // step can hand it to onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            private byte thumbData[];

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //加入提示语
                Toast.makeText(context, "正在打开分享", Toast.LENGTH_LONG).show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Bitmap bmp;
                    // A digit-only string such as "12345" is read as a resource id, and anything
                    // else, including a null imageUrl (which becomes "null"), is loaded as a URL
                    // string.
                    if (String.valueOf(imageUrl).matches("\\d+")) {
                        // A digit string beyond int range, such as "99999999999", throws here and
                        // falls to the catch, which leaves thumbData null.
                        int resId = Integer.valueOf(String.valueOf(imageUrl));
                        // Glide's get() blocks until the 300×300 bitmap is ready, which is allowed
                        // here only because this code runs on the background thread.
                        bmp = Glide.with(context).load(resId).asBitmap().fitCenter().into(300, 300).get();
                    } else {
                        bmp = Glide.with(context).load(String.valueOf(imageUrl)).asBitmap().fitCenter().into(300, 300).get();
                    }
                    thumbData = compressTo32KB(bmp);
                } catch (Exception e) {
                    // A load failure is only logged, and the share still goes ahead with no
                    // thumbnail.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after loading, and thumbData may still be null at this
                // point.
                try {
                    //WXWebpageObject描述的是一个网页类型的消息对象
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareUrl;
                    //WXMediaMessage代表发送出去的消息的主体信息，其中包括消息的标题，描述和缩略图等
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = content;
                    msg.thumbData = thumbData;
                    // 为区分不同的请求，构造一个唯一的标识值，用于回调
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds is a digit string that the client returns
                    // as the transaction in WXEntryActivity.onResp, so these shares never match
                    // "signShare" and always show a toast on success.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    //message为要发送的消息主体
                    req.message = msg;
                    //SendMessageToWX.Req.WXSceneSession  表示分享给朋友
                    //SendMessageToWX.Req.WXSceneTimeline 表示分享到朋友圈
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }


    /**
     * Minimum value of getWXAppSupportAPI() that isSupportTimeLine accepts.
     */
    private final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    //分享到朋友圈
    public void shareToTimeLine(final String title, final Serializable imageUrl, final String shareUrl) {
        // Follows the same flow as sendToWXSceneSession, but loads the image without Glide, takes
        // no content text and posts to the timeline.
        new AsyncTask<Void, Void, Void>() {
            private byte thumbData[];

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Toast.makeText(context, "正在打开分享", Toast.LENGTH_LONG).show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Bitmap bmp;
                    if (String.valueOf(imageUrl).matches("\\d+")) {
                        int resId = Integer.valueOf(String.valueOf(imageUrl));
                        // decodeResource is not fitted to 300×300, so compression works on the
                        // full decoded image.
                        bmp = BitmapFactory.decodeResource(context.getResources(), resId);
                    } else {
                        // A failure falls to the catch and the thumbnail stays null.
                        URLConnection connection = new URL(String.valueOf(imageUrl)).openConnection();
                        // Both timeouts are 5000 ms, so a stalled server ends the load after about
                        // five seconds per phase instead of leaving the task hanging.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        // try-with-resources closes the stream even when decoding throws.
                        try (InputStream in = connection.getInputStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                    }
                    thumbData = compressTo32KB(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareUrl;

                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    // The share URL doubles as the description, because this method takes no
                    // content text.
                    msg.description = shareUrl;
                    msg.thumbData = thumbData;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    api.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    //将缩略图压缩到32KB以内，压缩后仍超出则返回null
    private byte[] compressTo32KB(Bitmap bmp) {
        // Stays null when bmp is null or when compression throws.
        byte[] thumbData = null;
        try {
            if (bmp != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Encodes at quality 100 first and redoes the encoding at quality 10 only if the
                // result exceeds 32768 bytes. For example, 50 KB at quality 100 and 20 KB at
                // quality 10 yields the 20 KB bytes, while 40 KB at quality 10 yields null.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                if (baos.toByteArray().length > 32 * 1024) {//判断如果图片大于32k,进行压缩避免在微信上分享不了
                    baos.reset();//重置baos即清空baos
                    bmp.compress(Bitmap.CompressFormat.JPEG, 10, baos);//以10的质量重新压缩，把压缩后的数据存放到baos中
                    if (baos.toByteArray().length > 32 * 1024) {
                        return null;
                    }
                }
                // Reached with whichever encoding fitted within 32 * 1024 bytes.
                thumbData = baos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbData;
    }

    //判断微信客户端支不支持发送到朋友圈
    public boolean isSupportTimeLine() {
        // Compares the client's supported API level against TIMELINE_SUPPORTED_VERSION;
        // shareToTimeLine does not check this, so the caller decides whether to test it first.
        return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
    }
}
