// Stand-in for the Weibo SDK: the body of a shared message.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
