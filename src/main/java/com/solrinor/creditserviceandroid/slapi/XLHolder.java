/*
 * Wraps the Weibo share SDK for one activity: the constructor creates the share API for that
 * activity and the app key, and sendMessage packs a title, description, image address and link
 * into a webpage message sent through that API. The same API object is exposed so the owning
 * activity can reach it.
 */
package com.solrinor.creditserviceandroid.slapi;

import android.app.Activity;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class XLHolder {
    //appKey
    public static final String AppKey = "YOUR_WEIBO_APP_KEY";
    private final Activity activity;
    //微博分享接口，微博客户端的回复也由它处理
    private final IWeiboShareAPI mWeiboShareAPI;

    public XLHolder(Activity activity) {
        this.activity = activity;
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, AppKey);
    }

    public IWeiboShareAPI getMWeiboShareAPI() {
        return mWeiboShareAPI;
    }

    //分享网页到微博
    public void sendMessage(String title, String desc, String pic, String shareUrl) {
        WebpageObject webpage = new WebpageObject();
        webpage.title = title;
        webpage.description = desc;
        webpage.imageUrl = pic;
        webpage.actionUrl = shareUrl;
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.mediaObject = webpage;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction id is the send time in milliseconds, so two shares sent in the same
        // millisecond get the same id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;
        mWeiboShareAPI.sendRequest(activity, request);
    }
}
